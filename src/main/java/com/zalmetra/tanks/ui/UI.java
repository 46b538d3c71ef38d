/*
 * Single root window that routes touch events: each event goes to the window capturing its id, or
 * else to the hit-test target, then up the visible parent chain until one handler accepts it.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.utils.Assert;

public final class UI extends Window
{
	private static UI Instance;

	private Window[] m_TouchCapture;


	private UI()
	{
		super("UI");
		m_TouchCapture = new Window[TouchEvent.MAX_MULTI_TOUCH];
	}


	private Window getTarget(TouchEvent e)
	{
		return onHitTest(e);
	}


	private Window getNextHandler(Window window)
	{
		if (window != null) {
			Window handler = window.getParent();

			if ((handler != null) && handler.isVisible()) {
				return handler;
			}
		}
		return null;
	}


	public boolean injectTouchEvent(TouchEvent e)
	{
		boolean handled = false;
		// Touches beyond the first MAX_MULTI_TOUCH ids have no capture slot and are not handled.
		if (e.id >= TouchEvent.MAX_MULTI_TOUCH)
			return handled;

		Window capture = m_TouchCapture[e.id];
		// A hidden parent ends the walk even when a visible ancestor lies above it.
		for (Window handler = (capture != null) ? capture : getTarget(e); handler != null; handler = getNextHandler(handler))
		{
			if (handler.onTouchEvent(e)) {
				handled = true;
				break;
			}
		}

		return handled;
	}


	public void captureTouch(TouchEvent e, Window w)
	{
		// Later events with this id skip hit testing and start at w until it is replaced; passing
		// null restores hit testing.
		m_TouchCapture[e.id] = w;
	}


	public static final UI Create()
	{
		// Only one UI may exist at a time; Destory clears it so Create can run again.
		Assert.AssertTrue(Instance == null, "UI.Create: already exists!");

		Instance = new UI();
		return Instance;
	}


	public final static void Destory()
	{
		Instance = null;
	}


	public final static UI Get()
	{
		return Instance;
	}
}
