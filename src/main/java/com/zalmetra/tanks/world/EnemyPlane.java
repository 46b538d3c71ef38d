package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.utils.PIDCntrl;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

public class EnemyPlane extends Enemy
{
	private static String UNIT_DESC[] = {
		"Death from above.  The gunship is armed with large machine guns with "
			+"armor piercing bullets.  While not a direct threat one-on-one, they "
			+"tend to needle you down while busy with other units.",
		"Be aware that the Hepion has deployed their new stealth bomber.  "
			+"This plane is very hard to see off radar and will launch a single "
			+"heavy shell at you if you allow it to get in range."
	};

	// Plane states
	public static final int STATE_RETREAT = 0;
	public static final int STATE_ATTACK = 1;
	public static final int STATE_STRAFE = 2;
	public static final int STATE_FIRING = 3;
	public static final int STATE_TOTAL = 4;
	
	// Plane types
	public static final int TYPE_GUNSHIP = 0;
	public static final int TYPE_BOMBER = 1;
	public static final int TYPE_AIR_TRANSPORT = 2;
	public static final int TYPE_TOTAL = 3;

	// Avoid range used by each state
	public static final float ATTACK_AVOID_RANGE = 60.0F;
	public static final float STRAFE_AVOID_RANGE = 30.0F;
	public static final float FIRING_AVOID_RANGE = 30.0F;
	public static final float RETREAT_AVOID_RANGE = 100.0F;
	private float m_fAvoidRange;

	// Control system
	public static final float MAX_TURN_RATE = 2.0f;
	public static final float RETREAT_MAX_TURN = 1.25f;
	public static final float RETREAT_MIN_TURN = 0.75f;
	public static final float ATTACK_MAX_TURN = 1.5f;
	public static final float ATTACK_MIN_TURN = 0.5f;
	public static final float STRAFE_MAX_TURN = 0.8f;
	public static final float STRAFE_MIN_TURN = 0.4f;
	public static final float FIRING_MAX_TURN = 0.6f;
	public static final float FIRING_MIN_TURN = 0.3f;
		
	// Positions
	public static final float RETREAT_ALTITUDE = 25.0f;
	public static final float STRAFE_ALTITUDE = 3.0f;
	public static final float ATTACK_ALTITUDE = 15.0f;
	
	// Distance bounds
	public static final float ATTACH_END_MAX_DIST = 170.0f;
	public static final float ATTACH_END_MIN_DIST = 110.0f;
	public static final float STRAFE_END_MAX_DIST = 100.0f;
	public static final float STRAFE_END_MIN_DIST = 70.0f;
	public static final float FIRING_END_MAX_DIST = 25.0f;
	public static final float FIRING_END_MIN_DIST = 15.0f;

	public static final int RETREAT_MIN_TICKS = Game.Seconds2Ticks(5.0F);
	public static final int RETREAT_MAX_TICKS = Game.Seconds2Ticks(10.0F);
	
	// Plane data
	public static String STATE_NAMES[] = { "Retreat", "Attack", "Strafe", "Firing" };
	private static String UNIT_NAMES[] = { "GUNSHIP", "BOMBER" };
	
	// Plane variables
	private float m_fTurnRate;
	private float m_fRoll;
	private float m_fPitch;
	private float m_fPosPullUp;
	private float m_fDesiredPitch;
	private float m_fDesiredSqrDist;
	private float m_fDesiredAltitudeDist;
	private float m_fLastTargetHeading;
	private PIDCntrl m_HeadingPID;
	private PIDCntrl m_PitchPID;
	
	// Scratch values reused to avoid allocations
	private static Vector3f vAxis = new Vector3f();
	private static Matrix4f mRot = new Matrix4f();
	
	public EnemyPlane()
	{
		m_HeadingPID = new PIDCntrl(2);
		m_PitchPID = new PIDCntrl(2);
		
		m_RTTI = RTTI_ENEMY_PLANE;
	}
	
	/**
	 * Matching ignores case and returns -1 for any unknown name; a null name throws.
	 */
	public static final int TypeFromName(String name)
	{
		return name.equalsIgnoreCase(UNIT_NAMES[TYPE_GUNSHIP]) ? (TYPE_GUNSHIP) :
			(name.equalsIgnoreCase(UNIT_NAMES[TYPE_BOMBER]) ? (TYPE_BOMBER) : 
			(name.equalsIgnoreCase("AIR_TRANSPORT") ? (TYPE_AIR_TRANSPORT) :
			(-1)));
	}	
	
