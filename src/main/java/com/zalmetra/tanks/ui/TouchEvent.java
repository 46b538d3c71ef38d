/*
 * Holds one touch's pointer id, type and position, with a synchronized reference count: acquire
 * and release adjust it, and isFree reports zero.
 */
package com.zalmetra.tanks.ui;

public final class TouchEvent
{
	public static final int MAX_MULTI_TOUCH = 2;

	public static final int TYPE_DOWN  = 0;
	public static final int TYPE_UP    = 1;
	public static final int TYPE_MOVE  = 2;
	public static final int TYPE_CLICK = 3;


	public int  id;
	public int  type;
	public int  x, y;

	private int m_RefCount;
	private static String[] TYPE_NAMES = { "DOWN", "UP", "MOVE", "CLICK" };


	public synchronized boolean isFree()
	{
		return (m_RefCount == 0);
	}


	public synchronized void acquire()
	{
		m_RefCount++;
	}


	public synchronized void release()
	{
		m_RefCount--;
	}


	public static final String TypeName(int type)
	{
		// type must be one of the four TYPE_ constants, 0 to 3.
		return TYPE_NAMES[type];
	}

}
