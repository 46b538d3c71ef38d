/*
 * Shows the game-over screen: a full-window black overlay holding a centred picture fades in over
 * the last world view, and after about five seconds two modes are popped and high-score entry is
 * pushed. load builds the overlay once; onStart attaches it to the UI root and resets the fade
 * counters; onFinish detaches it and stops all audio.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;

//-----------------------------------------------------------------------------
// GameOverMode
public final class GameOverMode extends Mode
{
   // Constants
   private final static int DURATION_TICKS = Game.Seconds2Ticks(5.0f);
   
   // Statics
   public static GameOverMode Instance = null;

   // Members
   private SpriteWindow m_wOverlay;
   /**
    * Overlay alpha from 0 to 255, raised by 3 on each update.
    */
   private int m_Alpha;
   /**
    * Updates counted since onStart, compared with DURATION_TICKS.
    */
   private int m_Duration;
   
   //--------------------------------------------------------------------------
   // GameOverMode()
   public GameOverMode(Game theGame) { super(theGame); Instance = this; }
   
   //--------------------------------------------------------------------------
   // load()
   public void load()
   {
      Vector2i vSize = m_TheGame.getGameWindow().getSize();
      m_wOverlay = new SpriteWindow("GameoverScreen");
      m_wOverlay.setColor((byte) 0, (byte) 0, (byte) 0, (byte) 255);
      m_wOverlay.setSize(vSize);

      // Picture background
      SpriteWindow wImage = new SpriteWindow(null);
      wImage.setSpriteInfo(SpriteInfo.GAMEOVER_SCREEN);
      // The picture is scaled uniformly to fit the overlay and then centred, so the black overlay
      // fills any margin.
      wImage.scaleUniformTo(m_wOverlay);
      wImage.centerTo(m_wOverlay);
      m_wOverlay.addChild(wImage);
   }

   //--------------------------------------------------------------------------
   // unload()
   public void unload()
   {
   }

   //--------------------------------------------------------------------------
   // onStart()
   public void onStart(Object arg)
   {
      // Add overlay to root ui
      UI.Get().addChild(m_wOverlay);
      
      // Reset on each start so every showing fades in from transparent.
      m_Alpha = 0x00;
      m_Duration = 0;
   }

   //--------------------------------------------------------------------------
   // onFinish()
   public void onFinish()
   {
      UI.Get().removeChild(m_wOverlay);
      
      // Stop sound
      m_TheGame.getAudioEngine().stopAll();
   }
   
   //--------------------------------------------------------------------------
   // update()
   public boolean onUpdate(int tickStamp)
   {
      // The post-increment compares the old count, so the exit runs on update DURATION_TICKS+1; it
      // then pops two modes and pushes the high-score mode.
      if (m_Duration++ >= DURATION_TICKS)
      {
         m_TheGame.popMode();
         m_TheGame.popMode();
         m_TheGame.pushMode(EnterHighScoreMode.Instance, null);
      }
      else
      {
         // Fade it in
         if (m_Alpha <= 0xff)
         {
            // Reaches 255 after 85 updates (85*3 = 255); the clamp keeps the value at or below 255
            // before the byte cast.
            m_Alpha += 3;
            if (m_Alpha > 0xff) m_Alpha = 0xff;
            m_wOverlay.setAlpha((byte) m_Alpha, true);
         }
         
         // Render
         GraphicsDevice gd = m_TheGame.getGraphicsDevice();
         RenderJob rJob = gd.allocateJob();
         rJob.begin(tickStamp, true);
         rJob.enableSkybox(true);
         rJob.enableWorldMeshes(true);
         rJob.enableEntities(true);
         rJob.enableEntityLighting(true);
         rJob.enableEffects(true);
         // Draws through the camera some earlier mode made active, since this mode owns none.
         rJob.pushCamera(Camera.GetActive());
         // Once the overlay is fully opaque it hides the world, so the world is no longer drawn.
         if (m_Alpha < 0xff) {
            World.Instance.onRender(rJob);
         }
         UI.Get().onRender(rJob);
         gd.pushJob(rJob);
      }
      return true;
   }
};

//-----------------------------------------------------------------------------
// End Of File
//-----------------------------------------------------------------------------
