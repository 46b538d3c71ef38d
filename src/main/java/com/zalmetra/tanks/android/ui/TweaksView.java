/*
 * Fixed tweak values: FPS shown, fog from 350 to 800, world, entities and effects drawn, grid
 * cells not drawn, turbo and level skipping off.
 */
package com.zalmetra.tanks.android.ui;

import com.zalmetra.tanks.Tweaks;

public class TweaksView implements Tweaks
{
	public TweaksView()
	{
		
	}
	
	public boolean isShowFPS()
	{
		return true;
	}

	public boolean isSkipLevel()
	{
		return false;
	}

	/**
	 * There is nothing to clear, since isSkipLevel always returns false.
	 */
	public void clearSkipLevel()
	{
		// Empty
	}

	public boolean isFogEnabled()
	{
		return true;
	}

	public int getFogEnd()
	{
		return 800;
	}
	
	public int getFogStart()
	{
		return 350;
	}

	public boolean isRenderWorld()
	{
		return true;
	}

	public boolean isRenderEntities()
	{
		return true;
	}

	public boolean isRenderEffects()
	{
		return true;
	}

	public boolean isRenderGridCells()
	{
		return false;
	}

	public boolean isTurbo()
	{
		return false;
	}

}
