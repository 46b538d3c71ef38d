package com.zalmetra.tanks;

import com.zalmetra.tanks.utils.Vector2i;

/**
 * Mode values are matched as switch cases in Game.getUIScale and Game.getFont, so a new mode needs
 * cases in both.
 */
public interface GameWindow {
	/**
	 * Defines the output mode.
	 * 
	 * <pre>
	 * 0 - 320x240
	 * 1 - 400x240
	 * 2 - 432x240

	 * 3 - 480x320
	 * 4 - 480x360
	 
	 * 5 - 800x480
	 * 6 - 854x480
	 * </pre>
	 */
	public final static int
		MODE_320x240 = 0,
		MODE_400x240 = 1,
		MODE_432x240 = 2,

		MODE_480x320 = 3,
		MODE_480x360 = 4,

		MODE_800x480 = 5,
		MODE_854x480 = 6;
	/**
	 * gets the current display mode.
	 * 
	 * @return display mode ( MODE_* ).
	 */
	public int
		getDisplayMode();

	/**
	 * gets the current display size.
	 * 
	 * @return pixel dimensions of the window client area.
	 */
	public Vector2i
		getSize();
}