	public void onSpawn(int vType)
	{
		// Base class
		super.onSpawn(vType);

		// Convert type to model
		Game vGame = Game.Instance;
		// A type outside the three cases leaves the model and stats unchanged.
		switch (vType)
		{
			case TYPE_GUNSHIP: 		m_Model = vGame.findModel("gunship-01"); 	m_MaxHealth = 20; m_fMaxSpeed = Game.PerSecond(25.0F); m_fMaxTurnRate = 1.0F; m_Points = 300; m_BulletType = Bullet.TYPE_MACHINEGUN; m_FireDelayTicks = Game.Seconds2Ticks(0.1F); break; 		
			case TYPE_BOMBER: 			m_Model = vGame.findModel("bomber-03");	m_MaxHealth = 20; m_fMaxSpeed = Game.PerSecond(22.0F); m_fMaxTurnRate = 1.0F; m_Points = 400; m_BulletType = Bullet.TYPE_SHELL_HEAVY; m_FireDelayTicks = Game.Seconds2Ticks(3.0F); break; 			
			case TYPE_AIR_TRANSPORT:	m_Model = vGame.findModel("airtransport"); m_MaxHealth = 2000; m_fMaxSpeed = Game.PerSecond(22.0F); m_fMaxTurnRate = 1.0F; m_Points = 0; m_BulletType = Bullet.TYPE_SHELL; m_FireDelayTicks = 0; break;
			default: break;
		}

		m_Geom = m_Model.geom;
		m_Health = m_MaxHealth;
		m_fSpeed = m_fMaxSpeed;
		m_fDesiredHeading = 0.0F;
		m_ExplodeSoundID = Game.EFFECT_EXPLODE_LARGE;
		setLODValues(80.0F, 160.0F, 320.0F, 400.0F);

		// Position
		m_fTurnRate = 0.0F;
		m_fRoll = 0.0F;
		m_fPitch = 0.0F;
		// The plane starts pulling up while its height is below its own Z extent plus 2.
		m_fPosPullUp = m_Geom.vExtents[2] + 2.0F;
		m_fDesiredPitch = 0.0F;
		
		// Setup the pid control
		m_HeadingPID.clear();
		m_PitchPID.clear();
		
		enableFlags(FLAG_DESPAWN_550M);

		// Go to retreat position first
		changeState(STATE_RETREAT);
		
		// Flight tune
		m_HeadingPID.tune(1.0F, 0.0F, 0.0F);
		m_PitchPID.tune(1.0F, 0.0F, 0.0F);
	}
	
	/**
	 * Sets the desired pitch from the height still to gain or lose over fRange; the clamp keeps
	 * the horizontal run from reaching zero.
	 */
	private void makeAltitude(float fAltitude, float fRange)
	{
		// Keep the range from getting too small for the pitch computation
		if (fRange < 1.0F)
			fRange = 1.0F;
			
		m_fDesiredPitch = MathUtils.VecToHeading(fAltitude - m_mLocal.get(14), fRange);
	}

	// Retreat perform
	private void onUpdateRetreat()
	{
		// Did we change state?
		if (m_StateTick == 0)
		{
			// Randomize turn values
			m_fMaxTurnRate = MathUtils.RandRange(RETREAT_MIN_TURN, RETREAT_MAX_TURN);
			// Retreat lasts a random 5 to 10 seconds of ticks.
			m_StateTimer = MathUtils.RandRange(RETREAT_MIN_TICKS, RETREAT_MAX_TICKS);
			m_fAvoidRange = RETREAT_AVOID_RANGE;
		}
		
		// Keep flying on the current heading
		m_fDesiredHeading = getHeading();

		// Check timer to attack again
		if (--m_StateTimer <= 0)
		{
			// Switch to attack mode again
			changeState(STATE_ATTACK);
		}
		else
		{
			// Height to retreat altitude
			makeAltitude(RETREAT_ALTITUDE, m_fSpeed * (float)m_StateTimer);
		}
	}

