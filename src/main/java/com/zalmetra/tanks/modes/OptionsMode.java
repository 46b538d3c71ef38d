/*
 * Shows the options screen after moving the active camera to the options flag. onStart starts the
 * camera transition, and onUpdate then steps a three-state machine: world-only rendering while the
 * camera moves, then attaching the screen window, then pushing the game's options screen once and
 * rendering the UI from then on. onFinish detaches the window, and Escape pops the mode.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

public final class OptionsMode extends Mode
{
	public static OptionsMode		Instance;

	private SpriteWindow			m_wScreen;
	private int						m_State;

	//------------------------------------------------------------------------
	// constants
	//------------------------------------------------------------------------
	static final int		STATE_CAMERA_TRANSITION	= 0;
	/**
	 * Transient state that lasts exactly one update, so pushScreen is called once per start.
	 */
	static final int		STATE_SHOWING_FIRST_FRAME	= 1;
	static final int		STATE_SHOWING			= 2;

	public OptionsMode( Game theGame )
	{
		super( theGame );
		Instance	= this;
	}

	public void load()
	{
		GameWindow	gameWindow	= m_TheGame.getGameWindow();
		Vector2i	vSize		= gameWindow.getSize();

		m_wScreen	= new SpriteWindow( "OptionsScreen", SpriteInfo.SCREEN_BACKGROUND );
		// The background sprite is tinted light grey and sized to the whole window.
		m_wScreen.setColor( (byte)0xE0, (byte)0xE0, (byte)0xE0, (byte)0xFF );
		m_wScreen.setSize( vSize );
	}
	
	public void unload()
	{
	}

	public void onStart( Object arg )
	{
		WorldFlag	startFlag	= World.Instance.findWorldFlag( "camera_options" );

		Camera		camera	= Camera.GetActive();
		// This moves the shared active camera, the main menu's camera when entered from there;
		// MainMenuMode.onGainFocus later moves it back.
		camera.setTransition( startFlag.getTransform() );
		// Resetting the state here means each entry repeats the transition and adds the window
		// again.
		m_State		= STATE_CAMERA_TRANSITION;
	}

	public void onFinish()
	{
		UI.Get().removeChild( m_wScreen );
	}

	public boolean onUpdate( int tick )
	{
		//------------------
		// UI before render
		//------------------
		UI				ui		= UI.Get();
		// The camera is updated before the state check so isTransitioning reflects this tick's
		// progress.
		Camera			camera	= Camera.GetActive();

		//------------------
		// Update camera first
		//------------------
		camera.onUpdate( tick );

		//------------------
		// Render state
		//------------------
		switch ( m_State )
		{
		// Only the world is drawn while the camera moves; the options window is added only after
		// it arrives, so it never covers the flight.
		case STATE_CAMERA_TRANSITION:
			if ( camera.isTransitioning() )
			{
				renderMenuWorld( tick );
			}
			else
			{
				//------------------
				// Add options screen
				//------------------
				ui.addChild( m_wScreen );
				// From here on only the UI is drawn, since the full-window options background
				// hides the world.
				renderMenu( tick );
				m_State	= STATE_SHOWING_FIRST_FRAME;
			}
			break;

		case STATE_SHOWING_FIRST_FRAME:
			//------------------
			// Push options screen
			//------------------
			m_TheGame.pushScreen( Game.SCREEN_OPTIONS );
			// Pushing the options screen one update after the window is attached lets that window
			// render for a frame first.
			renderMenu( tick );
			m_State	= STATE_SHOWING;
			break;

		case STATE_SHOWING:
			//------------------
			// Just render
			//------------------
			renderMenu( tick );
			// This state stays active until the mode finishes.
			break;
		}

		//------------------
		// Done
		//------------------
		return true;
	}

	//------------------------------------------------------------------------
	// onKeyEvent
	//------------------------------------------------------------------------
	public void onKeyEvent( KeyEvent event )
	{
		switch ( event.keycode )
		{
		case KeyEvent.KEY_ESCAPE:
			// Popping ends this mode, and onFinish then detaches the options window.
			m_TheGame.popMode();
			break;
		}
	}

}
