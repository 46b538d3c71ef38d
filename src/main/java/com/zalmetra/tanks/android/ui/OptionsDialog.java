/*
 * Dialog for the vibrate option. onPrepare loads the checkbox from the game's options, and any
 * dismissal writes the checkbox back and saves.
 */
package com.zalmetra.tanks.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.Options;
import com.zalmetra.tanks.android.R;

public class OptionsDialog extends Dialog 
{
    public OptionsDialog(Context context) 
    {
        super(context);
        setTitle("Options");
        setContentView(R.layout.options);
        
        // Runs on every dismissal, including back, so the checkbox state is saved each time the
        // dialog closes.
        setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				CheckBox enableVibrate = (CheckBox) findViewById(R.id.VibrateEnabled);
				Options options = Game.Instance.getOptions();
				options.enableVibrate(enableVibrate.isChecked());
				options.save();
			}
        	
        });
    }
    
    public void onPrepare()
    {
        CheckBox bVibrate = (CheckBox) findViewById(R.id.VibrateEnabled);
        Options options = Game.Instance.getOptions();
        bVibrate.setChecked(options.isVibrateEnabled());
    }
    
	public void onBackPressed()
	{
		// The game mode is popped first; the base call then closes the dialog, which triggers the
		// save above.
		Game.Instance.popMode();
		
		super.onBackPressed();
	}
}
