/*
 * Defines ground-vehicle enemies: stats are chosen by spawn type, and each tick a small state
 * machine drives the tank. onSpawn fills in the per-type stats and parks the tank in Dumb, and
 * setTarget switches it to Chase. onUpdate refreshes the squared distance to the target and runs
 * the current state handler, which sets a desired heading and speed. It then ramps the speed,
 * steers around world obstacles, moves along the forward axis and resolves collisions. Chase,
 * ShootAt and Circle hand control to each other based on attack range, timers, collisions and
 * bullet hits, while onDamage arms a shield flash that onRender fades out.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.Model;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

public class EnemyTank extends Enemy {

	/**
	 * Counted down by one on each onRender call that draws the tank, so the shield flash lasts 45
	 * draws and its alpha fades from 0.5 to 0.
	 */
	public static final float SHIELD_EFFECT_DURATION = 1.5f * 30.f;

	/**
	 * getUnitName and getUnitDescription index their tables with m_Type, so these values double as
	 * table indices.
	 */
	public static final int TYPE_VIPER = 0;
	public static final int TYPE_THUD = 1;
	public static final int TYPE_TURTLE = 2;
	public static final int TYPE_BETA = 3;
	public static final int TYPE_PLAYER = 4;
	public static final int TYPE_TOTAL = 5;

	/**
	 * Order must match STATE_NAMES, which stateName indexes directly.
	 */
	public static final int STATE_DUMB = 0;
	public static final int STATE_CHASE = 1;
	public static final int STATE_SHOOTAT = 2;
	public static final int STATE_CIRCLE = 3;
	public static final int STATE_PARKED = 4;
	public static final int STATE_TOTAL = 5;

	public static String[] STATE_NAMES = { "Dumb", "Chase", "ShootAt", "Circle", "Parked" };

	private static String[] UNIT_NAMES = { "VIPER", "THUD", "TURTLE", "BETA" };
	private static String[] UNIT_DESC = {
			"Speed and maneuverability are the main weapons of the Viper.  Being a light tank, the unit is not able to sustain a direct hit.  Still, do not turn your back on these guys as they will run you down.",
			"The Thud is the Hepion's  main tank.  It is not recommended to get into a head-to-head fight with these guys as they can take both take it and dish it out.",
			"Reports have confirmed that this monster can take a direct missile hit and still fight!  The extra armor this beast has comes at a cost to its maneuverability.  Intel also suspects that this unit has been retrofitted with a main gun that shoots artillery shells.",
			"Currently we are unable to determine much about the new Hepion tank but you can be sure it will have next generation weapons similar to ours." };

	/**
	 * Track texture offset added per unit of speed on each drawn frame.
	 */
	public static final float TRACK_TEXCOORD_SPEED = 0.05f;

	public EnemyTank() {
		super();
		m_RTTI = RTTI_ENEMY_TANK;
	}

	@Override
	public void onSpawn(int type) {
		super.onSpawn(type);

		Game game = Game.Instance;
		switch (type) {
		case TYPE_VIPER:
			m_Model = game.findModel("tank-02");
			m_ShieldModel = null;
			m_MaxHealth = 20;
			m_fMaxSpeed = Game.PerSecond(18);
			m_fMaxAccel = Game.PerSecond(0.8f);
			m_fMaxTurnRate = 2.0f;
			m_Points = 100;
			m_BulletType = Bullet.TYPE_SHELL_LIGHT;
			m_vBulletOffset[0] = 0;
			m_vBulletOffset[1] = 3.f;
			m_vBulletOffset[2] = -0.5f;
			m_FireDelayTicks = Game.Seconds2Ticks(2.5f);
			break;

		case TYPE_THUD:
			m_Model = game.findModel("tank-07");
			m_ShieldModel = null;
			m_MaxHealth = 60;
			m_fMaxSpeed = Game.PerSecond(12);
			m_fMaxAccel = Game.PerSecond(0.6f);
			m_fMaxTurnRate = 1.75f;
			m_Points = 300;
			m_BulletType = Bullet.TYPE_SHELL;
			m_vBulletOffset[0] = 0;
			m_vBulletOffset[1] = 4.f;
			m_vBulletOffset[2] = -0.5f;
			m_FireDelayTicks = Game.Seconds2Ticks(3.5f);
			break;

		case TYPE_TURTLE:
			m_Model = game.findModel("tank-10");
			m_ShieldModel = null;
			m_MaxHealth = 80;
			m_fMaxSpeed = Game.PerSecond(10);
			m_fMaxAccel = Game.PerSecond(0.3f);
			m_fMaxTurnRate = 1.f;
			m_Points = 500;
			m_BulletType = Bullet.TYPE_SHELL_HEAVY;
			m_vBulletOffset[0] = 0;
			m_vBulletOffset[1] = 5.f;
			m_vBulletOffset[2] = 1.4f;
			m_FireDelayTicks = Game.Seconds2Ticks(4.5f);
			break;

		case TYPE_BETA:
			m_Model = game.findModel("tank-09");
			m_ShieldModel = game.findModel("shield-01");
			m_MaxHealth = 100;
			m_fMaxSpeed = Game.PerSecond(12);
			m_fMaxAccel = Game.PerSecond(0.6f);
			m_fMaxTurnRate = 2.0f;
			m_Points = 1500;
			m_BulletType = Bullet.TYPE_SHELL;
			m_vBulletOffset[0] = 0;
			m_vBulletOffset[1] = 3.f;
			m_vBulletOffset[2] = -0.6f;
			m_FireDelayTicks = Game.Seconds2Ticks(2.5f);
			m_MaxShields = 150;
			m_Shields = 150;
			m_Flags |= FLAG_MISSILE_CANT_TRACK;
			break;

		case TYPE_PLAYER:
			m_Model = game.findModel("tank-05");
			m_MaxHealth = 1000;
			m_fMaxSpeed = Game.PerSecond(10);
			m_fMaxAccel = Game.PerSecond(0.5f);
			m_fMaxTurnRate = 2.0f;
			m_Points = 500;
			m_BulletType = Bullet.TYPE_SHELL;
			// (tick - m_LastFireTick) can never exceed Integer.MAX_VALUE, so the state handlers
			// never fire for this type.
			m_FireDelayTicks = Integer.MAX_VALUE;
			m_MaxShields = 150;
			m_Shields = 150;
			break;
		}

		// Uses whichever model the switch picked, so m_Model must be non-null here.
		m_Geom = m_Model.geom;
		m_Health = m_MaxHealth;
		m_fSpeed = 0.f;
		m_fTrackCoords = 0.f;
		m_fShieldDuration = 0.f;

		m_ExplodeSoundID = Game.EFFECT_EXPLODE_LARGE;

		// Scaling the squared range by 0.9 puts the attack distance at about 95% of the bullet's
		// reach, because sqrt(0.9) is about 0.95.
		m_fAttackSqrRange = Bullet.GetMaxSqrRange(m_BulletType) * 0.9f;
		m_fLastChaseSqrDist = Float.MAX_VALUE;

		setLODValues(40, 70, 120, 250);
		enableFlags(FLAG_ALWAYS_ON_GROUND | FLAG_DESPAWN_550M);

		// Dumb makes onUpdate return early, so the tank stays idle until setTarget moves it to
		// Chase.
		changeState(STATE_DUMB);
	}

	/**
	 * Drives flat out toward the target, firing opportunistically, and hands off to ShootAt once
	 * in attack range.
	 */
	private void onUpdateChase(int tick) {
		m_fDesiredHeading = headingToTarget();
		float headingDiff = MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading);
		// A target more than 90 degrees off means stop and turn in place before driving.
		if (headingDiff > 90.f) {
			m_fDesiredSpeed = 0;
		} else {
			m_fDesiredSpeed = m_fMaxSpeed;
			// m_LastFireTick advances only when shootAt reports success, so a failed shot is
			// retried on the next tick.
			if ((tick - m_LastFireTick) > m_FireDelayTicks && (m_fSqrDistTarget < Bullet.GetMaxSqrRange(m_BulletType)) && headingDiff < 15.f
					&& shootAt(m_Target)) {
				m_LastFireTick = tick;
			}
		}

		if (m_fSqrDistTarget <= m_fAttackSqrRange) {
			// Elements 4–6 are the forward axis, the same one used for movement. A target moving
			// faster than PerSecond(5) with a forward dot product above 0.5 is driving roughly the
			// same way, so the tank keeps chasing instead of stopping.
			if ((m_Target.getSpeed() > Game.PerSecond(5)) && (MathUtils.Dot3f(m_mLocal.getArray(), 4, m_Target.getLocal().getArray(), 4) > 0.5f))
				return;
			changeState(STATE_SHOOTAT);
		}

		// At LOD above 2, check every CHASE_TIMOUT_DURATION state ticks. If the distance has not
		// shrunk since the last check, FLAG_ALIVE is cleared. changeState resets the last distance to
		// MAX, so the first check never clears it.
		if (m_LOD > 2 && (m_StateTick % CHASE_TIMOUT_DURATION) == 0) {
			if (m_fSqrDistTarget >= m_fLastChaseSqrDist)
				clearFlags(FLAG_ALIVE);
			m_fLastChaseSqrDist = m_fSqrDistTarget;
		}
	}

	/**
	 * Interval, in state ticks, between chase progress checks.
	 */
	public static final int CHASE_TIMOUT_DURATION = Game.Seconds2Ticks(10);

	private void onUpdateShootAt(int tick) {
		if (m_StateTick == 0) {
			// setup state
			m_StateTimer = Game.RandSecondsInTicks(1, 5);
			m_fDesiredSpeed = 0;

			if (m_Type == TYPE_TURTLE) {
				// Shifting left by one doubles the Turtle's random hold time.
				m_StateTimer <<= 1;
			}
		} else if (m_StateTick >= m_StateTimer) {
			changeState(STATE_CIRCLE);
		} else {
			if (m_fSqrDistTarget >= m_fAttackSqrRange)
				changeState(STATE_CHASE);

			m_fDesiredHeading = headingToTarget();

			if ((tick - m_LastFireTick) > m_FireDelayTicks && (m_fSqrDistTarget < Bullet.GetMaxSqrRange(m_BulletType))) {

				// A target at or below speed 0.5 needs aim within 1 degree, and a faster one
				// within 10 degrees.
				float maxdiff = 1.f;
				if (m_Target.getSpeed() > 0.5f)
					maxdiff = 10.f;

				float headingDiff = MathUtils.HeadingDiff(getHeading(), m_fDesiredHeading);
				if (headingDiff < maxdiff && shootAt(m_Target)) {
					m_LastFireTick = tick;
				}
			}
		}
	}

	/**
	 * Offset added to the heading toward the target while circling; it is chosen once when the
	 * state is set up and is saved with the game.
	 */
	private float m_fCircleMod;

	private void onUpdateCircle() {
		final float heading = getHeading();
		m_fDesiredHeading = headingToTarget();

		if (m_StateTick == 0) {
			// setup state
			m_StateTimer = Game.RandSecondsInTicks(3, 5);
			// Stays fixed for the whole Circle state, so the tank keeps turning the same way
			// around the target.
			m_fCircleMod = MathUtils.NormalizeHeading(MathUtils.DirToHeading(heading, m_fDesiredHeading) * 90.f);
		} else if (m_StateTick >= m_StateTimer) {
			changeState(STATE_SHOOTAT);
		} else {
			m_fDesiredHeading = MathUtils.NormalizeHeading(m_fDesiredHeading + m_fCircleMod);
			m_fDesiredSpeed = m_fMaxSpeed;

			// The test is strict here and >= in ShootAt, so at exactly the attack range Circle
			// continues but ShootAt would return to Chase.
			if (m_fSqrDistTarget > m_fAttackSqrRange)
				changeState(STATE_CHASE);
		}
	}

	private void onUpdateParked() {

	}

	@Override
	protected String stateName(int state) {
		return STATE_NAMES[state];
	}

	@Override
	public void changeState(int newState) {
		super.changeState(newState);
		// Each state change restarts the chase timeout comparison from MAX, so progress is
		// measured only within one state.
		m_fLastChaseSqrDist = Float.MAX_VALUE;
	}

	@Override
	public void setTarget(Entity enemy) {
		super.setTarget(enemy);
		// Any new target restarts the chase, whatever the current state.
		changeState(STATE_CHASE);
	}

	/**
	 * Field order must match onLoadGame exactly; the shield model is stored by name behind a
	 * presence flag.
	 */
	@Override
	public void onSaveGame(MemFileWriter memFile) throws IOException {
		super.onSaveGame(memFile);

		memFile.writeFloat(m_fShieldDuration);
		if ( m_ShieldModel != null ) {
			memFile.writeBoolean(true);
			memFile.writeString(m_ShieldModel.name);
		} else {
			memFile.writeBoolean(false);
		}
		
		memFile.writeFloat(m_fSqrDistTarget);
		memFile.writeFloat(m_fAttackSqrRange);
		memFile.writeFloat(m_fCircleMod);
	}

	@Override
	public void onLoadGame(MemFileReader memFile) throws IOException {
		super.onLoadGame(memFile);

		m_fShieldDuration = memFile.readFloat();
		if ( memFile.readBoolean() ) {
			// The name is resolved back to a model through findModel.
			m_ShieldModel = Game.Instance.findModel(memFile.readString());
		} else {
			m_ShieldModel = null;
		}
		
		m_fSqrDistTarget = memFile.readFloat();
		m_fAttackSqrRange = memFile.readFloat();
		m_fCircleMod = memFile.readFloat();
	}

	@Override
	public boolean onUpdate(int tick) {
		if (!super.onUpdate(tick))
			return false;

		// In Dumb, m_StateTick does not advance and the distance is not refreshed.
		if ((m_State == STATE_DUMB))
			return true;

		++m_StateTick;

		final float[] m = m_mLocal.getArray();

		// update distance to target
		if (m_StateTick % 10 == 0) {
			// The distance uses only x and y from the translation elements 12–13. Between
			// refreshes, the handlers see a value up to 9 state ticks old.
			final float[] t = m_Target.getLocal().getArray();
			final float dx = t[12] - m[12];
			final float dy = t[13] - m[13];
			m_fSqrDistTarget = dx * dx + dy * dy;
		}

		switch (m_State) {
		case STATE_CHASE: // chase entity
			onUpdateChase(tick);
			break;

		case STATE_SHOOTAT: // shoot at position
			onUpdateShootAt(tick);
			break;

		case STATE_CIRCLE: // rotate around entity
			onUpdateCircle();
			break;

		case STATE_PARKED:
			onUpdateParked();
			break;
		}

		// acceleration / deccceleration
		float velocity = m_fSpeed;
		// Speeds up by m_fMaxAccel per tick and brakes twice as fast, with clamping so the speed
		// never overshoots. For example, with speed 1.0, desired 0 and accel 0.3, the speed goes
		// 1.0 → 0.4 → 0.
		if (m_fDesiredSpeed > velocity) {
			velocity += m_fMaxAccel;
			if (velocity > m_fDesiredSpeed)
				velocity = m_fDesiredSpeed;
		} else if (m_fDesiredSpeed < velocity) {
			velocity -= 2 * m_fMaxAccel;
			if (velocity < m_fDesiredSpeed)
				velocity = m_fDesiredSpeed;
		}

		// A dead band of ±0.001 treats tiny speeds as stopped, which skips avoidance, movement and
		// collision work.
		final boolean moving = ((velocity < -0.001f) || (velocity > +0.001f));

		// store the new speed
		m_fSpeed = velocity;

		// look for objects to avoid
		if (moving && World.Instance.getWorldGrid().avoidWorld(m, vAvoid, 25.f)) {
			// The avoidance vector is added to the forward x and y, then normalized into a heading
			// that overrides the state handler's choice for this tick.
			final float x = m[4] + vAvoid[0];
			final float y = m[5] + vAvoid[1];
			final float len = (float) Math.sqrt(x * x + y * y);
			m_fDesiredHeading = MathUtils.VecToHeading(x / len, y / len);
		}

		// update orientation
		turnToDesiredHeading();

		if (moving) {
			// update position
			m[12] += m[4] * m_fSpeed;
			// Moves along the forward axis scaled by speed, notifies onMoved, then lets the world
			// push the tank out of overlaps.
			m[13] += m[5] * m_fSpeed;
			m[14] += m[6] * m_fSpeed;
			onMoved();

			// check collisions
			World.Instance.resolveCollisions(this);
		}

		return true;

	}

	@Override
	public void onRender(RenderJob rJob) {
		// LOD 4 and above are not drawn, and neither is a tank outside the camera frustum.
		if (m_LOD < 4) {
			final float[] worldMatrix = m_mLocal.getArray();
			if (rJob.m_Camera.isSphereInFrustum(worldMatrix, m_Geom.fRadius2d)) {
				// track coords
				m_fTrackCoords += m_fSpeed * TRACK_TEXCOORD_SPEED;
				// Only negative values are wrapped, by adding 1, which keeps reverse scrolling in
				// range.
				if (m_fTrackCoords < 0.f)
					m_fTrackCoords += 1.f;

				// the tank
				rJob.pushTank(m_Model, m_LOD, (m_Flags & FLAG_RENDER_SHADOW) != 0 && (m_LOD < 2), m_fTrackCoords, worldMatrix);

				// shield effect
				if ((m_fShieldDuration -= 1.f) > 0 && m_ShieldModel != null) {
					// The scratch matrix and color are static and shared by all tanks. The shield
					// is drawn at a fixed z of -0.5 with alpha = remaining / 45 * 0.5; for
					// example, 22.5 remaining gives 0.25.
					System.arraycopy(worldMatrix, 0, mShields, 0, 16);
					mShields[14] = -0.5f;
					vColor[3] = (m_fShieldDuration / SHIELD_EFFECT_DURATION) * 0.5f;
					rJob.pushAlphaModel(m_ShieldModel, m_ShieldModel.lods[0], mShields, vColor);
				}
			}
		}
	}

	/**
	 * Running into the target breaks off into Circle.
	 */
	@Override
	public void onCollision(Entity entity) {
		if (entity.equals(m_Target)) {
			changeState(STATE_CIRCLE);
		}
	}

	@Override
	public void onDamage(int damage) {
		// Set before the superclass applies damage, so the hit that empties the shields still
		// flashes.
		if (damage > 0 && m_Shields > 0)
			m_fShieldDuration = SHIELD_EFFECT_DURATION;
		super.onDamage(damage);
	}

	@Override
	public void onMyBulletHit(Entity entity) {
		// A shot that hits anything other than the target sends the tank into Circle to
		// reposition.
		if (!entity.equals(m_Target)) {
			changeState(STATE_CIRCLE);
		}
	}

	@Override
	public String getUnitName() {
		return UNIT_NAMES[m_Type];
	}

	@Override
	public String getUnitDescription() {
		return UNIT_DESC[m_Type];
	}

	/**
	 * Matches names case-insensitively, accepts PLAYER, and returns -1 for unknown names.
	 */
	public static int TypeFromName(final String name) {
		if (name.equalsIgnoreCase("VIPER"))
			return TYPE_VIPER;
		else if (name.equalsIgnoreCase("THUD"))
			return TYPE_THUD;
		else if (name.equalsIgnoreCase("TURTLE"))
			return TYPE_TURTLE;
		else if (name.equalsIgnoreCase("BETA"))
			return TYPE_BETA;
		else if (name.equalsIgnoreCase("PLAYER"))
			return TYPE_PLAYER;
		else
			return -1;
	}

	/**
	 * Squared 2D distance to the target, refreshed every 10 state ticks and saved with the game.
	 */
	private float m_fSqrDistTarget;
	private float m_fAttackSqrRange;
	private float m_fTrackCoords;
	private float m_fShieldDuration;
	private float m_fLastChaseSqrDist;

	private Model m_ShieldModel;

	/**
	 * Only the alpha component is rewritten per draw; the blue tint stays constant.
	 */
	private static float[] vColor = { 0.2f, 0.2f, 1f, 0.25f };
	private static float[] mShields = new float[16];
}
