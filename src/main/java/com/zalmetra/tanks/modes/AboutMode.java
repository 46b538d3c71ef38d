/*
 * Shows a credits screen over the menu world. load builds a tree of sprite and text windows laid
 * out for the current display mode, and onStart moves the active camera toward the camera_about
 * flag. onUpdate renders the world until that camera transition ends, then adds the screen to the
 * UI once and keeps rendering the menu. Escape pops this mode, and onFinish takes the screen off
 * the UI again.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

public final class AboutMode
	extends Mode
{
	public static AboutMode Instance;
	static final int STATE_CAMERA_TRANSITION = 0;
	static final int STATE_SHOWING = 1;
	/**
	 * Built by load and added to the UI by onUpdate, so load has to run first.
	 */
	private SpriteWindow m_wScreen;
	private int m_State;

	static String Testers[] =
	{
		"Tom Archer",
		"Paul Benson",
		"Sam Carter",
		"Nick Dalton",
		"Ryan Elwood",
		"Greg Fisher",
		"Owen Garner",
		"Luke Harper",
		"Ian Keller"
	};

	public AboutMode(Game theGame)
	{
		super(theGame);

		Instance = this;
	}

	// Mode Transitioning
	@Override
	public void load()
	{
		final GameWindow gw = m_TheGame.getGameWindow();
		final Vector2i vSize = gw.getSize();
		final Font fontLeads = m_TheGame.getFont(Game.FONT_BODY_TEXT);
		final Font fontBody = m_TheGame.getFont(Game.FONT_BODY_TEXT);
		final Font fontCopyright = m_TheGame.getFont(Game.FONT_COPYRIGHT);

		int leftX;
		int versionX;
		int titleY;
		int y0, y1, y2, y3;
		int lineHeight;

		switch (gw.getDisplayMode())
		{
			case GameWindow.MODE_320x240:
			{
				versionX = 200;
				titleY = 10;
				lineHeight = 16;
				y0 = 155;
				y1 = 130;
				y2 = 105;
				y3 = 90;
				leftX = 20;
				break;
			}
			case GameWindow.MODE_400x240:
			case GameWindow.MODE_432x240:
			{
				versionX = 260;
				titleY = 10;
				lineHeight = 16;
				y0 = 165;
				y1 = 140;
				y2 = 120;
				y3 = 105;
				leftX = 70;
				break;
			}
			case GameWindow.MODE_480x320:
			{
				versionX = 320;
				titleY = 10;
				lineHeight = 16;
				y0 = 210;
				y1 = 180;
				y2 = 155;
				y3 = 120;
				leftX = 70;
				break;
			}
			case GameWindow.MODE_480x360:
			{
				versionX = 300;
				titleY = 20;
				lineHeight = 20;
				y0 = 240;
				y1 = 200;
				y2 = 160;
				y3 = 130;
				leftX = 70;
				break;
			}
			case GameWindow.MODE_800x480:
			case GameWindow.MODE_854x480:
			{
				versionX = 500;
				titleY = 20;
				lineHeight = 20;
				y0 = 300;
				y1 = 250;
				y2 = 200;
				y3 = 160;
				leftX = 70;
				break;
			}
			default:
			{
				leftX = 10;
				versionX = titleY = 0;
				lineHeight = 0;
				y0 = y1 = y2 = y3 = 0;
				break;
			}
		}

		// Build the about screen windows
		m_wScreen = new SpriteWindow("AboutScreen",SpriteInfo.SCREEN_BACKGROUND);
		// Read unsigned, byte -32 is 224 and -1 is 255, giving a light grey tint at full alpha.
		m_wScreen.setColor((byte)-32,(byte)-32,(byte)-32,(byte)-1);
		m_wScreen.setSize(vSize);

		final SpriteWindow wTitle = new SpriteWindow("Title",SpriteInfo.MAIN_MENU_TITLE);
		// The title's top edge sits titleY below the screen's top, and the version label below
		// reuses the title's y offset plus 2.
		wTitle.centerTo(m_wScreen,vSize.y - wTitle.getSize().y - titleY);
		m_wScreen.addChild(wTitle);

		TextWindow text = new TextWindow();
		text.setFont(fontBody);
		text.setText("v" + Platform.Instance.getVersion() + " lite");
		text.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
		text.setOffset(versionX,wTitle.getOffset().y+2);
		m_wScreen.addChild(text);

		text = new TextWindow();
		text.setFont(fontLeads);
		text.setText("By Jordan Pike");
		text.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
		text.centerTo(m_wScreen,y0);
		m_wScreen.addChild(text);

		text = new TextWindow();
		text.setFont(fontLeads);
		text.setText("UI Design  & Art by pixelK");
		text.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
		text.centerTo(m_wScreen,y1);
		m_wScreen.addChild(text);

		text = new TextWindow();
		text.setFont(fontLeads);
		text.setText("Testing & Design");
		text.setColor((byte)0x8D,(byte)0x97,(byte)0x75,(byte)-1);
		text.centerTo(m_wScreen,y2);
		m_wScreen.addChild(text);

		// Names fill two columns of up to five rows from y3 downward: the first five are left
		// aligned at leftX, and the rest are right aligned leftX from the right edge, with dy
		// reset to y3 when t reaches 5. In 320x240 the left column lands at 90, 74, 58, 42 and 26,
		// and the four on the right at 90 down to 42.
		int dy = 0;
		for (int t=0; t<Testers.length; ++t)
		{
			if ((t % 5) == 0)
				dy = y3;

			text = new TextWindow();
			text.setFont(fontLeads);
			text.setText(Testers[t]);
			text.setColor((byte)0,(byte)0,(byte)0,(byte)-1);

			if (t < 5)
				text.setOffset(leftX,dy);
			else
				text.setOffset(vSize.x - text.getSize().x - leftX,dy);

			m_wScreen.addChild(text);

			dy -= lineHeight;
		}

		text = new TextWindow();
		text.setFont(fontCopyright);
		text.setText(Platform.Instance.getCopyright());
		text.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
		text.centerTo(m_wScreen,5);
		m_wScreen.addChild(text);
	}
	@Override
	public void unload()
	{
	}
	@Override
	public void onStart(Object arg)
	{
		final World world = World.Instance;
		final WorldFlag flag = world.findWorldFlag("camera_about");
		final Camera camera = Camera.GetActive();
		camera.setTransition(flag.getTransform());
		m_State = STATE_CAMERA_TRANSITION;
	}
	@Override
	public void onFinish()
	{
		final UI ui = UI.Get();
		ui.removeChild(m_wScreen);
	}
	@Override
	public boolean onUpdate(int tick)
	{
		// Update the camera
		final Camera camera = Camera.GetActive();
		camera.onUpdate(tick);

		// Update transitions
		switch (m_State)
		{
			case STATE_CAMERA_TRANSITION:
			{
				// The menu world keeps rendering during the transition; the screen joins the UI on
				// the first update after it ends, and the state change stops it from being added
				// twice.
				if (camera.isTransitioning())
					renderMenuWorld(tick);
				else
				{
					// Push the menu onto the UI stack now
					final UI ui = UI.Get();
					ui.addChild(m_wScreen);

					m_State = STATE_SHOWING;
					renderMenu(tick);
				}
				break;
			}
			case STATE_SHOWING:
				renderMenu(tick);
				break;
		}
		return true;
	}
	@Override
	public void onKeyEvent(KeyEvent event)
	{
		switch (event.keycode)
		{
			case KeyEvent.KEY_ESCAPE:
				m_TheGame.popMode();
				break;
		}
	}
}