	// Attack perform
	private void onUpdateAttack()
	{
		// Get target local
		float mTarget[] = m_Target.getLocal().getArray();
		float mMe[] = m_mLocal.getArray();
		float fDiffX = mTarget[12] - mMe[12];
		float fDiffY = mTarget[13] - mMe[13];
		
		// Always try to point straight at the target
		m_fDesiredHeading = MathUtils.VecToHeading(fDiffX, fDiffY);

		// Did we change state?
		if (m_StateTick == 0)
		{
			// Save the starting heading
			m_fLastTargetHeading = m_fDesiredHeading;
			
			// Randomize turn values
			m_fMaxTurnRate = MathUtils.RandRange(ATTACK_MIN_TURN, ATTACK_MAX_TURN);
			// Squared distances are compared each tick to avoid a square root; 110 to 170 becomes
			// 12100 to 28900.
			m_fDesiredSqrDist = MathUtils.Square(MathUtils.RandRange(ATTACH_END_MIN_DIST, ATTACH_END_MAX_DIST));
			// The plain distance is kept so the altitude range can be measured from the point
			// where the state ends.
			m_fDesiredAltitudeDist = (float)Math.sqrt(m_fDesiredSqrDist);
			m_fAvoidRange = ATTACK_AVOID_RANGE;
		}
		
		// Check for change in target movement
		if (m_StateTick % 10 == 0)
		{
			// Target heading changed too much, retreat
			if (MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading) > 50.0F)
			{
				// Change to retreat mode
				changeState(STATE_RETREAT);
				return;
			}
			
			// Remember the heading for the next check
			m_fLastTargetHeading = m_fDesiredHeading;
		}
		
