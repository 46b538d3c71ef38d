/*
 * Startup screen that asks for an activation code. Pressing OK stores the entered code, then
 * checks hasLicense; on success it opens TanksActivity and closes itself, otherwise it shows an
 * error toast. If a license is already present when the screen is created, the game opens at once.
 */
package com.zalmetra.tanks.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class LicenseActivity extends Activity {

   private ADPlatform	m_Platform;
   
   private void launchGame() {
      // Open the game
      Intent myIntent = new Intent();
      myIntent.setClassName("com.zalmetra.tanks.android", "com.zalmetra.tanks.android.TanksActivity");
      startActivity(myIntent);

      // Finishing removes this screen from the back stack, so leaving the game does not return
      // here.
      finish();
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.license);
      
      m_Platform = new ADPlatform(this);


      Button OkButton = (Button)findViewById(R.id.LicenseButtonOk);

      OkButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            TextView enterCode = (TextView)findViewById(R.id.LicenseCode);
            // The code is stored before the check, so a rejected code still replaces any
            // previously stored one.
            m_Platform.setLicenseKey(enterCode.getText().toString());
            if(m_Platform.hasLicense()) {
               Toast.makeText(m_Platform.getActivity(), "Game unlocked.  Thank you!", Toast.LENGTH_SHORT).show();
               launchGame();
            }
            else {
               Toast.makeText(m_Platform.getActivity(), "Invalid activation code!", Toast.LENGTH_SHORT).show();
            }
         }
      });
     
   
      
      // Runs after the OK handler is set up; with ADPlatform.hasLicense as shown returning true,
      // this opens the game on every creation.
      if(m_Platform.hasLicense())
         launchGame();
         
   }
   
}
