/*
 * Boots the activity through the Launch helper under Robolectric. One test checks that a start
 * settles in the main menu with level 0 loaded. The other checks that stopping the game ends its
 * update thread with no uncaught exception, and that a second start then works. The default
 * uncaught-exception handler is swapped for one that collects every throwable, since a throw on
 * another thread would not fail the test by itself. The previous handler is put back in finally.
 */
package com.zalmetra.tanks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.world.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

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

	@Test
	public void endingTheGameStopsTheUpdateThreadWithoutExceptionAndItStartsAgain() throws InterruptedException
	{
		Vector<Throwable> uncaught = new Vector<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> uncaught.add(exception));
		try
		{
			Launch.start();
			Launch.runUntil(MainMenuMode.Instance);
			// The thread is taken by reflection before the stop, so it can still be checked after
			// the game is gone.
			Thread update = (Thread) Launch.field(Game.Instance, "m_UpdateThread");
			Launch.stop();
			assertFalse(update.isAlive());
			// This waits up to 10 s, so a throw as the thread ends reaches the collector before
			// the list is compared.
			update.join(10000);
			assertEquals(new Vector<Throwable>(), uncaught);

			// Started again, the game draws radar markers at the same size (doubled at 800x480).
			Launch.start();
			Launch.runUntil(MainMenuMode.Instance);
			// A delta of 0 means any extra scaling carried over from the first start would change
			// the value.
			assertEquals(4.0f, (Float) Launch.field(Launch.field(GameMode.Instance, "m_Radar"), "SIZE_TANKS"), 0.0f);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
