/*
 * Clickable widget with normal, focus and down states, each drawn by its own child window; only
 * the current state's window is visible. Touch down shows the down state and captures the touch.
 * Touch up restores normal and calls onClick when released inside the normal window; subclasses
 * override onClick.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.Platform;

//-----------------------------------------------------------------------------|
// Button
//-----------------------------------------------------------------------------|
public class Button extends Window
{
	// Definitions
	public static final int STATE_NORMAL	= 0;
	public static final int STATE_FOCUS 	= 1;
	public static final int STATE_DOWN 		= 2;
	public static final int STATE_TOTAL 	= 3;
	// Member data
	private Window [] m_StateWindows;
	private int m_State;
	public Button(String name) {
		super(name);
		m_State = STATE_NORMAL;
		m_StateWindows = new Window[STATE_TOTAL];	
	}
	public Button(String name, int spriteID) {
		super(name);
		m_State = STATE_NORMAL;
		m_StateWindows = new Window[STATE_TOTAL];
		// All three states use the same sprite. On non-touch screens the normal one is tinted grey
		// so the untinted focus one stands out, and the down one is grey and offset by (2, -2).
		SpriteWindow spNormal = new SpriteWindow(spriteID);
		SpriteWindow spFocus = new SpriteWindow(spriteID);
		SpriteWindow spDown = new SpriteWindow(spriteID);
		// Normal
		if (Platform.Instance.isTouchScreen() == false)
			spNormal.setColor((byte)0x80,(byte)0x80,(byte)0x80, (byte)0xFF);
		// Pressed
		spDown.setOffset(2, -2);
		spDown.setColor((byte)0x80,(byte)0x80,(byte)0x80, (byte)0xFF);
		// Set states windows
		setStateWindow(STATE_NORMAL, spNormal);
		setStateWindow(STATE_FOCUS, spFocus);
		setStateWindow(STATE_DOWN, spDown);
	}
	/**
	 * Replaces any earlier window for the state and grows the button to the larger of its size and
	 * the new window's, never shrinking it; the new window is hidden unless its state is current.
	 */
	private void setStateWindow(int state, Window w) {
		Window wPrev = m_StateWindows[state];
		if (wPrev != null)
			removeChild(wPrev);
		m_StateWindows[state] = w;
		final int width = Math.max(w.getSize().x, getSize().x);
		final int height = Math.max(w.getSize().y, getSize().y);
		setSize(width, height);
		w.show(state == m_State);
		addChild(w);
	}	
	// Accessors
	public Window getStateWindow(int state) {
		return m_StateWindows[state];
	}	 		
	/**
	 * Either slot may be null, in which case nothing is shown for that state.
	 */
	public void changeState(int newState) {
		Window wOldState = m_StateWindows[m_State];
		if (wOldState != null)
			wOldState.show(false);
		m_State = newState;
		Window wNewState = m_StateWindows[m_State];
		if (wNewState != null)
			wNewState.show(true);
	}
	public int getState() {
		return m_State;
	}
	public boolean hasFocus() {
		return m_State == STATE_FOCUS;
	}
	// UI System overrides
	public Window onHitTest(TouchEvent e) {
		// Hit testing uses the current state's window bounds, so a hidden button or an empty slot
		// never matches.
		if (isVisible()) {
			Window wState = m_StateWindows[m_State];
			if (wState != null) {
				if (wState.isInside(e.x,e.y))
					return this;
			}
		}
		return null;
	}
	public boolean onTouchEvent(TouchEvent e) {
		UI ui = UI.Get();
		if (e.type == TouchEvent.TYPE_DOWN) {
			changeState(STATE_DOWN);
			ui.captureTouch(e, this);
		}
		else if (e.type == TouchEvent.TYPE_UP) {		
			changeState(STATE_NORMAL);
			// The click test uses the normal window's bounds, not the offset down window;
			// releasing outside them cancels the click.
			Window wNormal = m_StateWindows[STATE_NORMAL];
			if (wNormal != null) {
				if (wNormal.isInside(e.x,e.y))
					onClick();
			}
			ui.captureTouch(e, null);
		}		
		// Every touch delivered here is reported as handled, move events included.
		return true;
	}
	// Button methods
	public void onClick() { }
}
