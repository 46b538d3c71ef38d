/*
 * Runs a timed victory screen: the world keeps rendering while a black overlay carrying a victory
 * image fades in, and after a fixed time the mode hands over to high-score entry. load must run
 * before onStart, because onStart adds the overlay that load creates. onStart also resets the fade
 * and the timer, so the mode can be shown again. A static Instance points at the last object
 * constructed.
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

//-----------------------------------------------------------------------------|
// VictoryMode
//-----------------------------------------------------------------------------|
public final class VictoryMode extends Mode {
	public static VictoryMode Instance;
	//-----------------------------------------------------------------------------|
	// Definitions
	//-----------------------------------------------------------------------------|
	private static final int DURATION_TICKS = Game.Seconds2Ticks(10.0f);
	//-----------------------------------------------------------------------------|
	// Mebmer Data
	//-----------------------------------------------------------------------------|
	private int m_Alpha, m_Duration;
	private SpriteWindow m_wOverlay;
	//-----------------------------------------------------------------------------|
	// Constructor
	//-----------------------------------------------------------------------------|
	public VictoryMode(Game theGame) {
		super(theGame);
		Instance = this;
	}
	//-----------------------------------------------------------------------------|
	// Methods
	//-----------------------------------------------------------------------------|	
	public void load() {
		Vector2i vSize = m_TheGame.getGameWindow().getSize();
		m_wOverlay = new SpriteWindow("VictoryScreen");
		// The overlay starts black with an alpha byte of all ones; onUpdate replaces the alpha on
		// each update during the fade.
		m_wOverlay.setColor((byte)0, (byte)0, (byte)0, (byte)-1);
		m_wOverlay.setSize(vSize);
		SpriteWindow wImage = new SpriteWindow(null);
		wImage.setSpriteInfo(SpriteInfo.VICTORY_SCREEN);
		// The image is scaled by the same factor on both axes to fit the overlay, then centered in
		// it.
		wImage.scaleUniformTo(m_wOverlay);
		wImage.centerTo(m_wOverlay);
		m_wOverlay.addChild(wImage);
	}
	public void unload() {
		// not used
	}	
	//-----------------------------------------------------------------------------|
	// Mode routines
	//-----------------------------------------------------------------------------|
	public void onStart(Object arg) {
		UI.Get().addChild(m_wOverlay);
		m_Alpha = 0;
		m_Duration = 0;
	}
	public void onFinish() {
		UI.Get().removeChild(m_wOverlay);
		// All audio is stopped whenever this mode finishes.
		m_TheGame.getAudioEngine().stopAll();
	}
	public boolean onUpdate(int tick) {
		// Because of the post-increment, DURATION_TICKS frames are drawn with counter values 0 to
		// DURATION_TICKS-1, and the next update makes two popMode calls and pushes
		// EnterHighScoreMode with no argument.
		if (m_Duration++ >= DURATION_TICKS) {
			m_TheGame.popMode();
			m_TheGame.popMode();
			m_TheGame.pushMode(EnterHighScoreMode.Instance, null);
		} else {
			if (m_Alpha <= 0xFF) {
				// Alpha rises by 3 per update and is clamped to 255, so starting from 0 the
				// overlay is opaque after 85 updates (255 / 3).
				m_Alpha += 3;
				if (m_Alpha > 0xFF) m_Alpha = 0xFF;
				m_wOverlay.setAlpha((byte)m_Alpha, true);
			}
			GraphicsDevice gd = m_TheGame.getGraphicsDevice();
			RenderJob rJob = gd.allocateJob();
			rJob.begin(tick, true);
			rJob.enableSkybox(true);
			rJob.enableWorldMeshes(true);
			rJob.enableEntities(true);
			rJob.enableEntityLighting(true);
			rJob.enableEffects(true);
			rJob.pushCamera(Camera.GetActive());
			// Once the overlay is fully opaque the world is no longer drawn, since it would be
			// covered; the UI still renders the overlay.
			if (m_Alpha < 0xFF) 
				World.Instance.onRender(rJob);
			UI.Get().onRender(rJob);
			gd.pushJob(rJob);
		}
		return true;
	}
	public void onKeyEvent(KeyEvent event) {
		switch (event.keycode) {
		// Escape makes the same two popMode calls but does not push the high-score entry.
		case KeyEvent.KEY_ESCAPE:
			m_TheGame.popMode();
			m_TheGame.popMode();
			break;
		}
	}
}
