/*
 * Shows a splash image for about two seconds while the first textures load. onStart loads the
 * splash texture, builds the splash UI and renders it once, then loads the progress and UI
 * textures. onUpdate returns false once the deadline passes, and onFinish removes the UI and
 * unloads the splash texture.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Vector2i;

import javax.microedition.khronos.opengles.GL10;

public final class SplashScreenMode extends Mode
{
    private final static int DURATION_MS = 2000;
    
    private long m_EndTime;
    private SpriteWindow m_wBackground;
    
    public SplashScreenMode(Game theGame)
    {
        super(theGame);
    }

    public void onStart(Object arg)
    {
        GraphicsDevice gd = m_TheGame.getGraphicsDevice();
        Vector2i vSize = m_TheGame.getGameWindow().getSize();
                
        m_TheGame.loadTexture("splash.jpg",                     // Splash screen image
                              GL10.GL_NEAREST,
                              GL10.GL_NEAREST,
                              GL10.GL_REPEAT);
        // The deadline is set before the two later texture loads, so their load time counts toward
        // DURATION_MS.
        m_EndTime = System.currentTimeMillis() + DURATION_MS;
        
        m_wBackground = new SpriteWindow("SplashBack");
        {
            m_wBackground.setOffset(0, 0);
            m_wBackground.setSize(vSize.x, vSize.y);

            // Display the splash image
            SpriteWindow wSplash = new SpriteWindow("Splash");
            wSplash.setTexture(m_TheGame.findTexture("splash"));
            // Display modes not listed leave the splash window's offset and size unset.
            switch(m_TheGame.getGameWindow().getDisplayMode()) {
            case GameWindow.MODE_320x240:
            case GameWindow.MODE_400x240:
            case GameWindow.MODE_432x240:
                // Small modes pin the image at x 0; at height 240 its y offset is 240 - 512 =
                // -272, so the image's far edge lines up with the window height.
                wSplash.setOffset(0, vSize.y - 512);
                wSplash.setSize(512, 512);
                break;
            case GameWindow.MODE_480x320:
            case GameWindow.MODE_480x360:
            case GameWindow.MODE_800x480:
            case GameWindow.MODE_854x480:
                // Larger modes centre the image horizontally: at 480x320, x = (480 - 512) >> 1 =
                // -16 and y = 320 - 512 = -192.
                wSplash.setOffset((vSize.x - 512) >> 1, vSize.y - 512);
                wSplash.setSize(512, 512);
                break;
            }
            m_wBackground.addChild(wSplash);
        }
        UI.Get().addChild(m_wBackground);

        // Renders the splash once right away so that it is on screen while this same call loads
        // the remaining textures.
        RenderJob rJob = gd.allocateJob();
        rJob.begin(0, true);
        UI.Get().onRender(rJob);
        gd.pushJob(rJob);
        
        m_TheGame.loadTexture("loading.png",                    // Progress image 
                              GL10.GL_LINEAR,
                              GL10.GL_LINEAR,
                              GL10.GL_REPEAT);

        m_TheGame.loadTexture("ui1.png",                        // UI texture 
                              GL10.GL_NEAREST,
                              GL10.GL_LINEAR,
                              GL10.GL_REPEAT);
    }
    
    public void onFinish()
    {
        UI.Get().removeChild(m_wBackground);
        m_wBackground = null;
        
        // Get rid of splash screen
        GraphicsDevice gd = m_TheGame.getGraphicsDevice();
        RenderJob rJob = gd.allocateJob();
        rJob.begin(0, false);
        // The splash texture is released through a render job, begun with false here instead of
        // true.
        rJob.unloadTexture(m_TheGame.findTexture("splash"));
        gd.pushJob(rJob);
    }
    
    public boolean onUpdate(int tick)
    {
        // Until the deadline, each tick only yields and returns true.
        if (System.currentTimeMillis() > m_EndTime)
            return false;

        Thread.yield();
        return true;
    }
}
