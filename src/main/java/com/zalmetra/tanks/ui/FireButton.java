/*
 * Touch control that fires a player's weapon of a fixed type and shows either a normal or a
 * disabled child window. Touch down or move inside it only sets a flag. onUpdate does the firing,
 * so several touches between two updates fire once, and then picks the state from whether the
 * player can fire that type.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.world.Player;

//-----------------------------------------------------------------------------|
// FireButton
//-----------------------------------------------------------------------------|
public final class FireButton extends Window
{
	//-----------------------------------------------------------------------------|
	// Definitions
	//-----------------------------------------------------------------------------|
	public static final int STATE_NORMAL	= 0;
	public static final int STATE_DISABLED	= 1;
	public static final int STATE_TOTAL		= 2;
	//-----------------------------------------------------------------------------|
	// Member data
	//-----------------------------------------------------------------------------|
	private Window[] m_StateWindows;
	private Player m_Player;
	/**
	 * m_State starts at 0, STATE_NORMAL, so the normal window is the one shown until onUpdate
	 * changes it.
	 */
	private int m_FireType, m_State;
	private boolean m_bFire;
	//-----------------------------------------------------------------------------|
	// Constructor
	//-----------------------------------------------------------------------------|
	public FireButton(Player player, int type) {
		super("FireButton");
		m_Player = player;
		m_FireType = type;
		m_StateWindows = new Window[STATE_TOTAL];
	}	
	//-----------------------------------------------------------------------------|
	// Methods
	//-----------------------------------------------------------------------------|
	public void setStateWindow(int state, Window w) {
		Window wPrev = m_StateWindows[state];
		if (wPrev != null)
			removeChild(wPrev);
		m_StateWindows[state] = w;
		// The control grows to cover each window added and never shrinks.
		int width = Math.max(w.getSize().x, getSize().x);
		int height = Math.max(w.getSize().y, getSize().y);
		setSize(width, height);
		w.show(state == m_State);
		addChild(w);
	}
	public void changeState(int newState) {
		Window wOldState = m_StateWindows[m_State];
		if (wOldState != null)
			wOldState.show(false);
		m_State = newState;
		Window wNewState = m_StateWindows[m_State];
		if (wNewState != null)
			wNewState.show(true);
	}
	//-----------------------------------------------------------------------------|
	// UI System routines
	//-----------------------------------------------------------------------------|
	public Window onHitTest(TouchEvent e) {
		// A hidden control never matches; otherwise its own bounds decide.
		return !m_bVisible ? null : isInside(e.x, e.y) ? this : null;
	}
	public boolean onTouchEvent(TouchEvent e) {
		if (m_bVisible) {
			switch (e.type) {
			case TouchEvent.TYPE_DOWN:
			case TouchEvent.TYPE_MOVE:	
				// Touches outside, touch up and other types return false and leave the flag
				// unchanged.
				if (isInside(e.x, e.y)) {
					m_bFire = true;
					return true;
				}
				break;
			}
		}		
		return false;
	}
	public void onUpdate(int tick) {		
		if (m_bFire) {
			// Firing happens on the update after the touch, and the flag is cleared so the next
			// shot needs new down or move events.
			m_Player.doFire(m_FireType);
			m_bFire = false;
		}
		// The state is refreshed on every update after any shot, so a weapon that can no longer
		// fire switches to the disabled window in the same update.
		changeState(m_Player.canFire(m_FireType) ? STATE_NORMAL : STATE_DISABLED);
	}
}
