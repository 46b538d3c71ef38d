package com.zalmetra.tanks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.android.ui.GameView;
import com.zalmetra.tanks.modes.EnterHighScoreMode;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.modes.GameOverMode;
import com.zalmetra.tanks.modes.HighScoreMode;
import com.zalmetra.tanks.modes.LoadLevelMode;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.modes.PausedMode;
import com.zalmetra.tanks.ui.GamePad;
import com.zalmetra.tanks.ui.TouchEvent;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.world.Bullet;
import com.zalmetra.tanks.world.EnemyPlane;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.Exploding;
import com.zalmetra.tanks.world.Pickup;
import com.zalmetra.tanks.world.EntityList;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.RayCastRec;
import com.zalmetra.tanks.world.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 4 and 5: a survival game played from the main menu with the touch controls, to the death
 * of the player and the high score entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurvivalTest.RecordingSoundPool.class)
public class SurvivalTest
{
	/** Robolectric's SoundPool, which also records the streams paused, as a device would act on them. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool
	{
		static final List<Integer> s_Paused = new ArrayList<Integer>();

		@Implementation
		protected void pause(int streamID)
		{
			s_Paused.add(streamID);
		}
	}

	private static TanksActivity s_Activity;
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

		// Three fingers: one on the crosshairs, one holding the pad right, a third on the
		// crosshairs. Lifting the first, then the third, leaves the pad held and turning.
		int[] aim = { cx(control("m_wCrosshairs")), cy(control("m_wCrosshairs")) };
		int[] right = { cx(pad) + pad.getSize().x / 2 - 2, cy(pad) };
		touches(MotionEvent.ACTION_DOWN, 0, new int[] { 0, aim[0], aim[1] });
		touches(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 0, aim[0], aim[1] }, new int[] { 1, right[0], right[1] });
		touches(MotionEvent.ACTION_POINTER_DOWN, 2, new int[] { 0, aim[0], aim[1] }, new int[] { 1, right[0], right[1] }, new int[] { 2, aim[0], aim[1] });
		touches(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 0, aim[0], aim[1] }, new int[] { 1, right[0], right[1] }, new int[] { 2, aim[0], aim[1] });
		touches(MotionEvent.ACTION_POINTER_UP, 1, new int[] { 1, right[0], right[1] }, new int[] { 2, aim[0], aim[1] });
		Launch.waitFor(5, SurvivalTest::touchesHandled);
		final float held = player.getHeading();
		Launch.waitFor(5, () -> player.getHeading() != held);
		assertTrue((Boolean) Launch.field(pad, "m_bPressed"));
		touches(MotionEvent.ACTION_UP, 0, new int[] { 1, right[0], right[1] });
		Launch.waitFor(5, () -> !(Boolean) Launch.field(pad, "m_bPressed"));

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

		// Back pauses the game and, with it, the streams playing (Robolectric numbers each 1).
		if (m_bPadDown)
			Launch.touch(MotionEvent.ACTION_UP, 0, 0);
		RecordingSoundPool.s_Paused.clear();
		Launch.back();
		Launch.runUntil(PausedMode.Instance);
		assertTrue(RecordingSoundPool.s_Paused.contains(1));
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
	 * player too; a tower may land on the player without pushing it, and spawns stop short of
	 * walls.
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

		// Towers have no collision pairs, so one placed on the player stays where it lands and
		// pushes nothing; a spawner with no known names does nothing when the player enters it.
		holdGame();
		float[] before = at.clone();
		Entity tower = World.Instance.getEnemyTowers().get(0);
		World.Instance.placeOnGroundNear(tower, at[12], at[13], 0.0f, 1.0f, 1.0f);
		assertEquals(1.0f, Math.abs(tower.getLocal().get(12) - at[12]), 1e-3f);
		assertEquals(1.0f, Math.abs(tower.getLocal().get(13) - at[13]), 1e-3f);
		assertEquals(before[12], at[12], 0.0f);
		assertEquals(before[13], at[13], 0.0f);
		Entity spawner = World.Instance.getSpawners().spawn();
		float[] min = (float[]) Launch.field(spawner, "m_vMin");
		float[] max = (float[]) Launch.field(spawner, "m_vMax");
		min[0] = at[12] - 10;
		min[1] = at[13] - 10;
		max[0] = at[12] + 10;
		max[1] = at[13] + 10;
		assertTrue(spawner.onUpdate(30 - spawner.getID() % 30));

		// A spawn whose ray meets the east wall (from x 1984) lands short of it, not back at its
		// centre; half the rays go west, clear of it.
		for (int spawn = 0; spawn < 30; ++spawn)
		{
			World.Instance.placeOnGroundNear(tower, 1900.0f, 1000.0f, 0.0f, 100.0f, 100.0f);
			assertTrue(Math.abs(tower.getLocal().get(12) - 1900.0f) > 50.0f);
		}
	}

	/**
	 * The rules under the controls and weapons: a finger dragged just past the pad's corner turns
	 * and drives no faster than full stick; a wrecked tank's body and tracks fly off without spin;
	 * a shot hits a tank just across a cell edge; a missile fired east, so that its target lies
	 * along X, flies nearly level towards it, and a plane west of the player aims at it.
	 */
	@Test
	public void padEdgeWreckPiecesAndMissileAlongX() throws Exception
	{
		startSurvival();
		Player player = GameMode.Instance.getPlayer();
		holdGame();

		GamePad pad = (GamePad) control("m_GamePad");
		TouchEvent finger = new TouchEvent();
		finger.x = cx(pad);
		finger.y = cy(pad);
		pad.onTouchEvent(finger);
		finger.type = TouchEvent.TYPE_MOVE;
		finger.x = cx(pad) + pad.getSize().x / 2 + 5;
		finger.y = cy(pad) + pad.getSize().y / 2 + 5;
		pad.onTouchEvent(finger);
		float heading = player.getHeading();
		pad.onUpdate(0);
		float maxTurn = (Float) Launch.field(player, "m_fMaxTurnRate");
		assertEquals(maxTurn, MathUtils.ShortestDirToHeading(heading, player.getHeading()), 1e-3f);
		assertEquals(1.0f, (Float) Launch.field(player, "m_fMoveForce"), 0.0f);
		finger.type = TouchEvent.TYPE_UP;
		pad.onTouchEvent(finger);

		Game.Instance.pause(false);
		Launch.waitFor(30, () -> World.Instance.getEnemyTanks().size() > 0);
		holdGame();
		final Entity target = World.Instance.getEnemyTanks().get(0);

		Exploding wreck = (Exploding) World.Instance.getExploding().spawn(0);
		wreck.start(target);
		wreck.onUpdate(0);
		Exploding.Piece[] pieces = (Exploding.Piece[]) Launch.field(wreck, "m_Pieces");
		int still = 0;
		for (int index = 0; index < (Integer) Launch.field(wreck, "m_NumPieces"); ++index)
			if (pieces[index].m_Part != null && pieces[index].m_Part.flags != 0)
			{
				float[] rot = pieces[index].m_mRot.getArray();
				for (int cell = 0; cell < 16; ++cell)
					assertEquals(cell % 5 == 0 ? 1.0f : 0.0f, rot[cell], 1e-6f);
				assertEquals(0.0f, pieces[index].m_fRotSpeed, 0.0f);
				still++;
			}
		assertEquals(3, still);

		// A shot whose tick crosses into the next cell hits a tank standing in that cell.
		float[] it = target.getLocal().getArray();
		float edge = ((int) it[12] >> 6) << 6;
		target.setPos(edge + target.getGeom().fRadius2d + 1, it[13], it[14]);
		World.Instance.resolveCollisions(target);
		RayCastRec shot = new RayCastRec();
		shot.vPosStart[0] = edge - 1;
		shot.vPosStart[1] = it[13];
		shot.vPosStart[2] = it[14];
		shot.vDir[0] = 1;
		shot.fLength = target.getGeom().fRadius2d + 4;
		shot.mask = 1 << target.getRTTI();
		shot.fDistCollide = Float.MAX_VALUE;
		World.Instance.rayCast(shot);
		assertEquals(target, shot.collider);

		player.setPos(it[12] - 80, it[13], player.getLocal().get(14));
		player.setHeading(90);
		Game.Instance.pause(false);
		Launch.tap(control("m_FireMissileButton"));
		Launch.waitFor(5, () -> World.Instance.getPlayerBullets().size() > 0);
		holdGame();
		Bullet missile = (Bullet) World.Instance.getPlayerBullets().get(0);
		assertEquals(target, Launch.field(missile, "m_Target"));
		// Over its first 30 units to a target about 80 away and a little lower, the missile
		// pitches by less than three degrees.
		for (int tick = 0; tick < 15; ++tick)
		{
			missile.onUpdate(tick);
			float pitch = MathUtils.ShortestDirToHeading(0, (Float) Launch.field(missile, "m_fPitch"));
			assertTrue("pitch " + pitch, Math.abs(pitch) < 3);
		}

		// A plane firing at the player 100 to its west, 3 above it, pitches down about 2 degrees.
		EnemyPlane plane = (EnemyPlane) World.Instance.getEnemyPlanes().spawn(0);
		plane.setTarget(player);
		float[] me = player.getLocal().getArray();
		plane.setPos(me[12] - 100, me[13], me[14] + 3);
		plane.changeState(EnemyPlane.STATE_FIRING);
		plane.onUpdate(1);
		float dive = MathUtils.ShortestDirToHeading(0, (Float) Launch.field(plane, "m_fDesiredPitch"));
		assertEquals(-Math.toDegrees(Math.atan2(3, 100)), dive, 0.5f);
	}

