/*
 * Surface view that the game draws into and that turns Android input into pooled game events. The
 * constructor fixes the surface size and display mode and pre-allocates fixed pools of touch and
 * key events. Input handlers take a free event, fill it and pass it to Game.Instance, dropping the
 * input when a pool has no free entry. Surface lifecycle callbacks go to the game's graphics
 * device, and dialog creation and preparation are routed through here.
 */
package com.zalmetra.tanks.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.TouchEvent;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.Vector2i;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, GameWindow
{
	/**
	 * Pool sizes. With all entries in use, further input is dropped rather than allocated.
	 */
	private static final int MAX_TOUCH_EVENTS = 20;
	private static final int MAX_KEY_EVENTS = 20;
	
	private Activity m_Activity;
	private SurfaceHolder m_SurfaceHolder;
	private Vector2i m_vSize;
	private int m_DisplayMode;
	private OptionsDialog m_OptionsDialog;
	private EnterHighScoreDialog m_EnterHighscoreDialog;
	private Dialog m_TweakDialog;
	
	private TouchEvent[] m_TouchEvents;
	private KeyEvent[] m_KeyEvents;

	public GameView(Activity activity, int width, int height)
	{
		super(activity);
		
		Debug.Verboseln("GameView: " + width + "x" + height);

		m_Activity = activity;
		
		m_SurfaceHolder = getHolder();
		m_SurfaceHolder.addCallback(this);
        m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		// The surface buffer stays at this size whatever the view's layout size, and getSize
		// reports the same values.
		m_SurfaceHolder.setFixedSize(width, height);

		m_DisplayMode = Game.GetDisplayMode(width, height);				
		m_vSize = new Vector2i(width, height);

		m_TouchEvents = new TouchEvent[MAX_TOUCH_EVENTS];
		m_KeyEvents = new KeyEvent[MAX_KEY_EVENTS];
		
		for (int index = 0; index < MAX_TOUCH_EVENTS; ++index)
			m_TouchEvents[index] = new TouchEvent();
		for (int index = 0; index < MAX_KEY_EVENTS; ++index)
			m_KeyEvents[index] = new KeyEvent();
	}

	/**
	 * Linear scan that returns the first event reporting itself free, or null when all 20 are
	 * taken; callers then skip that input.
	 */
	private TouchEvent allocTouchEvent()
	{
		int numEvents = m_TouchEvents.length;
		for (int index = 0; index < numEvents; ++index)
		{
			TouchEvent event = m_TouchEvents[index];
			if (event.isFree())
				return event;
		}
		return null;
	}

	private KeyEvent allocKeyEvent()
	{
		int numEvents = m_KeyEvents.length;
		for (int index = 0; index < numEvents; ++index)
		{
			KeyEvent event = m_KeyEvents[index];
			if (event.isFree())
				return event;
		}
		return null;
	}

	public int getDisplayMode() 
	{ 
		return m_DisplayMode; 
	}

	public Vector2i getSize() 
	{ 
		return m_vSize; 
	}

	/**
	 * Options and high-score dialogs are built anew on each call and kept so onPrepareDialog can
	 * reach them; unknown ids give null.
	 */
	public Dialog onCreateDialog(int id)
    {
        switch(id) 
        {
        case Game.SCREEN_OPTIONS:
            m_OptionsDialog = new OptionsDialog(m_Activity);
            return m_OptionsDialog;
            
        case Game.SCREEN_ENTER_HIGHSCORE:
            m_EnterHighscoreDialog = new EnterHighScoreDialog(m_Activity);
            return m_EnterHighscoreDialog;
            
        case Game.SCREEN_TWEAK:
            return m_TweakDialog;
        }
        
        return null;
    }
    
    /**
     * Uses the instance stored by onCreateDialog, so that must have run for the same id first.
     */
    public void onPrepareDialog(int id, Dialog dialog) 
    {
    	switch (id)
    	{
    	case Game.SCREEN_OPTIONS:
    		m_OptionsDialog.onPrepare();
    		break;
    	case Game.SCREEN_ENTER_HIGHSCORE:
    		m_EnterHighscoreDialog.onPrepare();
    		break;
    	
    	}
    }
    
    public void onDestroy()
    {
		m_Activity = null;
		m_SurfaceHolder = null;
		
		m_vSize = null;
		m_TouchEvents = null;
		m_KeyEvents = null;
		
		m_OptionsDialog = null;
		m_EnterHighscoreDialog = null;
		m_TweakDialog = null;
    }
    
	/**
	 * This is a callback method called by Android when a multitouch 
	 * event occours.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int eventCode = e.getAction();
		int numPointers = e.getPointerCount();
		int eventPointer;
		int eventIndex;
		// A single pointer uses index 0. With more pointers, the index comes from the action bits.
		// Either way the event carries that pointer's real id.
		if (numPointers == 1)
		{
			eventIndex = 0;
			eventPointer = e.getPointerId(0);
		}
		else
		{
			// With several pointers, the pointer index sits in the action's upper bits. For
			// example, a second finger going down gives index 1, and the event takes the id
			// MotionEvent assigns to that pointer.
			eventIndex = (eventCode & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			eventPointer = e.getPointerId(eventIndex);
		}
		
		switch(eventCode & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			{ // down
				TouchEvent event = allocTouchEvent();
				if (event != null)
				{
					event.type = TouchEvent.TYPE_DOWN;
					event.id = eventPointer;

					event.x = (int) e.getX(eventIndex);
					// Y is flipped so that 0 is the bottom edge: in a view 480 pixels high, a
					// touch at y 30 becomes 450.
					event.y = (int) (getHeight() - e.getY(eventIndex));
					Game.Instance.onTouchEvent(event);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// A move action carries every active pointer, so one game event is sent per pointer.
			for (int index = 0; index < numPointers; ++index)
			{
				TouchEvent event = allocTouchEvent();
				if (event != null)
				{
					event.type = TouchEvent.TYPE_MOVE;
					event.id = e.getPointerId(index);
					event.x = (int) e.getX(index);
					event.y = (int) (getHeight() - e.getY(index));
					Game.Instance.onTouchEvent(event);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			{ // up
				TouchEvent event = allocTouchEvent();
				if (event != null)
				{
					event.type = TouchEvent.TYPE_UP;
					event.id = eventPointer;

					event.x = (int) e.getX(eventIndex);
					event.y = (int) (getHeight() - e.getY(eventIndex));
					Game.Instance.onTouchEvent(event);
				}
			}
			break;
		}
		
		// Always claims the touch so Android keeps delivering the rest of the gesture here.
		return true;
	}
		
	/**
	 * Back is mapped to an escape key with no character code.
	 */
	public void onBackPressed()
	{
		KeyEvent event = allocKeyEvent();
		if (event != null)
		{
			event.keycode = KeyEvent.KEY_ESCAPE;
			event.asciicode = -1;
			Game.Instance.onKeyEvent(event);
		}
	}
	
	/**
	 * Size changes are ignored; the surface size was fixed in the constructor.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	    Debug.Println("GameView.surfaceCreated:");

        // These callbacks can arrive before the game or its graphics device exists, so both are
        // checked for null.
        if (Game.Instance != null)
        {
            GraphicsDevice gd = Game.Instance.getGraphicsDevice();
            if (gd != null)
                gd.onAttachSurface();
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
        Debug.Println("GameView.surfaceDestroyed:");

        if (Game.Instance != null)
		{
			GraphicsDevice gd = Game.Instance.getGraphicsDevice();
			if (gd != null)
				gd.onSurfaceLost();
		}
	}

}