		// Move on to the next state once close enough to the target
		float fSqrDist = (fDiffX * fDiffX + fDiffY * fDiffY);
		if (fSqrDist < m_fDesiredSqrDist)
		{
			// Switch mode
			changeState(STATE_STRAFE);
		}
		else
		{
			// Compute how far off from the desired position we are
			float fRange = (float)Math.sqrt(fSqrDist) - m_fDesiredAltitudeDist;
			makeAltitude(ATTACK_ALTITUDE, fRange);
		}
	}
	
	// Strafe perform
	private void onUpdateStrafe()
	{
		// Always try to point straight at the target
		float mTarget[] = m_Target.getLocal().getArray();
		float mMe[] = m_mLocal.getArray();
		float fDiffX = mTarget[12] - mMe[12];
		float fDiffY = mTarget[13] - mMe[13];
		m_fDesiredHeading = MathUtils.VecToHeading(fDiffX, fDiffY);

		// Did we change state?
		if (m_StateTick == 0)
		{
			// Save the starting heading
			m_fLastTargetHeading = m_fDesiredHeading;

			// Randomize turn values
			m_fMaxTurnRate = MathUtils.RandRange(1.0F, 2.0F);
			m_fDesiredSqrDist = MathUtils.Square(MathUtils.RandRange(STRAFE_END_MIN_DIST, STRAFE_END_MAX_DIST));
			m_fDesiredAltitudeDist = (float)Math.sqrt(m_fDesiredSqrDist);
			m_fAvoidRange = STRAFE_AVOID_RANGE;
		}
		
		// Check for change in target movement
		if (m_StateTick % 10 == 0)
		{
			// Target heading changed too much, retreat
			if (MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading) > 50.0F)
			{
				// Change to retreat mode
				changeState(STATE_RETREAT);
				return;
			}
			
			// Remember the heading for the next check
			m_fLastTargetHeading = m_fDesiredHeading;
		}
		
		// Move on to the next state once close enough to the target
		float fSqrDist = (fDiffX * fDiffX + fDiffY * fDiffY);
		if (fSqrDist < m_fDesiredSqrDist)
		{
			// Switch mode
			changeState(STATE_FIRING);
		}
		else
		{
			// Compute how far off from the desired position we are
			float fRange = (float)Math.sqrt(fSqrDist) - m_fDesiredAltitudeDist;
			makeAltitude(STRAFE_ALTITUDE, fRange);
		}
	}

	// Firing perform
	private void onUpdateFiring(int vTick)
	{
		// Offset target/self matrix into array
		float mTarget[] = m_Target.getLocal().getArray();
		float mMe[] = m_mLocal.getArray();
		float fDiffX = mTarget[12] - mMe[12];
		float fDiffY = mTarget[13] - mMe[13];
		
		// Always try to point straight at the target
		m_fDesiredHeading = MathUtils.VecToHeading(fDiffX, fDiffY);

		// Did we change state?
		if (m_StateTick == 0)
		{
			// Save the starting heading
			m_fLastTargetHeading = m_fDesiredHeading;

			// Randomize turn values
			m_fMaxTurnRate = MathUtils.RandRange(1.0F, 2.0F);
			m_fDesiredSqrDist = MathUtils.Square(MathUtils.RandRange(FIRING_END_MIN_DIST, FIRING_END_MAX_DIST));
			m_fAvoidRange = FIRING_AVOID_RANGE;
		}
		
		// Check for change in target movement
		if (m_StateTick % 10 == 0)
		{
			// Target heading changed too much, retreat
			if (MathUtils.HeadingDiff(m_fLastTargetHeading, m_fDesiredHeading) > 50.0F)
			{
				// Change to retreat mode
				changeState(STATE_RETREAT);
				return;
			}
						
			// Remember the heading for the next check
			m_fLastTargetHeading = m_fDesiredHeading;
		}
		
		// Check distance to target and stop firing if we are too close
		float fSqrDist = (fDiffX * fDiffX + fDiffY * fDiffY);
		if (fSqrDist < m_fDesiredSqrDist)
		{
			// Switch mode
			changeState(STATE_RETREAT);
		}
		else
		{
			// We in range?
			if (vTick - m_LastFireTick > m_FireDelayTicks &&
				fSqrDist < Bullet.GetMaxSqrRange(m_BulletType))
			{
				// Is the target roughly right in front of us?
				float fHeading = getHeading();
				if (MathUtils.HeadingDiff(fHeading, m_fDesiredHeading) < 10.0F &&
					MathUtils.HeadingDiff(m_fPitch, m_fDesiredPitch) < 0.75F)
				{
					// May act on shoot at delay
					if (shootAt(m_Target))
					{
						// Remember when we fired
						m_LastFireTick = vTick;
					}
					
					// Bombs only shoot once
					if (m_Type == TYPE_BOMBER)
					{
						// Retreat after this
						changeState(STATE_RETREAT);
					}
				}
			}
			
			// Pitch toward the target's height
			m_fDesiredPitch = MathUtils.VecToHeading(mTarget[14] - mMe[14],
				(float)Math.sqrt(fSqrDist));
		}
	}

	protected String stateName(int vState)
	{
		// vState must be between 0 and STATE_TOTAL - 1.
		return STATE_NAMES[vState];
	}
	
	public void onSaveGame(MemFileWriter vFile) throws IOException
	{
		// Fields must be written in the same order onLoadGame reads them, after the base class
		// data and before the two PID states.
		super.onSaveGame(vFile);
		vFile.writeFloat(m_fTurnRate);
		vFile.writeFloat(m_fRoll);
		vFile.writeFloat(m_fPitch);
		vFile.writeFloat(m_fPosPullUp);
		vFile.writeFloat(m_fDesiredPitch);
		vFile.writeFloat(m_fDesiredSqrDist);
		vFile.writeFloat(m_fDesiredAltitudeDist);
		vFile.writeFloat(m_fLastTargetHeading);
		vFile.writeFloat(m_fAvoidRange);
		
		m_HeadingPID.onSaveGame(vFile);
		m_PitchPID.onSaveGame(vFile);
	}	
	
	public void onLoadGame(MemFileReader vFile) throws IOException
	{
		// The read order must match onSaveGame exactly.
		super.onLoadGame(vFile);
		m_fTurnRate = vFile.readFloat();
		m_fRoll = vFile.readFloat();
		m_fPitch = vFile.readFloat();
		m_fPosPullUp = vFile.readFloat();
		m_fDesiredPitch = vFile.readFloat();
		m_fDesiredSqrDist = vFile.readFloat();
		m_fDesiredAltitudeDist = vFile.readFloat();
		m_fLastTargetHeading = vFile.readFloat();
		m_fAvoidRange = vFile.readFloat();
		
		m_HeadingPID.onLoadGame(vFile);
		m_PitchPID.onLoadGame(vFile);
	}
	
	/**
	 * Returns false when no bullet could be spawned, so the caller does not record a fire tick.
	 */
	public boolean shootAt(Entity vTarget)
	{
		Bullet vBullet = (Bullet)World.Instance.getEnemyBullets().spawn(m_BulletType);
		if (vBullet != null)
		{
			float mSelf[] = m_mLocal.getArray();
			vBullet.setOwner(this, RTTI_PLAYER_FLAG);
			vBullet.setLocal(m_mLocal);
			float mBullet[] = vBullet.getLocal().getArray();
			
			// Scatter the bullets around the plane's position
			switch(m_Type)
			{
					case TYPE_GUNSHIP:
					{
							float fOffRight = MathUtils.RandRange(-0.5F, 0.5F);
							float fOffUp = MathUtils.RandRange(-0.5F, 0.5F);
							// Gunship rounds start up to 0.5 units off the plane's position along
							// the matrix's first and third axes.
							mBullet[12] = mSelf[12] + mSelf[0] * fOffRight + mSelf[8] * fOffUp;
							mBullet[13] = mSelf[13] + mSelf[1] * fOffRight + mSelf[9] * fOffUp;
							mBullet[14] = mSelf[14] + mSelf[2] * fOffRight + mSelf[10] * fOffUp;
						}
						break;
					case TYPE_BOMBER:
					{
						// Always aim bomb right down
						MathUtils.MatrixLookZeroZ(mBullet);
						// The bomb starts at the target's height.
						mBullet[14] = m_Target.getLocal().get(14);
					}
					break;
			}
			vBullet.onMoved();
			vBullet.playSoundEffect(vBullet.getFireSound(), 100.0F);
			return true;
		}
		return false;
	}
	
	public boolean onUpdate(int vTick)
	{
		// Proceed with the main
		if (super.onUpdate(vTick))
		{
			// Increment state tick
			++m_StateTick;

			// Update state
			switch (m_State)
			{
				// Perform state update
				case STATE_RETREAT: onUpdateRetreat(); break;
				case STATE_ATTACK: onUpdateAttack(); break;
				case STATE_STRAFE: onUpdateStrafe(); break;
				case STATE_FIRING: onUpdateFiring(vTick); break;
			}
			
			// Compute avoid
			float mLocal[] = m_mLocal.getArray();
			World vWorld = World.Instance;
			boolean bAvoid = vWorld.getWorldGrid().avoidWorld(mLocal, vAvoid, m_fAvoidRange);

			// Compute entity avoidance for all entities within the avoid range
			Entity vEntList[] = World.CollideList;
			// The query radius adds the plane's own radius so entities whose centres lie just
			// beyond the avoid range are still found.
			int vNumEnts = vWorld.gatherEntities(mLocal[12], mLocal[13], m_Geom.fRadius + m_fAvoidRange, vEntList);
			for (int i = 0; i < vNumEnts; ++i)
			{
				Entity vEntity = vEntList[i];
				if (vEntity == this)
					continue;

				// Get the distance to the entity
				float mEnt[] = vEntity.getLocal().getArray();
				
				// Avoidance is only computed on the ground plane
				float fDiffX = mLocal[12] - mEnt[12];
				float fDiffY = mLocal[13] - mEnt[13];
				float fDist = (float)Math.sqrt(fDiffX * fDiffX + fDiffY * fDiffY);
				float fAvoid = fDist - vEntity.getGeom().fRadius2d;

				// Apply avoidance, stronger the closer the entity is
				if (fAvoid < m_fAvoidRange)
				{
					// The push is full strength when the entity's edge is inside our position
					// (fAvoid <= 0) and fades linearly to zero at m_fAvoidRange; with a range of
					// 30 and an edge 15 away it is 0.5.
					float fMul = 1.0F;
					if (fAvoid > 0.0F)
						fMul -= fAvoid / m_fAvoidRange;
						
					vAvoid[0] += (fDiffX / fDist) * fMul;
					vAvoid[1] += (fDiffY / fDist) * fMul;
					bAvoid = true;
				}
			}
			
			// Check for avoidance direction
			if (bAvoid)
			{
				// Blend the avoidance with the desired direction
				float fHeading = MathUtils.ToRadians(m_fDesiredHeading);
				float fNewX = vAvoid[0] + (float)Math.sin(fHeading);
				float fNewY = vAvoid[1] + (float)Math.cos(fHeading);
				float fLength = fNewX * fNewX + fNewY * fNewY;

				// Set the final heading
				m_fDesiredHeading = MathUtils.VecToHeading(fNewX / fLength, fNewY / fLength);
			}
			
			// Save the original position
			float fX = mLocal[12];
			float fY = mLocal[13];
			float fZ = mLocal[14];
			
			// Compute turn rate, setting the turn rates to mul by 2 if the avoidance is
			// in affect.  Also apply physical turn limits.
			float fHeading = getHeading();
			// Avoidance doubles the heading turn limit so the plane can swerve harder than its
			// current state allows.
			float fMaxTurnRate = bAvoid ? (m_fMaxTurnRate * 2.0F) : m_fMaxTurnRate;
			m_fTurnRate = MathUtils.Clamp(
				m_HeadingPID.update(MathUtils.ShortestDirToHeading(fHeading, m_fDesiredHeading)),
				-fMaxTurnRate, fMaxTurnRate);
			fHeading += m_fTurnRate;

			// Tilt the plane based on the turn rate
			m_fRoll = m_fRoll * 0.9F + m_fTurnRate * 0.1F;
			
			// We always recover to z up when we are too close to the ground at an angle,
			// otherwise we just level out nice towards the destination!
			if (m_fPitch > 270.0F && m_fPitch < 340.0F &&
				fZ < m_fPosPullUp)
			{
				// If we are actually facing the ground, roll back
				// quickly to avoid going into the ground
				m_fDesiredPitch = 0.0F;
				
				// Override pitch to level out, at an acceleration of 4 degres per
				// tick (that's a pretty hard turn!)
				m_PitchPID.update(MathUtils.ShortestDirToHeading(m_fPitch, m_fDesiredPitch));
				m_fPitch = MathUtils.NormalizeHeading(m_fPitch + 4.0F);
			}
			else
			{
				// Get the dir to the desired pitch
				float fPitchDir = m_PitchPID.update(MathUtils.ShortestDirToHeading(m_fPitch, m_fDesiredPitch));
				// Pitch changes are clamped to m_fMaxTurnRate, which, unlike the heading limit, is
				// not doubled during avoidance.
				fPitchDir = MathUtils.Clamp(fPitchDir, -m_fMaxTurnRate, m_fMaxTurnRate);
	
				// Bring up/down the pitch
				m_fPitch = MathUtils.NormalizeHeading(m_fPitch + fPitchDir);
			}
			
			// Make the new matrix from heading, pitch, and roll in that order.
			Matrix4f.createRotationZ(MathUtils.ToRadians(-fHeading), m_mLocal);
			vAxis.set(mLocal[0], mLocal[1], mLocal[2]);
			Matrix4f.createRotation(vAxis, MathUtils.ToRadians(m_fPitch), mRot);
			Matrix4f.multiply(mRot, m_mLocal, m_mLocal);
			vAxis.set(mLocal[4], mLocal[5], mLocal[6]);
			// m_fRoll settles toward the turn rate, so a steady turn rate of 1.0 gives a bank of
			// 1.0 * 90 / 2 = 45 degrees.
			Matrix4f.createRotation(vAxis, MathUtils.ToRadians(m_fRoll * 90.0F / 2.0F), mRot);
			Matrix4f.multiply(mRot, m_mLocal, m_mLocal);
			
			// Move the position
			mLocal[12] = (mLocal[4] * m_fSpeed) + fX;
			mLocal[13] = (mLocal[5] * m_fSpeed) + fY;
			mLocal[14] = (mLocal[6] * m_fSpeed) + fZ;
			
			// It moved
			onMoved();
			
			// Correct any collisions
			vWorld.resolveCollisions(this);
			
			// Keep the plane from getting too close to ground
			if (mLocal[14] < 2.2F)
			{
				mLocal[14] = 2.2F;
				onMoved(FLAG_DIRTY_INVLOCAL);
			}
			
			return true;
		}
		return false;
	}
	
	public void onRender(RenderJob vJob)
	{
		// Only draw while a model LOD applies
		if (m_LOD < 4)
		{
			float mLocal[] = m_mLocal.getArray();
			if (vJob.m_Camera.isSphereInFrustum(mLocal, m_Geom.fRadius2d))
				vJob.pushModel(m_Model, m_Model.lods[m_LOD], mLocal);
		}
	}

	/**
	 * UNIT_NAMES and UNIT_DESC hold entries only for TYPE_GUNSHIP and TYPE_BOMBER.
	 */
	public String getUnitName() { return UNIT_NAMES[m_Type]; }
	public String getUnitDescription() { return UNIT_DESC[m_Type]; }	
}
