/*
 * Main game activity. onCreate makes a fullscreen landscape window, sizes a GameView to the
 * display, creates and starts the ADGame, then inflates the layout and adds the game view beneath
 * the ad view. Dialog callbacks and the back key are forwarded to GameView. pause and resume map
 * to game pausing, and a save forced in onSaveInstanceState is deleted again if the activity
 * resumes. showAdView shows or hides the ad by adding it to or removing it from the frame on the
 * UI thread.
 */
package com.zalmetra.tanks.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;
import com.zalmetra.tanks.android.ui.GameView;
import com.zalmetra.tanks.utils.Debug;

//
// Main Activity
//
public class TanksActivity extends Activity {
   
   private RelativeLayout m_Frame;
   private GameView       m_GameView;
   private AdView    	  m_AdView;
   private ADGame         m_Game;
   private boolean        m_bAdShown;
   /**
    * True when onSaveInstanceState caused the game to write a save that onResume should delete.
    */
   private boolean		  m_bForcedSave;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Debug.Println("TanksActivity.onCreate:");
      super.onCreate(savedInstanceState);

      //
      // Standard initialisation
      //
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      //
      // Go fullscreen
      //
      final Window window = getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
      					      WindowManager.LayoutParams.FLAG_FULLSCREEN);

      //
      // Get screen size
      //
      Display display  = getWindowManager().getDefaultDisplay(); 
      // The display size read here is the size GameView is created with.
      int     width    = display.getWidth();
      int     height   = display.getHeight();

      //
      // Create our base components
      //
      m_GameView     = new GameView(this,width,height);

      //
      // Create the game
      //
      ADPlatform platform = new ADPlatform(this);
      // Creating ADPlatform also sets Platform.Instance, before the game is built around it.
      m_Game = new ADGame(platform,m_GameView);

      //
      // Begin the game
      //
      m_Game.start();

      setContentView(R.layout.main);

      m_Frame = (RelativeLayout)findViewById(R.id.MainFrame);
      // Starts as true because the inflated layout already holds the ad view, so showAdView(false)
      // below sees a change and removes it.
      m_bAdShown = true;
      
      m_AdView = (AdView)findViewById(R.id.ad);
      
      m_Frame.addView(m_GameView);
      // Keeps the ad above the game view, which was added last and would otherwise be drawn over
      // it.
      m_Frame.bringChildToFront(m_AdView);
      
      showAdView(false);
      
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      return m_GameView.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      m_GameView.onPrepareDialog(id, dialog);
   }
      

   @Override
   protected void onRestart() {
      Debug.Println("TanksActivity.onRestart:");
      super.onRestart();
   }

   @Override
   protected void onStart() {
      Debug.Println("TanksActivity.onStart:");
      super.onStart();
   }

   @Override
   protected void onResume() {
      Debug.Println("TanksActivity.onResume:");
      super.onResume();

      // Reaching onResume means the activity survived, so the save written for a possible kill is
      // deleted and the flag reset.
      if(m_bForcedSave) {
    	  m_Game.clearSaveGame();
    	  m_bForcedSave = false;
      }
      
      m_Game.pause(false);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      Debug.Println("TanksActivity.onSaveInstanceState:");
      super.onSaveInstanceState(outState);

      // Records whether the game actually wrote a forced save, for onResume to undo.
      m_bForcedSave = m_Game.onForceSaveGame();
   }

   @Override
   protected void onPause() {
      Debug.Println("TanksActivity.onPause:");
      super.onPause();

      m_Game.pause(true);
   }

   @Override
   protected void onStop() {
      Debug.Println("TanksActivity.onStop:");
      super.onStop();
   }

   @Override
   protected void onDestroy() {
      Debug.Println("TanksActivity.onDestroy:");
      super.onDestroy();

      // The game is released and dropped, so it must not be used after destruction.
      m_Game.unload();
      m_Game = null;
   }

   @Override
   public void onBackPressed() {
      Debug.Println("TanksActivity.onBackPressed:");
      // The back key goes only to GameView; super is not called, so the activity does not finish
      // on its own.
      m_GameView.onBackPressed();
   }


   /**
    * Synchronized so calls from any thread see a consistent m_bAdShown, while view changes are
    * posted to the UI thread.
    */
   public synchronized void showAdView(final boolean bShow) {

      // A request matching the current state does nothing, so repeated hide or show calls post no
      // work.
      if(m_bAdShown != bShow) {
         Debug.Println("showAdView: "+bShow);

         runOnUiThread(new Runnable() {
            public void run() {
               if(bShow) {
                  m_Frame.addView(m_AdView);
               }
               else {
                  m_Frame.removeView(m_AdView);
               }
            }
         });
         // Set here, not in the posted task, so a second request before the task runs is not
         // posted again.
         m_bAdShown = bShow;
      }

   }
   
}
