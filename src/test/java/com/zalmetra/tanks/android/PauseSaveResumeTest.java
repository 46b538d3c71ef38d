/*
 * Tests pausing, saving and resuming a running game. Back switches between GameMode and
 * PausedMode, Quit on the pause screen writes the SaveGame file, and Play then offers Resume or
 * New. The Robolectric controller returned by Launch.start drives pause, resume,
 * saveInstanceState, stop and destroy directly. Positions are compared as copies of entity
 * matrices, and windows are found by name in the UI tree before each tap.
 */
package com.zalmetra.tanks.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.modes.LoadLevelMode;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.modes.PausedMode;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PauseSaveResumeTest
{
	@After
	public void tearDown()
	{
		Launch.stop();
	}

	/** Job 6: Back pauses, the tabs switch, Resume and Back go on, Quit saves. */
	@Test
	public void backPausesTabsSwitchResumeGoesOnQuitSaves()
	{
		playUntilAnEnemy();
		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		// Snapshots are taken on entering the pause, for comparison after switching tabs and after
		// resuming.
		float[] player = matrix(GameMode.Instance.getPlayer());
		float[] tank = matrix(World.Instance.getEnemyTanks().get(0));
		tapOn("Objectives");
		tapOn("MapButton");
		// The map tab replaces the objectives, so no window named Obj is left.
		Launch.waitFor(30, () -> Launch.find(UI.Get(), "Obj") == null);
		// A tolerance of zero means the enemy must not move at all while paused.
		assertArrayEquals(tank, matrix(World.Instance.getEnemyTanks().get(0)), 0f);
		tapOn("Resume");
		Launch.runUntil(GameMode.Instance);
		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		// The tolerance of 0.01 allows only a small change in the player between Resume and the
		// next pause.
		assertArrayEquals(player, matrix(GameMode.Instance.getPlayer()), 0.01f);
		// Back on the pause screen resumes the game, as the Resume button does.
		Launch.back();
		Launch.runUntil(GameMode.Instance);
		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		tapOn("Quit");
		Launch.runUntil(MainMenuMode.Instance);
		assertTrue(saveFile().exists());
	}

	/** Job 7: Play offers Resume for a save and restores it through ResumeGameMode; New clears it. */
	@Test
	public void playResumesTheSavedGameAndNewClearsIt()
	{
		play();
		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		float[] player = matrix(GameMode.Instance.getPlayer());
		tapOn("Quit");
		Launch.runUntil(MainMenuMode.Instance);

		tapOn("Play");
		tapOn("Resume");
		Launch.runUntil(GameMode.Instance);
		// Resuming uses up the save: the file is gone once play goes on.
		assertFalse(saveFile().exists());
		assertEquals(GameMode.DIFFICULTY_SURVIVAL, GameMode.Instance.getDifficulty());
		assertArrayEquals(player, matrix(GameMode.Instance.getPlayer()), 0.01f);

		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		tapOn("Quit");
		Launch.runUntil(MainMenuMode.Instance);
		tapOn("Play");
		tapOn("New");
		Launch.runUntil(LoadLevelMode.Instance);
		// New starts loading a level and leaves no save file behind.
		assertFalse(saveFile().exists());
	}

	/** Job 8: onPause stops the update thread, onResume lets it go on; a forced save survives a restart. */
	@Test
	public void lifeCyclePausesTheThreadAndForcesASaveARestartResumes()
	{
		ActivityController<TanksActivity> controller = playUntilAnEnemy();
		controller.pause();
		int tick = Game.Instance.getTick();
		// The controller stays paused for 300 ms; an unchanged tick shows the update thread did
		// not advance.
		sleep(300);
		assertEquals(tick, Game.Instance.getTick());
		controller.resume();
		Launch.waitFor(10, () -> Game.Instance.getTick() > tick);
		controller.pause();
		// Saving instance state while paused forces the save file to be written.
		controller.saveInstanceState(new Bundle());
		assertTrue(saveFile().exists());
		controller.stop();
		controller.destroy();
		// Destroy clears the static game instance, so the next start makes a new game.
		assertNull(Game.Instance);

		Launch.start();
		Launch.runUntil(MainMenuMode.Instance);
		tapOn("Play");
		tapOn("Resume");
		Launch.runUntil(GameMode.Instance);
		assertTrue(World.Instance.getEnemyTanks().size() > 0);
	}

	/**
	 * What Game.saveGame writes GameMode.loadGame reads back whole: saving again gives the same
	 * bytes. A forced save that the game then goes on from is dropped by onResume, once: a save
	 * that Quit writes afterwards survives the next pause and resume.
	 */
	@Test
	public void aSaveLoadsBackWholeAndAForcedSaveIsDroppedOnceOnResume() throws Exception
	{
		ActivityController<TanksActivity> controller = playUntilAnEnemy();
		controller.pause();
		controller.saveInstanceState(new Bundle());
		byte[] saved = Files.readAllBytes(saveFile().toPath());
		MemFileReader reader = new MemFileReader(saved);
		// The file starts with the version and one more int, skipped here, before the data that
		// loadGame reads.
		assertEquals(Game.SAVEGAME_VERSION, reader.readInt());
		reader.readInt();
		// The progress callback is ignored.
		GameMode.Instance.loadGame(reader, percent -> { });
		Game.Instance.saveGame();
		// Equal bytes show the load and the second save lost or changed nothing.
		assertArrayEquals(saved, Files.readAllBytes(saveFile().toPath()));

		controller.resume();
		// This save was forced and the game went on, so onResume deletes it.
		assertFalse(saveFile().exists());

		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		tapOn("Quit");
		Launch.runUntil(MainMenuMode.Instance);
		// A pause and resume after Quit must keep that save, which Resume then loads.
		controller.pause();
		controller.resume();
		tapOn("Play");
		tapOn("Resume");
		Launch.runUntil(GameMode.Instance);
	}

	/** A save of another version is dropped and Play goes on to a new game. */
	@Test
	public void aSaveOfAnotherVersionFallsBackToPlay() throws Exception
	{
		MemFileWriter old = new MemFileWriter();
		// Writes a version one below the current one, then a second int, the same header layout as
		// read above.
		old.writeInt(Game.SAVEGAME_VERSION - 1);
		old.writeInt(0);
		// Mode 0 is a private app file, the same place getFileStreamPath points to.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("SaveGame", 0))
		{
			out.write(old.toArray());
		}
		Launch.start();
		Launch.runUntil(MainMenuMode.Instance);
		tapOn("Play");
		tapOn("Resume");
		// Resume with a save of another version goes to level loading as for a new game, and the
		// old file is removed.
		Launch.runUntil(LoadLevelMode.Instance);
		assertFalse(saveFile().exists());
	}

	private static ActivityController<TanksActivity> play()
	{
		ActivityController<TanksActivity> controller = Launch.start();
		Launch.runUntil(MainMenuMode.Instance);
		tapOn("Play");
		Launch.runUntil(LoadLevelMode.Instance);
		// Skip leaves the level loading screen and goes straight into play.
		tapOn("Skip");
		Launch.runUntil(GameMode.Instance);
		return controller;
	}

	private static ActivityController<TanksActivity> playUntilAnEnemy()
	{
		ActivityController<TanksActivity> controller = play();
		Launch.waitFor(30, () -> World.Instance.getEnemyTanks().size() > 0);
		return controller;
	}

	private static float[] matrix(Entity entity)
	{
		// The matrix is cloned so the snapshot does not follow later changes to the live matrix.
		return entity.getLocal().getArray().clone();
	}

	private static File saveFile()
	{
		return RuntimeEnvironment.getApplication().getFileStreamPath("SaveGame");
	}

	/**
	 * Waits until a visible window of that name is shown, then taps its centre.
	 */
	private static void tapOn(String name)
	{
		Launch.waitFor(30, () -> Launch.find(UI.Get(), name) != null);
		Launch.tap(Launch.find(UI.Get(), name));
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// The interruption is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
