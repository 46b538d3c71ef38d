/*
 * Shows a loading screen with the level's objectives while a background thread loads the level.
 * onStart() switches to a preview camera, starts the loader thread and shows the progress bar. The
 * loader reports back through progress(), and at step 10 the bar gives way to a Skip button.
 * onUpdate() renders the preview scene and the UI every tick and keeps the mode running while the
 * thread is alive. onFinish() removes the screen and restores the previous camera.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.missions.Level;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.ObjectivesWindow;
import com.zalmetra.tanks.ui.ProgressBar;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;

public final class LoadLevelMode extends Mode implements ProgressListener
{
	private Thread		m_LoadThread;
	private SpriteWindow 	m_wScreen;
	private ProgressBar 	m_wProgressBar;
	private ObjectivesWindow m_wObjectives;
	private Button 		m_wSkipButton;
	private boolean 	m_bSkip;
	private Level 		m_Level;
	private float[] 	m_vClearColor;

public static LoadLevelMode Instance;

public LoadLevelMode(Game theGame)
{
	super(theGame);
	// RGBA clear colour for the preview scene, passed to each render job.
	m_vClearColor = new float[4];

	m_vClearColor[0] = 0.65f;
	m_vClearColor[1] = 0.65f;
	m_vClearColor[2] = 0.5f;
	m_vClearColor[3] = 1.0f;

	Instance = this;
}

public void load()
{
	super.load();

	GameWindow gWindow = m_TheGame.getGameWindow();
	Vector2i	vSize = gWindow.getSize();
	int progressPosY = 0;

	// The smaller modes place the bar 10 pixels up and the larger ones 20; any other mode leaves
	// it at 0.
	switch( gWindow.getDisplayMode() )
	{
	case GameWindow.MODE_320x240:
	case GameWindow.MODE_400x240:
	case GameWindow.MODE_432x240:
	case GameWindow.MODE_480x320:
		progressPosY = 10;
		break;

	case GameWindow.MODE_480x360:
	case GameWindow.MODE_800x480:
	case GameWindow.MODE_854x480:
		progressPosY = 20;
		break;
	}

	m_wScreen = new SpriteWindow("LoadLevel");
	m_wScreen.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
	m_wScreen.setSize(vSize);

	SpriteWindow wBackground = new SpriteWindow("LoadLevel",SpriteInfo.PAUSE_MENU_BG);
	wBackground.setColor((byte)-1,(byte)-1,(byte)-1,(byte)-1);
	wBackground.setSize(vSize);
	m_wScreen.addChild(wBackground);

	SpriteWindow wTab = new SpriteWindow(null,SpriteInfo.LOADING_LEVEL__SCREEN_TAB);
	wTab.setOffset(0,vSize.y - wTab.getSize().y);
	wTab.setSize( vSize.x, wTab.getSize().y );
	m_wScreen.addChild(wTab);

	SpriteWindow wTitle = new SpriteWindow(null,SpriteInfo.LOADING_LEVEL_OBJECTIVES);
	wTitle.centerTo(0,wTab);
	wTab.addChild(wTitle);

	m_wObjectives = new ObjectivesWindow(m_TheGame);
	m_wObjectives.setSize(vSize);
	m_wScreen.addChild(m_wObjectives);

	m_wProgressBar = new ProgressBar("LoadLevel.ProgressBar");
	// Subtraction binds tighter than >>, so this centres the bar; a width of 480 and a bar of 200
	// give x 140.
	m_wProgressBar.setOffset( vSize.x - m_wProgressBar.getSize().x >> 1, progressPosY );
	m_wScreen.addChild(m_wProgressBar);

	m_wSkipButton = new Button("Skip", SpriteInfo.LOADING_LEVEL_SKIP )
	{
		public void onClick()
		{
			m_TheGame.popMode();
		}
	};
	m_wSkipButton.show(false);
	// The Skip button takes the progress bar's place at the same height.
	m_wSkipButton.centerTo(m_wScreen,m_wProgressBar.getPos().y);

	m_wScreen.addChild(m_wSkipButton);

} // load

public void unload()
{
}

/**
 * Called from onStart() with 0, and by GameMode.loadLevel(), which receives this object as its
 * listener.
 */
public void progress( final int step )
{
	m_wProgressBar.progress(step);

	// Step 10 is treated as completion: the bar is hidden and Skip is shown.
	if( step==10 )
	{
		m_wProgressBar.show(false);
		m_wSkipButton.show(true);
	} 
}

public void onStart( Object arg )
{
	UI ui = UI.Get();

	// The previous camera is kept so that onFinish() can make it active again.
	m_PreviousCamera = Camera.GetActive();
	Camera.MakeActive(m_PreviewCamera);
	m_PreviewCamera.setLocal(BuildingPreviewCamera.getTransform());

	// The argument must be an Integer level number; anything else fails this cast.
	final int levelNumber = (Integer)arg;
	m_Level = GameMode.Instance.getLevel(levelNumber);
	m_Level.onLoading();
	m_wObjectives.start(m_Level);

	ui.addChild(m_wScreen);
	m_wProgressBar.show(true);
	m_wSkipButton.show(false);
	m_wSkipButton.changeState(Button.STATE_FOCUS);
	progress(0);
	// Reset before the thread starts, so that an earlier Escape cannot end this load.
	m_bSkip = false;
	m_LoadThread = new Thread( new Runnable()
	{
		public void run()
		{
			try
			{
				GameMode.Instance.loadLevel( levelNumber, LoadLevelMode.this );
			}
			catch( Throwable t )
			{
				t.printStackTrace();
				// Any failure while loading is reported through Assert.RIP with the throwable's
				// text.
				Assert.RIP( "LoadLevelMode.LoadThread: " + t.toString() );
			}
		}
	});
	m_LoadThread.start();

	m_TheGame.getAudioEngine().stopAll();
}

public void onFinish()
{
	UI ui = UI.Get();

	ui.removeChild(m_wScreen);
	Camera.MakeActive( m_PreviousCamera );
}

public boolean onUpdate( int tick )
{
	UI 		ui = UI.Get();
	Camera 		camera = Camera.GetActive();

	camera.onUpdate( tick );

	GraphicsDevice gd = m_TheGame.getGraphicsDevice();
	RenderJob rJob = gd.allocateJob();

	rJob.begin( tick, true );
	rJob.enableEntities(true);
	rJob.pushSceneToTexture(m_vPreviewViewport);
	rJob.pushCamera( camera );
	rJob.pushClearColor( m_vClearColor );
	rJob.pushSunDir( m_vPreviewSunDir );
	rJob.pushSceneAmbient( m_vSceneAmbient );

//Render ourselves
	ui.onRender(rJob);

	gd.pushJob(rJob);

	// The mode keeps running while the loader thread is alive, whatever the skip flag says; after
	// that, Escape ends it at once, otherwise it runs until the objectives window reports done.
	if( m_LoadThread.isAlive() )
		return true;

	if( m_bSkip )
		return false;

	return !m_wObjectives.isDone();
}

public void onKeyEvent( KeyEvent event )
{
	switch( event.keycode )
	{
	default:
		break;

	case KeyEvent.KEY_ESCAPE:
		m_bSkip = true;
		break;
	}
}

public void onNavEvent( NavigationEvent event )
{
	if( m_wSkipButton.isVisible() )
	{
		// A navigation click acts as the Skip button, but only once Skip is visible.
		if( event.bClick )
			m_wSkipButton.onClick();
	}
}

}
