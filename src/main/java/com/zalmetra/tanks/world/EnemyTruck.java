/*
 * A path-following enemy vehicle. onSpawn sets the stats for its single type and leaves it idle,
 * while followPath walks numbered world flags named by the path name plus an index. onUpdate runs
 * the current state handler, then ramps the speed and moves the truck along a local axis. Each
 * flag arrival is reported to the game mode before the truck advances to the next flag, and a
 * missing flag sends the truck back to idle. Save and load keep the path name and index so the
 * current flag can be found again, and rendering scrolls the track texture by speed.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

public class EnemyTruck extends Enemy {

	// type
	public static final int TYPE_SUPPLY 	= 0;
	public static final int TYPE_TOTAL 		= TYPE_SUPPLY+1;

	// states
	public static final int STATE_IDLE 			= 0;
	public static final int STATE_FOLLOW_PATH 	= STATE_IDLE+1;
	public static final int STATE_TOTAL 		= STATE_FOLLOW_PATH+1;
	/**
	 * Indexed by the state constants, so the order must match STATE_IDLE and STATE_FOLLOW_PATH.
	 */
	public static String[] StateNames = {"Idle","FollowPath"};
	
	public static final float TRACK_TEXCOORD_SPEED 	= 0.03f;
	/**
	 * Squared arrival radius of 4 units, compared with the squared distance so no square root is
	 * needed.
	 */
	public static final float FLAG_ARRIVE_SQR_DIST	= (4 * 4.0f);
	
	// attributes
	private String m_PathName;
	/**
	 * Starts at -1 because nextFlag increments before the lookup, so the first flag found is index
	 * 0.
	 */
	private int m_PathIndex;
	private WorldFlag m_DestFlag;
	
	// artefacts
	private float m_fTrackCoords;

	//------------------------------------------------------------------
	//------------------------------------------------------------------
	
	public EnemyTruck()
	{
		m_RTTI = RTTI_ENEMY_TRUCK;
	}
	
	//------------------------------------------------------------------
	//------------------------------------------------------------------

	protected String stateName(int iState)
	{
		return StateNames[iState];
	}
	
	//------------------------------------------------------------------
	//------------------------------------------------------------------
	
	public void onSpawn(int iType)
	{
		super.onSpawn(iType);
		
		Game g = Game.Instance;
		switch (iType) {
		case TYPE_SUPPLY:
			m_Model = g.findModel("apc-03");
			m_Weight 		= 10;
			m_MaxHealth 	= 100;
			m_fMaxSpeed = Game.PerSecond(10.0f);	// 10 units/sec
			m_fMaxAccel	= Game.PerSecond(0.4f);
			m_fMaxTurnRate = 1.0f;
			m_Points = 500;
			enableFlags(FLAG_HEAVY_TRUCK);
			break;
		}
		m_PathName = null;
		m_PathIndex = -1;
		m_DestFlag = null;
		m_Geom = m_Model.geom;
		m_GridCollideMask &= ~WorldGrid.MASK_COLLIDE_TUNNEL;
		m_Health = m_MaxHealth;
		m_fSpeed = 0;
		m_fTrackCoords = 0;
		m_ExplodeSoundID = Game.EFFECT_EXPLODE_LARGE;
		setLODValues(60.0f,100.0f,150.0f,300.0f);
		enableFlags(FLAG_ALWAYS_ON_GROUND);
		changeState(STATE_IDLE);
	}
	
	//------------------------------------------------------------------
	
	private void nextFlag()
	{
		m_PathIndex++;
		// Flag names are the path name with the index appended, so path "convoy" at index 2 looks
		// up "convoy2". A null result ends the path, because onUpdateFollowPath then switches to
		// idle.
		m_DestFlag = World.Instance.findWorldFlag(m_PathName+m_PathIndex);
	}
	
	//------------------------------------------------------------------

	private void onUpdateIdle()
	{
		m_fSpeed = 0;
		m_fDesiredSpeed = 0;
	}

	//------------------------------------------------------------------

	private void onUpdateFollowPath()
	{
		if (m_DestFlag == null) {
			changeState(STATE_IDLE);
		} else {
			float fHeading = getHeading();
			float[] mMe = m_mLocal.getArray();
			float[] mFlag = m_DestFlag.getTransform().getArray();
			// Elements 12 and 13 of each transform array hold the X and Y translation, giving the
			// vector from the truck to the flag.
			float fDiffX = mFlag[12]-mMe[12];
			float fDiffY = mFlag[13]-mMe[13];
			m_fDesiredHeading = MathUtils.VecToHeading(fDiffX,fDiffY);
			// The desired speed drops to zero when the flag lies more than 90 degrees off the
			// current heading, so the truck turns towards it before driving.
			if (MathUtils.HeadingDiff(fHeading,m_fDesiredHeading) > 90.0f) {
				m_fDesiredSpeed = 0;
			} else {
				m_fDesiredSpeed = m_fMaxSpeed;
			}
			// With a difference of (3,2) the squared distance is 13, which is below 16, so the
			// flag counts as reached.
			if (fDiffX*fDiffX+fDiffY*fDiffY < FLAG_ARRIVE_SQR_DIST) {
				// The game mode is notified before nextFlag replaces m_DestFlag, so it receives
				// the flag just reached.
				GameMode.Instance.onArrivedWorldFlag(this,m_DestFlag);
				nextFlag();
			}
		}
	}
	
	//------------------------------------------------------------------
	
	public void followPath(String pathName)
	{
		m_PathName = pathName;
		m_PathIndex = -1;
		m_DestFlag = null;
		nextFlag();
		changeState(STATE_FOLLOW_PATH);
	}
	
	//------------------------------------------------------------------
	// Saves truck specific stuff
	
	public void onSaveGame(MemFileWriter mem) throws IOException
	{
		super.onSaveGame(mem);
		mem.writeFloat(m_fTrackCoords);
		mem.writeString(m_PathName);
		mem.writeInt(m_PathIndex);
	}

	//------------------------------------------------------------------
	// Loads truck specific stuff
	
	public void onLoadGame(MemFileReader mem) throws IOException
	{
		super.onLoadGame(mem);
		m_fTrackCoords = mem.readFloat();
		m_PathName = mem.readString();
		m_PathIndex = mem.readInt();
		// The flag reference itself is not saved, so it is rebuilt from the saved name and index.
		m_DestFlag = World.Instance.findWorldFlag(m_PathName+m_PathIndex);
	}

	//------------------------------------------------------------------
	
	public boolean onUpdate(int iTime)
	{
		// base class update
		if (!super.onUpdate(iTime)) {
			return false;
		}
		
		m_StateTick++;
		
		// state specific update
		switch (m_State) {
		case STATE_IDLE:
			onUpdateIdle();
			break;
		case STATE_FOLLOW_PATH:
			onUpdateFollowPath();
			break;
		default:
			break;
		}
		
		turnToDesiredHeading();

		// Speed rises by m_fMaxAccel per update and falls twice as fast. Both directions clamp to
		// the desired speed so the value never overshoots it.
		if (m_fDesiredSpeed > m_fSpeed) {
			m_fSpeed += m_fMaxAccel;
			if (m_fSpeed > m_fDesiredSpeed) {
				m_fSpeed = m_fDesiredSpeed;
			}
		} else if (m_fDesiredSpeed < m_fSpeed) {
			m_fSpeed -= 2.0f*m_fMaxAccel;
			if (m_fSpeed < m_fDesiredSpeed) {
				m_fSpeed = m_fDesiredSpeed;
			}
		}
		
		// Near-zero speeds skip movement, the onMoved call and collision resolution entirely.
		if (m_fSpeed < -0.001f || m_fSpeed > 0.001f) {
			// apply speed to position
			float[] mLocal = m_mLocal.getArray();
			// The position moves along the axis held in elements 4 to 6, scaled by the signed
			// speed.
			mLocal[12] += mLocal[ 4]*m_fSpeed;
			mLocal[13] += mLocal[ 5]*m_fSpeed;
			mLocal[14] += mLocal[ 6]*m_fSpeed;
			// must be called after position moves
			onMoved();
			// resolve collisions
			World.Instance.resolveCollisions(this);		
		}
		
		return true;
	}
		
	//------------------------------------------------------------------
	
	public void onRender(RenderJob rJob)
	{
		if (m_LOD < 4) {
			float[] mLocal = m_mLocal.getArray();
			if (rJob.m_Camera.isSphereInFrustum(mLocal,m_Geom.fRadius2d)) {
				// Only visible trucks advance their track coordinate, in proportion to speed,
				// wrapping it back into the 0 to 1 range so negative speed scrolls the track
				// backwards.
				m_fTrackCoords += TRACK_TEXCOORD_SPEED*m_fSpeed;
				if (m_fTrackCoords < 0) {
					m_fTrackCoords += 1.0f;
				} else if (m_fTrackCoords > 1.0f) {
					m_fTrackCoords -= 1.0f;
				}
				// A shadow is requested only when FLAG_RENDER_SHADOW is set and the LOD is 0 or 1.
				rJob.pushTank(m_Model,m_LOD,((m_Flags & FLAG_RENDER_SHADOW)!=0 && m_LOD<2),m_fTrackCoords,mLocal);
			}
		}
	}
	
	//------------------------------------------------------------------
	
	public void onCollision(Entity other)
	{
		// Only the player takes damage from contact, 1 point per collision call.
		if (other.getRTTI() == RTTI_PLAYER) {
			other.onDamage(1);
		}
	}

	//------------------------------------------------------------------
	//------------------------------------------------------------------

	public static int TypeFromName(String name)
	{
		// "apc-03" is the only recognised name; any other name returns -1.
		if (name.equals("apc-03")) {
			return TYPE_SUPPLY;
		}
		return -1;
	}
	
	//------------------------------------------------------------------
	//------------------------------------------------------------------
	
}
