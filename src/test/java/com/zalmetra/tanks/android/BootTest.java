package com.zalmetra.tanks.android;

import static org.junit.Assert.assertEquals;

import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.world.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	@After
	public void tearDown()
	{
		Launch.stop();
	}

	@Test
	public void launchReachesMainMenuOnLevelZero()
	{
		Launch.start();
		Launch.runUntil(MainMenuMode.Instance);
		assertEquals(0, World.Instance.getLevelLoaded());
	}
}
