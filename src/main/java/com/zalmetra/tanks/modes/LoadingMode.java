/*
 * Shows the start-up loading screen and runs the game's main load on a maximum-priority thread.
 * onStart() builds the black background, the scaled image and the progress bar, then starts the
 * thread. progress() advances the bar and renders a frame straight away instead of waiting for
 * onUpdate(). onFinish() removes the screen and unloads the loading texture.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.ProgressBar;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Vector2i;

public final class LoadingMode extends Mode
{

private static final int PROGRESS_BAR_BACK_POSY = 10;

public LoadingMode(Game theGame)
{
	super(theGame);

	Instance = this;
}

/**
 * Renders the UI right away so that the bar updates while the update loop is blocked; it is also
 * called with 10 once the load finishes or fails.
 */
public void progress( int step )
{
	m_wProgressBar.progress(step);

	GraphicsDevice gd = m_TheGame.getGraphicsDevice();
	RenderJob rJob = gd.allocateJob();

	rJob.begin( 0, true );

	UI ui = UI.Get();
	ui.onRender(rJob);

	gd.pushJob(rJob);
}

public void onStart( Object arg )
{
	// Sprite info must exist before any SpriteWindow below uses it.
	SpriteInfo.Create(m_TheGame);

	Vector2i vSize = m_TheGame.getGameWindow().getSize();

	m_wBackground = new SpriteWindow("LoadingScreen");
	m_wBackground.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
	m_wBackground.setOffset(0,0);
	m_wBackground.setSize(vSize);

	SpriteWindow wImage = new SpriteWindow("LoadingScreen");
	wImage.setSpriteInfo(SpriteInfo.LOADING_SCREEN);
	wImage.scaleUniformTo(m_wBackground);
	wImage.centerTo(m_wBackground);
	m_wBackground.addChild(wImage);

	m_wProgressBar = new ProgressBar("ProgressBar");
	m_wProgressBar.centerTo( wImage, PROGRESS_BAR_BACK_POSY );
	wImage.addChild(m_wProgressBar);

	UI ui = UI.Get();
	ui.addChild(m_wBackground);

	m_LoadThread = new Thread( new Runnable()
	{
		public void run()
		{
			try
			{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				m_TheGame.load();
			}
			catch( Throwable t )
			{
				t.printStackTrace();
				Assert.RIP( "LoadingMode.LoadThread: " + t.toString() );
			}

			// Runs even after a failure, so the bar is always driven to 10.
			progress(10);
		}
	});
	m_LoadThread.start();
}

public void onFinish()
{
	UI ui = UI.Get();
	ui.removeChild(m_wBackground);
	m_wBackground = null;
	m_wProgressBar = null;

	GraphicsDevice gd = m_TheGame.getGraphicsDevice();
	RenderJob rJob = gd.allocateJob();

	rJob.begin( 0, false );
	// Queues a job that unloads the loading texture; the windows that showed it were removed
	// above.
	rJob.unloadTexture( m_TheGame.findTexture("loading") );
	gd.pushJob(rJob);
}

public boolean onUpdate( int tick )
{
	try
	{
		// Blocks the update until the loader finishes, so isAlive() is false after a normal join;
		// an interrupt returns early, and the result then reflects the thread's state at that
		// moment.
		m_LoadThread.join();
	}
	catch( InterruptedException ex )
	{
	}

	return m_LoadThread.isAlive();
}

public static LoadingMode Instance;

private Thread 		m_LoadThread;
private SpriteWindow 	m_wBackground;
private ProgressBar 	m_wProgressBar;

} // LoadingMode
