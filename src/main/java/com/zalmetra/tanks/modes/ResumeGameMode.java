/*
 * Shows a "Resuming..." dialog with a progress bar and loads a saved game on a separate thread.
 * onStart expects a MemFileReader, adds the dialog and starts the thread, which calls
 * GameMode.Instance.loadGame with this mode as its ProgressListener. onUpdate blocks until that
 * thread ends.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.ProgressBar;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.Vector2i;

public final class ResumeGameMode extends Mode implements ProgressListener
{
    public static ResumeGameMode Instance;
    
    private final static int PROGRESS_BAR_BACK_POSY = 50;
    
    private SpriteWindow m_wDialog;
    private TextWindow m_wMessage;
    private ProgressBar m_wProgressBar;
    private Thread m_LoadThread;
    
    @Override
    public void load()
    {
        Vector2i vSize = m_TheGame.getGameWindow().getSize();
        
        m_wDialog = new SpriteWindow("ResumeGame.ProgressBack");
        {
            m_wDialog.setColor((byte)0, (byte)0, (byte)0, (byte)-1);
            m_wDialog.setSize(vSize);
     
            Font font = m_TheGame.findFont("ethnocentric24");
            
            m_wMessage = new TextWindow("ResumeGame.Message");
            m_wMessage.setFont(font);
            m_wMessage.setText("Resuming...");
            m_wMessage.centerTo(m_wDialog);
            m_wDialog.addChild(m_wMessage);
            
            m_wProgressBar = new ProgressBar("ProgressBar");
            m_wProgressBar.centerTo(m_wDialog, PROGRESS_BAR_BACK_POSY);
            m_wDialog.addChild(m_wProgressBar);
        }
    }

    @Override
    public void unload() { }

    public ResumeGameMode(Game theGame)
    {
        super(theGame);
        Instance = this;
    }

    /**
     * Runs on the loading thread whenever loadGame reports a step. It advances the bar and pushes
     * its own render job, because onUpdate stays blocked in join while loading and draws nothing.
     */
    public void progress(int step) {
        m_wProgressBar.progress(step);

        GraphicsDevice gd = m_TheGame.getGraphicsDevice();
        RenderJob rJob = gd.allocateJob();
        rJob.begin(0, true);
        UI.Get().onRender(rJob);
        gd.pushJob(rJob);
    }                                                   

    public void onStart(Object arg)
    {
        final MemFileReader memFile = (MemFileReader)arg;
        
        UI ui = UI.Get();
        ui.addChild(m_wDialog);

        m_LoadThread = new Thread(new Runnable() {
            public void run()
            {
                try {
                    GameMode.Instance.loadGame(memFile, ResumeGameMode.this);
                }
                catch(Throwable t) {
                    t.printStackTrace();
                    Assert.RIP("ResumeGameMode.load: " + t.getMessage());
                }
            }
        });
        m_LoadThread.start();
    }

    public void onFinish()
    {
        UI.Get().removeChild(m_wDialog);
    }
    
    public boolean onUpdate(int tick)
    {
        // 
        // Wait for the load thread to finish
        //
        try {
            // join waits for loading to finish; after a completed join isAlive is false and false
            // is returned, while an interrupted join can return true if the thread is still
            // running.
            m_LoadThread.join();
        }
        catch(InterruptedException ie) { }
            
        return m_LoadThread.isAlive();
    }
}
