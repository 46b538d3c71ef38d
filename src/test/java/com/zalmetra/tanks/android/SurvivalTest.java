package com.zalmetra.tanks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.EnterHighScoreMode;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.modes.GameOverMode;
import com.zalmetra.tanks.modes.HighScoreMode;
import com.zalmetra.tanks.modes.LoadLevelMode;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.world.Bullet;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.Pickup;
import com.zalmetra.tanks.world.EntityList;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 4 and 5: a survival game played from the main menu with the touch controls, to the death
 * of the player and the high score entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SurvivalTest
{
	private boolean m_bPadDown;

	@After
	public void tearDown()
	{
		Launch.stop();
	}

	@Test
	public void survivalIsPlayedWithThePadAndFireButtons() throws Exception
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		startSurvival();
		final Player player = GameMode.Instance.getPlayer();
		final Window pad = control("m_GamePad");

		// Right of the pad's centre turns the tank; above it drives it forward.
		final float heading = player.getHeading();
		hold(pad, pad.getSize().x / 2 - 2, 0, () -> player.getHeading() != heading);
		assertTrue(MathUtils.ShortestDirToHeading(heading, player.getHeading()) > 0);
		final float[] at = player.getLocal().getArray().clone();
		hold(pad, 0, pad.getSize().y / 2 - 2, () -> player.getLocal().get(13) != at[13]);
		float[] now = player.getLocal().getArray();
		assertTrue((now[12] - at[12]) * at[4] + (now[13] - at[13]) * at[5] > 0);

		// Fire shoots a shell and the missile button a missile, each with its sound effect.
		ShadowSoundPool pool = Shadow.extract(Launch.field(Game.Instance.getAudioEngine(), "m_EffectsPool"));
		List<?> played = (List<?>) Launch.field(pool, "playedSounds");
		assertFire(control("m_FireButton"), 0, played);
		assertFire(control("m_FireMissileButton"), 1, played);
		assertEquals(2, player.getAmmo(1));

		// An enemy tank comes for the player; hits make it explode for points, and its hits on
		// the player vibrate the device.
		Launch.waitFor(30, () -> World.Instance.getEnemyTanks().size() > 0);
		Entity enemy = World.Instance.getEnemyTanks().get(0);
		assertEquals(player, Launch.field(enemy, "m_Target"));
		// Spawns land 25 to 100 from the player's spot clamped into 640..1408 (start is y 560).
		assertTrue(enemy.squareDistToTarget2d() < 200 * 200);
		final Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		Launch.waitFor(120, () -> fightStep(player) > 0 && shadowOf(vibrator).getMilliseconds() > 0);
	}

	@Test
	public void deathLeadsToNamedHighScoreKeptForNextStart() throws Exception
	{
		startSurvival();
		final Player player = GameMode.Instance.getPlayer();
		Launch.waitFor(90, () -> fightStep(player) > 0);
		if (m_bPadDown)
			Launch.touch(MotionEvent.ACTION_UP, 0, 0);
		Launch.waitFor(240, () -> Launch.runningMode() == GameOverMode.Instance);
		int score = player.getScore();
		Launch.runUntil(EnterHighScoreMode.Instance);
		Launch.waitFor(10, () -> ShadowDialog.getLatestDialog() != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView name = (TextView) dialog.findViewById(R.id.EnterName);
		name.setText("");
		dialog.findViewById(R.id.ButtonOk).performClick();
		assertTrue(dialog.isShowing());
		name.setText("ACE");
		dialog.findViewById(R.id.ButtonOk).performClick();
		assertFalse(dialog.isShowing());

		Launch.runUntil(HighScoreMode.Instance);
		assertTopScore("ACE", score);
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Highscores").exists());

		Launch.stop();
		Launch.start();
		Launch.runUntil(MainMenuMode.Instance);
		Launch.tap((Window) Launch.field(MainMenuMode.Instance, "m_wNext"));
		Launch.tap(400, 150);
		Launch.runUntil(HighScoreMode.Instance);
		assertTopScore("ACE", score);
	}

	/**
	 * The rules under the play that a short game does not reach: damage vibrates only while
	 * vibrate is on in Options; a pickup the tank drives over is collected for points and
	 * missiles (capped at 6); once over 40 units have spawned, planes and towers come for the
	 * player too.
	 */
	@Test
	public void vibrateOptionPickupsAndLaterSpawns() throws Exception
	{
		startSurvival();
		final Player player = GameMode.Instance.getPlayer();
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		holdGame();
		Game.Instance.getOptions().enableVibrate(false);
		player.onDamage(10);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		Game.Instance.getOptions().enableVibrate(true);
		player.onDamage(20);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());

		float[] at = player.getLocal().getArray();
		player.setAmmo(1, 5);
		World.Instance.getPickups().spawn(Pickup.TYPE_MISSILES).setPos(at[12], at[13], at[14]);
		Object level = Launch.field(GameMode.Instance, "m_Levels");
		level = ((Object[]) level)[10];
		setField(level, "m_TotalSpawned", 41);
		setField(level, "m_NextPlaneSpawn", 0);
		setField(level, "m_NextTowerSpawn", 0);
		Game.Instance.pause(false);

		Launch.waitFor(10, () -> player.getScore() == 100);
		assertEquals(6, player.getAmmo(1));
		Launch.waitFor(5, () -> World.Instance.getPickups().size() == 0);
		Launch.waitFor(10, () -> World.Instance.getEnemyPlanes().size() == 1 && World.Instance.getEnemyTowers().size() == 1);
		assertEquals(player, Launch.field(World.Instance.getEnemyPlanes().get(0), "m_Target"));
		assertEquals(player, Launch.field(World.Instance.getEnemyTowers().get(0), "m_Target"));
	}

	/** Pauses the game as the activity's onPause does and waits until its update thread rests. */
	private static void holdGame() throws Exception
	{
		Game.Instance.pause(true);
		Thread update = (Thread) Launch.field(Game.Instance, "m_UpdateThread");
		while (update.getState() != Thread.State.WAITING)
			Thread.sleep(5);
	}

	private static void assertTopScore(String name, int score)
	{
		Window shown = (Window) ((Object[]) Launch.field(HighScoreMode.Instance, "m_wNames"))[0];
		Window number = (Window) ((Object[]) Launch.field(HighScoreMode.Instance, "m_wScores"))[0];
		assertTrue(shown.isVisible() && number.isVisible());
		assertEquals(name, Launch.field(shown, "m_Text"));
		assertEquals(score, Launch.field(number, "m_Number"));
	}

	/** Boots the game, taps Play, then Skip on the briefing, and waits for the game to run. */
	private static void startSurvival()
	{
		Launch.start();
		Launch.runUntil(MainMenuMode.Instance);
		Launch.tap(400, 150);
		Launch.runUntil(LoadLevelMode.Instance);
		final Window skip = (Window) Launch.field(LoadLevelMode.Instance, "m_wSkipButton");
		Launch.waitFor(60, () -> skip.isVisible());
		assertEquals(10, World.Instance.getLevelLoaded());
		Launch.tap(skip);
		Launch.runUntil(GameMode.Instance);
	}

	/**
	 * One step of a player's play: turns to the nearest enemy tank with the game pad and, once it
	 * is ahead, lets go of the pad and presses fire. Returns the score.
	 */
	private int fightStep(Player player)
	{
		Window pad = control("m_GamePad");
		Entity target = nearest(World.Instance.getEnemyTanks(), player);
		if (target != null)
		{
			float[] me = player.getLocal().getArray();
			float[] it = target.getLocal().getArray();
			float turn = MathUtils.ShortestDirToHeading(player.getHeading(), MathUtils.VecToHeading(it[12] - me[12], it[13] - me[13]));
			if (Math.abs(turn) > 3)
			{
				int x = cx(pad) + (turn > 0 ? 1 : -1) * (pad.getSize().x / 2 - 2);
				Launch.touch(m_bPadDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, x, cy(pad));
				m_bPadDown = true;
			}
			else
			{
				if (m_bPadDown)
					Launch.touch(MotionEvent.ACTION_UP, cx(pad), cy(pad));
				m_bPadDown = false;
				Launch.tap(control("m_FireButton"));
			}
		}
		return player.getScore();
	}

	/** A finger held on the pad at an offset from its centre until the condition holds. */
	private static void hold(Window pad, int dx, int dy, BooleanSupplier condition)
	{
		Launch.touch(MotionEvent.ACTION_DOWN, cx(pad) + dx, cy(pad) + dy);
		Launch.waitFor(10, condition);
		Launch.touch(MotionEvent.ACTION_UP, cx(pad) + dx, cy(pad) + dy);
	}

	/** Taps a fire button; a bullet of the type flies with its fire sound at 70% (Options) volume. */
	private static void assertFire(Window button, final int type, final List<?> played)
	{
		played.clear();
		Launch.tap(button);
		Launch.waitFor(5, () -> !played.isEmpty());
		EntityList bullets = World.Instance.getPlayerBullets();
		Bullet bullet = (Bullet) bullets.get(bullets.size() - 1);
		assertEquals(type, bullet.getType());
		assertEquals(type, bullet.getFireSound());
		int sound = ((int[]) Launch.field(Game.Instance.getAudioEngine(), "m_EffectIDs"))[bullet.getFireSound()];
		assertTrue(played.contains(new ShadowSoundPool.Playback(sound, 0.7f, 0.7f, 1, 0, 1.0f)));
	}

	private static Entity nearest(EntityList list, Entity from)
	{
		Entity best = null;
		float bestSqr = Float.MAX_VALUE;
		float[] me = from.getLocal().getArray();
		for (int index = 0; index < list.size(); ++index)
		{
			float[] it = list.get(index).getLocal().getArray();
			float sqr = (it[12] - me[12]) * (it[12] - me[12]) + (it[13] - me[13]) * (it[13] - me[13]);
			if (sqr < bestSqr)
			{
				bestSqr = sqr;
				best = list.get(index);
			}
		}
		return best;
	}

	private static Window control(String name)
	{
		return (Window) Launch.field(GameMode.Instance, name);
	}

	private static int cx(Window w) { return w.getPos().x + w.getSize().x / 2; }
	private static int cy(Window w) { return w.getPos().y + w.getSize().y / 2; }




	private static void setField(Object object, String name, int value) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(object, value);
	}
}
