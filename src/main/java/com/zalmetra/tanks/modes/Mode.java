/*
 * Base class for game modes: it stores the Game, a state value set from outside, and no-op
 * lifecycle and input hooks for subclasses to override. It also gives subclasses helpers to load
 * menu level 0 and to render either the world or the UI with the active camera. load builds a
 * square preview camera and viewport sized by display mode, and unload clears them. Preview world
 * flags live in static fields, so every mode shares the values the main menu caches.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

public class Mode implements ProgressListener
{
	/**
	 * Values stored in m_ModeState through setModeState; this class only stores and returns them.
	 */
	public static final int			Stopped				= 0;
	public static final int			Running				= 1;
	public static final int			LostFocus			= 2;

	protected Game					m_TheGame;
	protected int					m_ModeState;

	/**
	 * Static, so they are shared by all modes; MainMenuMode.onStart fills them from level 0.
	 */
	public static WorldFlag			VehiclePreviewPos;
	public static WorldFlag			VehiclePreviewCamera;
	public static WorldFlag			BuildingPreviewPos;
	public static WorldFlag			BuildingPreviewCamera;

	protected Camera				m_Camera;
	protected Camera				m_PreviousCamera;
	protected Camera				m_PreviewCamera;
	/**
	 * Viewport as {x, y, width, height}, always square, sized from the display mode in load.
	 */
	protected int[]					m_vPreviewViewport;
	protected float[]				m_vPreviewSunDir;

	/**
	 * RGBA component arrays: a grey ambient level for the scene and a clear colour for previews.
	 */
	protected float[]				m_vSceneAmbient	= new float[] { 0.4f, 0.4f, 0.4f, 1.0f };
	protected float[]				m_vPreviewClearColor	= new float[] { 0.65f, 0.65f, 0.50f, 1.0f };

	//------------------------------------------------------------------------
	// ProgressListener
	//------------------------------------------------------------------------
	public void progress( int step )
	{
	}

	//------------------------------------------------------------------------
	// loadMenuLevel
	//------------------------------------------------------------------------
	protected void loadMenuLevel()
	{
		// Loading is skipped when level 0 is already the loaded level, so repeated calls from
		// focus changes cost nothing. The mode passes itself as the progress listener, whose
		// progress method does nothing.
		World		theWorld	= World.Instance;

		// Level 0 is the main menu level
		if ( theWorld.getLevelLoaded() == 0 ) return;

		try
		{
			theWorld.loadLevel( 0, this );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			// Any failure, including Errors, is printed and then handed to Assert.RIP with the
			// exception text.
			Assert.RIP( "Mode.loadMenuLevel: " + t.toString() );
		}
	}

	//------------------------------------------------------------------------
	// renderMenuWorld
	//------------------------------------------------------------------------
	protected void renderMenuWorld( int tick )
	{
		// Draws only world meshes with whatever camera is active, and no UI; it is used while a
		// camera transition is still running.
		GraphicsDevice	gd		= m_TheGame.getGraphicsDevice();
		RenderJob		rJob	= gd.allocateJob();
		Camera			camera	= Camera.GetActive();

		rJob.begin( tick, true );
		rJob.pushCamera( camera );
		rJob.enableWorldMeshes( true );
		World.Instance.onRender( rJob );
		gd.pushJob( rJob );
	}

	//------------------------------------------------------------------------
	// renderMenu
	//------------------------------------------------------------------------
	protected void renderMenu( int tick )
	{
		// Draws only the UI through the active camera, with no world pass, for screens whose
		// windows cover the whole view.
		GraphicsDevice	gd		= m_TheGame.getGraphicsDevice();
		RenderJob		rJob	= gd.allocateJob();
		Camera			camera	= Camera.GetActive();
		UI				ui		= UI.Get();

		rJob.begin( tick, true );
		rJob.pushCamera( camera );
		ui.onRender( rJob );
		gd.pushJob( rJob );
	}

	//------------------------------------------------------------------------
	// setModeState
	//------------------------------------------------------------------------
	public void setModeState( int state )
	{
		m_ModeState	= state;
	}

	//------------------------------------------------------------------------
	// getModeState
	//------------------------------------------------------------------------
	public int getModeState()
	{
		return m_ModeState;
	}

	//------------------------------------------------------------------------
	// Mode
	//------------------------------------------------------------------------
	public Mode( Game theGame )
	{
		m_TheGame	= theGame;
	}

	//------------------------------------------------------------------------
	// load
	//------------------------------------------------------------------------
	public void load()
	{
		GameWindow		gameWindow	= m_TheGame.getGameWindow();
		float			fFOV		= 0.0f;
		int				viewSize	= 0;

		int displayMode		= gameWindow.getDisplayMode();
		// Every listed mode uses a 50 degree FOV; only the square preview size changes: 128 for
		// 320x240, 240 for the 240-high wide modes, and 256 for the rest. An unlisted mode leaves
		// both at 0.
		switch ( displayMode )
		{
		case GameWindow.MODE_320x240:		fFOV	= 50.0f; viewSize	= 128;		break;
		case GameWindow.MODE_400x240:		
		case GameWindow.MODE_432x240:		fFOV	= 50.0f; viewSize	= 240;		break;
		case GameWindow.MODE_480x320:		
		case GameWindow.MODE_480x360:		
		case GameWindow.MODE_800x480:		
		case GameWindow.MODE_854x480:		fFOV	= 50.0f; viewSize	= 256;		break;
		}

		//------------------
		// Create common camera
		//------------------
		m_PreviewCamera		= new Camera();
		// Aspect 1.0 matches the square viewport set below.
		m_PreviewCamera.setAspect( 1.0f );
		m_PreviewCamera.setNear( 1.0f );
		m_PreviewCamera.setFar( 500.0f );
		m_PreviewCamera.setFOV( fFOV );
		m_vPreviewViewport	= new int[] { 0, 0, viewSize, viewSize };
		// The fourth component is 0, the usual marker of a direction rather than a position in
		// homogeneous coordinates.
		m_vPreviewSunDir	= new float[] { 5.0f, -5.0f, 15.0f, 0.0f };
	}
	
	//------------------------------------------------------------------------
	// unload
	//------------------------------------------------------------------------
	public void unload()
	{
		// Clears only what load created; the shared static preview flags are left untouched.
		m_PreviewCamera		= null;
		m_vPreviewViewport	= null;
		m_vPreviewSunDir	= null;
	}

	//------------------------------------------------------------------------
	// onStart
	//------------------------------------------------------------------------
	public void onStart( Object arg )
	{
	}

	//------------------------------------------------------------------------
	// onFinish
	//------------------------------------------------------------------------
	public void onFinish()
	{
	}

	//------------------------------------------------------------------------
	// onLooseFocus
	//------------------------------------------------------------------------
	public void onLooseFocus()
	{
	}

	//------------------------------------------------------------------------
	// onGainFocus
	//------------------------------------------------------------------------
	public void onGainFocus()
	{
	}

	//------------------------------------------------------------------------
	// onUpdate
	//------------------------------------------------------------------------
	public boolean onUpdate( int tick )
	{
		// The default returns false; subclasses return true while they keep running.
		return false;
	}

	//------------------------------------------------------------------------
	// onKeyEvent
	//------------------------------------------------------------------------
	public void onKeyEvent( KeyEvent event )
	{
	}

	//------------------------------------------------------------------------
	// onNavEvent
	//------------------------------------------------------------------------
	public void onNavEvent( NavigationEvent event )
	{
		// The default only prints a debug line; subclasses that handle navigation override it.
		Debug.Println( "Mode.onNavEvent:" );
	}
}
