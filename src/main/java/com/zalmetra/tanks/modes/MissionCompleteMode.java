/*
 * Shows a timed "mission complete" screen: load builds a black full-window overlay with a centred
 * image, onStart attaches it and resets the counters, and each onUpdate fades the overlay in while
 * still drawing the world behind it. After a fixed number of updates it reports false, and Escape
 * pops the mode early. onFinish detaches the overlay and stops all audio.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;

public final class MissionCompleteMode extends Mode
{
	public static MissionCompleteMode		Instance;

	private SpriteWindow			m_wOverlay;	
	private int						m_Alpha;
	private int						m_Duration;
	/**
	 * Five seconds converted to update ticks by Game.Seconds2Ticks.
	 */
	private final static int		DURATION_TICKS		= Game.Seconds2Ticks( 5.0f );

	public MissionCompleteMode( Game theGame )
	{
		super( theGame );

		Instance	= this;
	}

	public void load()
	{
		Vector2i	vSize	= m_TheGame.getGameWindow().getSize();

		//------------------
		// Create overlay
		//------------------
		m_wOverlay	= new SpriteWindow( "MissionComplete" );
		// The overlay is opaque black in colour; the visible fade comes from setAlpha in onUpdate.
		m_wOverlay.setColor( (byte)0x0, (byte)0x0, (byte)0x0, (byte)0xFF );
		m_wOverlay.setSize( vSize );

		SpriteWindow	wImage	= new SpriteWindow( null );
		wImage.setSpriteInfo( SpriteInfo.MISSION_COMPLETE_SCREEN );
		// The image is scaled to fit the overlay without changing its proportions, then centred.
		wImage.scaleUniformTo( m_wOverlay );
		wImage.centerTo( m_wOverlay );
		m_wOverlay.addChild( wImage );
	}

	public void unload()
	{
	}

	public void onStart( Object arg )
	{
		//------------------
		// Render the screen
		//------------------
		UI.Get().addChild( m_wOverlay );

		//------------------
		// Reset counter
		//------------------
		m_Alpha		= 0;
		// Resetting both counters here means each start replays the full fade and the full
		// duration.
		m_Duration	= 0;
	}

	public void onFinish()
	{
		//------------------
		// Remove overlay
		//------------------
		UI.Get().removeChild( m_wOverlay );

		//------------------
		// Stop general sounds
		//------------------
		m_TheGame.getAudioEngine().stopAll();
	}

	public boolean onUpdate( int tick )
	{
		// The post-increment compares before counting, so false comes on call DURATION_TICKS + 1;
		// after that every call returns false without rendering.
		if ( m_Duration++ >= DURATION_TICKS ) return false;

		//------------------
		// Update state
		//------------------
		if ( m_Alpha <= 255 )
		{
			// The fade rises 3 per tick and reaches 255 after 85 ticks. After that the branch
			// still runs each tick and clamps 258 back to 255.
			m_Alpha		+= 3;

			if ( m_Alpha > 255 )
			{
				m_Alpha	= 255;
			}

			// The cast to byte keeps the low 8 bits, so values above 127 become negative Java
			// bytes with the same bit pattern; 255 becomes -1.
			m_wOverlay.setAlpha( (byte)m_Alpha, true );
		}

		//------------------
		// Render world
		//------------------
		GraphicsDevice	gd		= m_TheGame.getGraphicsDevice();
		RenderJob		rJob	= gd.allocateJob();

		rJob.begin( tick, true );
		rJob.enableSkybox( true );
		rJob.enableWorldMeshes( true );
		rJob.enableEntities( true );
		rJob.enableEntityLighting( true );
		rJob.enableEffects( true );
		rJob.pushCamera( Camera.GetActive() );

		// The world is drawn only while the overlay is not yet opaque; at full alpha it would be
		// hidden anyway.
		if ( m_Alpha < 255 )
		{
			World.Instance.onRender( rJob );
		}

		UI.Get().onRender( rJob );
		gd.pushJob( rJob );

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
			// Escape ends the screen at once rather than waiting for the duration to run out.
			m_TheGame.popMode();
			break;
		}
	}
}