	/**
	 * A player who cancels the name entry still sees the table after a later game whose score
	 * does not qualify.
	 */
	@Test
	public void cancelledNameEntryLeavesLaterTablesShown() throws Exception
	{
		startSurvival();
		holdGame();
		GameMode.Instance.getPlayer().setScore(100);
		GameMode.Instance.getPlayer().onDamage(10000);
		Game.Instance.pause(false);
		Launch.runUntil(EnterHighScoreMode.Instance);
		Launch.waitFor(10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().onBackPressed();
		playSurvival();
		holdGame();
		GameMode.Instance.getPlayer().onDamage(10000);
		Game.Instance.pause(false);
		Launch.runUntil(HighScoreMode.Instance);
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

	/** Boots the game and plays survival from its main menu. */
	private static void startSurvival()
	{
		s_Activity = Launch.start().get();
		playSurvival();
	}

	/** From the main menu, taps Play, then Skip on the briefing, and waits for the game to run. */
	private static void playSurvival()
	{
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

	/**
	 * Fingers on the screen, each { id, x, y } in UI coordinates; index is the pointer that the
	 * action is about.
	 */
	private static void touches(int action, int index, int[]... fingers)
	{
		GameView view = Launch.gameView(s_Activity);
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers.length];
		for (int finger = 0; finger < fingers.length; ++finger)
		{
			ids[finger] = new MotionEvent.PointerProperties();
			ids[finger].id = fingers[finger][0];
			at[finger] = new MotionEvent.PointerCoords();
			at[finger].x = fingers[finger][1];
			at[finger].y = view.getHeight() - fingers[finger][2];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			fingers.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Whether the update thread has handled every touch event sent to the game. */
	private static boolean touchesHandled()
	{
		for (TouchEvent event : (TouchEvent[]) Launch.field(Launch.gameView(s_Activity), "m_TouchEvents"))
			if (!event.isFree())
				return false;
		return true;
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
