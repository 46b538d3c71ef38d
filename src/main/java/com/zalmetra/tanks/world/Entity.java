/*
 * Base class for every world object in the tank game. It keeps a local transform whose inverse and
 * heading are rebuilt only when needed, plus health and shields, a level of detail with distance
 * fading, and helpers for ray, sphere and view-cone tests. Entity.Create must run before any
 * entity is constructed, because each constructor takes the next sequential ID and stores itself
 * in the static Entities array. GetFromID later reads that array to turn saved target IDs back
 * into references. Damage flows from onHitByBullet through onDamage to onExplode, which notifies
 * GameMode, and onSaveGame and onLoadGame write and read the same fields in the same order.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.Model;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

public class Entity
{
	/**
	 * Runtime type indices; CreateRTTI maps each one to its concrete class, and RTTI_TOTAL is the
	 * count of them.
	 */
	public static final int	RTTI_ENTITY = 0;
	public static final int	RTTI_PLAYER = 1;
	public static final int	RTTI_ENEMY_TANK = 2;
	public static final int	RTTI_ENEMY_TRUCK = 3;
	public static final int	RTTI_ENEMY_PLANE = 4;
	public static final int	RTTI_ENEMY_TOWER = 5;
	public static final int	RTTI_BUILDING = 6;
	public static final int	RTTI_OBSTCALE = 7;
	public static final int	RTTI_BULLET = 8;
	public static final int	RTTI_EXPLODE = 9;
	public static final int	RTTI_PARTICLE_EMITTER = 10;
	public static final int	RTTI_PICKUP = 11;
	public static final int	RTTI_SPAWNER = 12;
	
	public static final int	RTTI_TOTAL = 13;
	
	/**
	 * One-hot masks matching the RTTI indices above (flag = 1 << index), so a set of entity kinds
	 * fits in one int; RTTI_ALL_FLAG sets all low 16 bits.
	 */
	public static final int	RTTI_ENTITY_FLAG = 0x0001;
	public static final int	RTTI_PLAYER_FLAG = 0x0002;
	public static final int	RTTI_ENEMY_TANK_FLAG = 0x0004;
	public static final int	RTTI_ENEMY_TRUCK_FLAG = 0x0008;
	public static final int	RTTI_ENEMY_PLANE_FLAG = 0x0010;
	public static final int	RTTI_ENEMY_TOWER_FLAG = 0x0020;
	public static final int RTTI_BUILDING_FLAG = 0x0040;
	public static final int RTTI_OBSTCALE_FLAG = 0x0080;
	public static final int RTTI_BULLET_FLAG = 0x0100;
	public static final int RTTI_EXPLODE_FLAG = 0x0200;
	public static final int RTTI_PARTICLE_EMITTER_FLAG = 0x0400;
	public static final int RTTI_PICKUP_FLAG = 0x0800;
	public static final int RTTI_SPAWNER_FLAG = 0x1000;
	
	public static final int RTTI_ALL_FLAG = 65535;
	
	/**
	 * Gameplay state bits kept in m_Flags; onSpawn starts every entity with alive, explode sound,
	 * explode particles and shadow set.
	 */
	public static final int FLAG_ALIVE = 0x0001;
	public static final int FLAG_EXPLODING = 0x0002;
	public static final int FLAG_EXPLODE_SOUND = 0x0004;
	public static final int FLAG_EXPLODE_PARTICLES = 0x0008;
	public static final int FLAG_HEAVY_TRUCK = 0x0010;
	public static final int FLAG_MISSILE_CANT_TRACK = 0x0020;
	public static final int FLAG_RENDER_SHADOW = 0x0040;
	public static final int FLAG_ALWAYS_ON_GROUND = 0x0080;
	public static final int FLAG_DESPAWN_550M = 0x0100;
	public static final int FLAG_DESPAWN_1000M = 0x0200;
	
	/**
	 * Cache bits in the upper half of m_Flags: while set, m_fHeading or m_mInvLocal is stale and
	 * gets rebuilt on its next read by cleanHeading or cleanInvLocal.
	 */
	public static final int FLAG_DIRTY_HEADING = 0x010000;
	public static final int FLAG_DIRTY_INVLOCAL = 0x020000;
	public static final int FLAG_DIRTY_ALL = FLAG_DIRTY_HEADING | FLAG_DIRTY_INVLOCAL;
	
	/**
	 * Squared 2D distances for 550 and 1000 units, compared with the camera's squared distance in
	 * updateLOD so no square root is needed.
	 */
	public static final float FIVE50_HUNDRED_SQUARED = 302500; 
	public static final float THOUSAND_HUNDRED_SQUARED = 1000000;
	
	/**
	 * Grid cells this entity occupies; only the first m_NumGridCells entries are meaningful, and a
	 * nonzero count makes onDespawn remove the entity from the world grid.
	 */
	protected int[] m_GridCells = new int[16];
	protected int m_NumGridCells;
	
	protected int	m_Type;
	protected int	m_Flags;
	protected WorldFlag	m_WorldFlag;
	protected byte m_GridCollideMask;

	/**
	 * Transform whose elements 12, 13 and 14 hold the x, y, z position and whose elements 4 and 5
	 * give the heading direction.
	 */
	protected Matrix4f	m_mLocal = new Matrix4f();
	/**
	 * Inverse of m_mLocal, rebuilt lazily; read it through getInvLocal or after cleanInvLocal so a
	 * stale value is not used.
	 */
	private Matrix4f m_mInvLocal = new Matrix4f();
	private float	m_fHeading;
	
	protected Model	m_Model;
	protected Geom	m_Geom;
	protected int m_LOD;
	/**
	 * Squared distance thresholds for LOD 0, 1 and 2 and for the fade-out distance, filled by
	 * setLODValues.
	 */
	protected float[] m_fSqrDistLOD = new float[4];
	/**
	 * Alpha used while fading between drawn and hidden, stepped by 0.02 per onRender call and kept
	 * within 0..1.
	 */
	protected float m_fFadeLOD;
	
	protected float m_fMaxSpeed;
	protected float m_fMaxAccel;
	protected float m_fMaxTurnRate;
	protected float m_fSpeed;
	
	protected float m_fDesiredSpeed;
	protected float m_fDesiredHeading;
	
	protected Entity m_Target;
	
	protected int m_Weight;
	protected int m_MaxHealth;
	protected int m_Health;
	protected int m_MaxShields;
	protected int m_Shields;
	protected int m_Points;
	protected int m_ExplodeSoundID;
	
	protected int m_RTTI;
	protected int m_ID;
	
	/**
	 * Registers itself in Entities under the next ID, so Create must already have sized that
	 * array; 140 entities fit before the next Create resets the counter.
	 */
	public Entity()
	{
		m_RTTI = RTTI_ENTITY;
		m_ID = NextID++;
		
		m_mInvLocal.setIdentity();
		Entities[m_ID] = this;
	}
	
	public static int NextID = 0;
	public static Entity[] Entities = null;
	
	/**
	 * Allocates the shared scratch buffers and a fresh 140-slot registry, and restarts IDs at
	 * zero. Every entity uses these same statics.
	 */
	public static void Create()
	{
		vInvPos = new float[3];
		vInvDir = new float[3];
		vFadeColor = new float[] { 1, 1, 1, 1 };
		// Pickup type table, indexed at a random position by spawnPickup.
		PickupList = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1 };
		
		vTmp = new Vector3f();
		vAvoid = new float[2];
		NextID = 0;
		
		Entities = new Entity[100 + 40];
	}
	
	/**
	 * Drops every static buffer and the registry; constructing an entity after this throws
	 * NullPointerException until Create runs again.
	 */
	public static void Destroy()
	{
		vInvPos = null;
		vInvDir = null;
		vFadeColor = null;
		PickupList = null;
		vTmp = null;
		vAvoid = null;
		NextID = 0;
		Entities = null;
	}	
	
	public void onSpawn()
	{
		onSpawn(-1);
	}
	
	/**
	 * Resets the per-life fields of a reused entity, with type being the caller's variant index
	 * (-1 from the no-argument overload). All dirty bits are set, so heading and inverse are
	 * rebuilt on their first read.
	 */
	public void onSpawn(int type)
	{
		m_Type = type;
		m_Flags = FLAG_ALIVE | FLAG_EXPLODE_SOUND | FLAG_EXPLODE_PARTICLES | FLAG_RENDER_SHADOW | FLAG_DIRTY_ALL;
		
		m_WorldFlag = null;
		m_GridCollideMask = 5;
		m_NumGridCells = 0;
		
		m_fHeading = 0;
		m_mLocal.setIdentity();
		m_mInvLocal.setIdentity();
		
		m_Model = null;
		m_Geom  = null;
		m_LOD = 0;
		// Base distances before the 1.5 scale that setLODValues applies.
		setLODValues(40, 60, 80, 400);
		
		m_fMaxSpeed = 0;
		m_fMaxAccel = 0;
		m_fMaxTurnRate = 0;
		
		m_fSpeed = 0;
		m_fDesiredSpeed = 0;
		m_fDesiredHeading = 0;
		m_Target = null;
		m_Weight = 1;
		
		m_MaxHealth = 0;
		m_Health = 0;
		m_MaxShields = 0;
		m_Shields = 0;
		m_Points = 0;
		
		m_ExplodeSoundID = -1;
		m_CollisionTestID = -1;
	}
	
	public void onDespawn()
	{
		// Only entities that registered grid cells are removed from the world grid.
		if(m_NumGridCells > 0)
		{
			World.Instance.getWorldGrid().remove(this);
		}
	}
	
	/**
	 * Inverts m_mLocal through MathUtils.InvertOrtho only when it is marked dirty, then clears the
	 * bit so later reads reuse the result.
	 */
	private void cleanInvLocal()
	{
		if((m_Flags & FLAG_DIRTY_INVLOCAL) != 0)
		{
			MathUtils.InvertOrtho(m_mLocal.getArray(), m_mInvLocal.getArray());
			m_Flags &= ~FLAG_DIRTY_INVLOCAL;
		}
	}
	
	/**
	 * Recomputes the heading from elements 4 and 5 of the local matrix, the x and y of its second
	 * axis, only when it is marked dirty.
	 */
	private void cleanHeading()
	{
		if((m_Flags & FLAG_DIRTY_HEADING) != 0)
		{
			float[] mLocal = m_mLocal.getArray();
			m_fHeading = MathUtils.VecToHeading(mLocal[4], mLocal[5]);
			m_Flags &= ~FLAG_DIRTY_HEADING;
		}
	}
	
	/**
	 * Rolls a difficulty-dependent chance out of 100 to drop a pickup at this entity's x and y.
	 * The chance is 60 on normal, 35 on hard or survival, 20 on metal and 0 otherwise, so on hard
	 * only a roll below 35 drops.
	 */
	private void spawnPickup()
	{
		int chance = 0;
		switch(GameMode.Instance.getDifficulty())
		{
		case GameMode.DIFFICULTY_NORMAL:
			chance = 60;
			break;
		case GameMode.DIFFICULTY_HARD:
		case GameMode.DIFFICULTY_SURVIVAL:
			chance = 35;
			break;
		case GameMode.DIFFICULTY_METAL:
			chance = 20;
			break;
		default:
			break;
		}
		
		if( MathUtils.Rand(100) < chance)
		{
			Entity pickup = World.Instance.getPickups().spawn(PickupList[MathUtils.RandRange(0, PickupList.length)]);
			// spawn can return null, in which case nothing drops.
			if(pickup != null)
			{
				// z is the pickup's own vExtents[2], the same offset that place adds above the
				// ground.
				pickup.setPos( m_mLocal.get(12), m_mLocal.get(13), pickup.getGeom().vExtents[2]);
			}
		}
	}
	
	/**
	 * Scales each distance by 1.5 and stores its square so updateLOD can compare squared distances
	 * directly; the defaults 40, 60, 80 and 400 become 3600, 8100, 14400 and 360000.
	 */
	protected void setLODValues(float Lod0, float Lod1, float Lod2, float FadeDist)
	{
		Lod0 *= 1.5f;
		Lod1 *= 1.5f;
		Lod2 *= 1.5f;
		FadeDist *= 1.5f;
		
		m_fSqrDistLOD[0] = Lod0 * Lod0;
		m_fSqrDistLOD[1] = Lod1 * Lod1;
		m_fSqrDistLOD[2] = Lod2 * Lod2;
		m_fSqrDistLOD[3] = FadeDist * FadeDist;
	}
	
	/**
	 * Picks the first LOD whose squared threshold covers the camera's 2D squared distance, or 4
	 * (faded out) when it is beyond all of them. For example, distance 100 gives 10000, which is
	 * past 8100 but within 14400, so LOD 2. With no active camera it falls back to LOD 0.
	 */
	protected void updateLOD()
	{
		Camera activeCamera = Camera.GetActive();
		if(activeCamera != null)
		{
			float fSqrDist = activeCamera.getSquareDistTo2D(this);
			int i = 0;
			for(i = 0; i < 4; i++)
			{
				if(fSqrDist <= m_fSqrDistLOD[i])
				{
					m_LOD = i;
					break;
				}
			}
			
			// Far entities with a despawn flag lose FLAG_ALIVE, so onUpdate stops reporting them
			// alive unless they are exploding. The 1000 check can sit inside the 550 branch
			// because any distance past 1000 is also past 550.
			if(fSqrDist > FIVE50_HUNDRED_SQUARED)
			{
				if(isFlagEnabled(FLAG_DESPAWN_550M))
				{
					clearFlags(FLAG_ALIVE);
				}
				
				if((fSqrDist > THOUSAND_HUNDRED_SQUARED) && (isFlagEnabled(FLAG_DESPAWN_1000M)))
				{
					clearFlags(FLAG_ALIVE);
				}
			}
			
			// After the loop, i is the matched index, or 4 if no threshold held.
			m_LOD = i;
		}
		else
		{
			m_LOD = 0;
		}
	}
	
	/**
	 * Sets the fade alpha to match the LOD at once, so the entity neither fades in nor fades out
	 * during its first frames.
	 */
	protected void assignLOD()
	{
		updateLOD();
		if (m_LOD == 4)
		{
			m_fFadeLOD = 0.0f;
		}
		else
		{
			m_fFadeLOD = 1.0f;
		}
	}
	
	/**
	 * Plays an effect only inside a radius of attenuation, with volume falling linearly to 0 at
	 * the edge: attenuation 100 at distance 30 gives volume 70. An id of -1 means no sound, and
	 * only the player explosion passes true as the last argument.
	 */
	protected void playSoundEffect(int id, float attenuation)
	{
		if(id != -1)
		{
			float fSqrDist = Camera.GetActive().getSquareDistTo2D(this);
			if(fSqrDist < (attenuation * attenuation))
			{
				float volume = attenuation - (float)Math.sqrt(fSqrDist);
				if(id == Game.EFFECT_EXPLODE_PLAYER)
				{
					Game.Instance.getAudioEngine().playEffect(id, 1, (int)volume, true);
				}
				else
				{
					Game.Instance.getAudioEngine().playEffect(id, 1, (int)volume, false);
				}
			}
		}
	}
	
	protected ParticleEmitter spawnParticleEffect(int eTyp)
	{
		// Spawns a particle emitter from the world pool at this entity's full transform, or
		// returns null if the pool gives none; the cast requires that pool to yield only
		// ParticleEmitter instances.
		ParticleEmitter result = null;
		Entity tempEntity = World.Instance.getParticles().spawn(eTyp);
		if(tempEntity != null)
		{
			tempEntity.setLocal(m_mLocal);
			result = (ParticleEmitter)tempEntity;
		}
		
		return result;
	}
	
	// -----------------------------------------------------------
	// Accessors
	
	public int getRTTI() 		{ return m_RTTI; 	}
	public int getID() 			{ return m_ID; 	}
	public int getType() 		{ return m_Type; }
	
	/**
	 * These helpers take masks, so several bits can be tested or changed at once; isFlagEnabled is
	 * true if any bit in the mask is set.
	 */
	public final boolean isFlagEnabled(int flag) 	{ return (m_Flags & flag) != 0; }
	public final void enableFlags(int flagMask)	{ m_Flags |= flagMask; }
	public final void clearFlags(int flagMask)		{ m_Flags &= ~flagMask; }
	
	public final void setWorldFlag(WorldFlag wf)				{ m_WorldFlag = wf; }
	public final WorldFlag getWorldFlag()						{ return m_WorldFlag; }
	public final void setGridCollideMask(byte mask)				{ m_GridCollideMask = mask; }
	public final byte getGridCollideMask()						{ return m_GridCollideMask; }
	
	public final Model getModel()								{ return m_Model; }
	public final Geom getGeom()									{ return m_Geom; }
	
	public float getMaxSpeed()									{ return m_fMaxSpeed; }
	public float getMaxTurnRate()								{ return m_fMaxTurnRate; }
	
	public void setSpeed(float speed)							{ m_fSpeed = speed; }
	public float getSpeed()										{ return m_fSpeed; }
	
	public final int getWeight()								{ return m_Weight; }
	
	public int  getHealth()										{ return m_Health; }
	public int 	getMaxHealth()									{ return m_MaxHealth; }
	public void setHealth(int hp)								{ m_Health = hp; }
	
	public int getMaxShields() 									{ return m_MaxShields; }
	public int getShields()										{ return m_Shields; }
	public void setShields(int newShields)						{ m_Shields = newShields; }
	/**
	 * Adds shields and clamps them at the maximum.
	 */
	public void addShields(int newShields)						{ m_Shields += newShields; if(m_Shields > m_MaxShields) m_Shields = m_MaxShields; }
	
	public int getPoints()										{ return m_Points; }
	/**
	 * No-op in the base class; onHitByBullet calls it on the bullet's owner with this entity's
	 * points.
	 */
	public void addScore(int points) { }
	
	public void setTarget(Entity newTarget)						{ m_Target = newTarget; }
	
	/**
	 * Only the translation changes, so the heading stays valid and only the inverse is marked
	 * dirty.
	 */
	public void setPos(float x, float y, float z)
	{
		m_mLocal.set(12, x);
		m_mLocal.set(13, y);
		m_mLocal.set(14, z);
		onMoved(FLAG_DIRTY_INVLOCAL);
	}
	
	/**
	 * Copies the whole matrix, which can change rotation too, so both caches are marked dirty.
	 */
	public void setLocal(Matrix4f newLocal)
	{
		m_mLocal.set(newLocal);
		onMoved(FLAG_DIRTY_ALL);
	}
	
	public final Matrix4f getLocal() { return m_mLocal; }
	
	/**
	 * Returns the shared inverse instance after refreshing it; it goes stale again as soon as the
	 * entity moves.
	 */
	public final Matrix4f getInvLocal() 
	{
		cleanInvLocal();
		return m_mInvLocal; 
	}
	
	/**
	 * Writes the normalised heading straight into the matrix rotation, so the heading is already
	 * clean and only the inverse becomes stale.
	 */
	public final void setHeading(float newheading)
	{
		m_fHeading = MathUtils.NormalizeHeading(newheading);
		MathUtils.HeadingToMatrix(m_fHeading, m_mLocal.getArray());
		m_Flags &= ~FLAG_DIRTY_HEADING;
		onMoved(FLAG_DIRTY_INVLOCAL);
	}
	
	public final float getHeading() 
	{ 
		cleanHeading();
		return m_fHeading; 
	}
	
	// -----------------------------------------------------------
	// Functions
	
	public void place(float x, float y, float z)
	{
		// Resets rotation to identity and sets the position, with the final z being z plus
		// vExtents[2]; m_Geom must be set first.
		m_mLocal.setIdentity();
		float[] mLocal = m_mLocal.getArray();
		mLocal[12] = x;
		mLocal[13] = y;
		mLocal[14] += (m_Geom.vExtents[2] + z);
		
		onMoved(FLAG_DIRTY_ALL);
	}
		
	/**
	 * Same placement, but it keeps the rotation of the given matrix.
	 */
	public void place(Matrix4f m, float z)
	{
		m_mLocal.set(m);
		float[] mLocal = m_mLocal.getArray();
		mLocal[14] += (m_Geom.vExtents[2] + z);
		
		onMoved(FLAG_DIRTY_ALL);
	}	
	
	/**
	 * Both target helpers work in the ground plane and need a non-null m_Target.
	 */
	public final float squareDistToTarget2d()
	{
		float[] mMe = m_mLocal.getArray();
		float[] mTgt = m_Target.getLocal().getArray();
		
		float fDir0 = mTgt[12] - mMe[12];
		float fDir1 = mTgt[13] - mMe[13];
		
		return (fDir0 * fDir0) + (fDir1 * fDir1);
	}
	
	public final float headingToTarget()
	{
		float[] mMe = m_mLocal.getArray();
		float[] mTgt = m_Target.getLocal().getArray();
		
		return MathUtils.VecToHeading(mTgt[12] - mMe[12], mTgt[13] - mMe[13]);
	}
	
	/**
	 * Steps the heading toward m_fDesiredHeading with m_fMaxTurnRate through TurnToHeading.
	 * Differences under 0.0001 are skipped, so a settled entity leaves its matrix and inverse
	 * untouched.
	 */
	public final void turnToDesiredHeading()
	{
		cleanHeading();
		if(Math.abs(m_fDesiredHeading - m_fHeading) > 0.0001f)
		{
			m_fHeading = MathUtils.TurnToHeading(m_fHeading, m_fDesiredHeading, m_fMaxTurnRate);
			MathUtils.HeadingToMatrix(m_fHeading, m_mLocal.getArray());
			onMoved(FLAG_DIRTY_INVLOCAL);
		}	
	}
	
	/**
	 * Tests a ray against this entity's oriented box and updates rec only when the hit is nearer
	 * than any earlier one. Calling it across many entities therefore leaves the closest collider
	 * in rec.
	 */
	public void rayCastOBB(RayCastRec rec)
	{
		float[] mMe = m_mLocal.getArray();
		float[] vRayPos = rec.vPosStart;
		
		// Sphere Test
		float x = vRayPos[0] - mMe[12];
		float y = vRayPos[1] - mMe[13];
		float z = vRayPos[2] - mMe[14];
		
		// Quick reject: a ray of fLength that starts at vPosStart can reach the bounding sphere
		// only if its start lies within fRadius + fLength of the centre.
		float fSqrDist = (x * x) + (y * y) + (z * z);
		float fRad = m_Geom.fRadius + rec.fLength;
		if(fSqrDist > (fRad * fRad))
		{
			return;
		}
		
		cleanInvLocal();
		
		// Oriented Box Test
		float fDist = 0;
		float[] mInvMe = m_mInvLocal.getArray();
		
		// Moves the ray start (with translation) and the direction (rotation only) into local
		// space, where the box is axis-aligned between vMin and vMax; the results go into the
		// shared static scratch arrays.
		MathUtils.TransformPoint4x3(mInvMe, vRayPos, vInvPos);
		MathUtils.TransformPoint3x3(mInvMe, rec.vDir, vInvDir);
		
		// A negative distance is a miss; a hit counts only within the ray length and nearer than
		// the current best.
		if((fDist = MathUtils.DistanceRayAABB(vInvPos, vInvDir, m_Geom.vMin, m_Geom.vMax)) >= 0)
		{
			if((fDist <= rec.fLength) && (fDist < rec.fDistCollide))
			{
				rec.bCollide = true;
				rec.fDistCollide = fDist;
				rec.collider = this;
			}
		}
	}
	
	/**
	 * View-cone search in the ground plane. rec.fSqrDist shrinks with each accepted candidate, so
	 * across a sweep only nearer entities can replace rec.closest.
	 */
	public void closestTargetInView(ClosestRec rec)
	{
		if((m_Flags & FLAG_MISSILE_CANT_TRACK) != 0)
		{
			// Untrackable entities are never chosen
			return;
		}
		
		float[] mMe = m_mLocal.getArray();
		float x = mMe[12] - rec.fPosX;
		float y = mMe[13] - rec.fPosY;
		float sqrDist = (x * x) + (y * y);
		if(sqrDist < rec.fSqrDist)
		{
			float dist = (float)Math.sqrt(sqrDist);
			
			// Unit vector toward this entity, whose dot with rec's direction is the cosine of the
			// angle between them when that direction is unit length. An entity exactly at the
			// search point gives 0/0, a NaN that fails the comparison below, so it is skipped.
			float line0 = x / dist;
			float line1 = y / dist;
			
			float cosFov = rec.fDirX * line0 + rec.fDirY * line1;
			// A larger cosine means a smaller angle, so a limit of 0.5 admits only angles under 60
			// degrees.
			if(cosFov > rec.fCosFOV)
			{
				// Check for Blockers
				if(World.Instance.hasLineOfSight(rec.fPosX, rec.fPosY, mMe[12], mMe[13]))
				{
					rec.fSqrDist = sqrDist;
					rec.closest = this;
				}
			}
		}		
	}
	
	/**
	 * Bounding-sphere overlap in 3D; touching spheres count as colliding.
	 */
	public boolean collideSphereWithSphere(Entity e2)
	{
		float[] mMe = m_mLocal.getArray();
		float[] mThem = e2.getLocal().getArray();
		
		float x = mThem[12] - mMe[12];
		float y = mThem[13] - mMe[13];
		float z = mThem[14] - mMe[14];
		
		float fSqrDist = (x * x) + (y * y) + (z * z);
		float fRad = m_Geom.fRadius + e2.getGeom().fRadius;
		return (fSqrDist <= (fRad * fRad));
	}
	
	public void onSaveGame(MemFileWriter stream)
	throws IOException
	{
		// Write order here is the save format and must match onLoadGame exactly. The world flag
		// and model are stored by name, the target by ID (-1 for none), and only the used grid
		// cell entries are written.
		stream.writeInt(m_Type);
		stream.writeInt(m_Flags);
		
		if(m_WorldFlag != null)
		{
			stream.writeString(m_WorldFlag.getName());
		}
		else
		{
			stream.writeString(null);
		}
		stream.writeByte(m_GridCollideMask);
		
		stream.writeInt(m_NumGridCells);
		for(int i = 0; i < m_NumGridCells; i++)
		{
			stream.writeInt(m_GridCells[i]);
		}
		stream.writeFloat(m_fHeading);
		
		stream.writeMatrix4x3f(m_mLocal);
		stream.writeMatrix4x3f(m_mInvLocal);
		
		if(m_Model != null)
		{
			stream.writeBoolean(true);
			stream.writeString(m_Model.name);
		}
		else
		{
			stream.writeBoolean(false);
		}
		
		stream.writeInt(m_LOD);
		for(int i = 0; i < m_fSqrDistLOD.length; i++)
		{
			stream.writeFloat(m_fSqrDistLOD[i]);
		}
		stream.writeFloat(m_fMaxSpeed);
		stream.writeFloat(m_fMaxAccel);
		stream.writeFloat(m_fMaxTurnRate);
		
		stream.writeFloat(m_fSpeed);
		stream.writeFloat(m_fDesiredSpeed);
		stream.writeFloat(m_fDesiredHeading);
		
		stream.writeInt( (m_Target != null) ? m_Target.getID() : -1);
		stream.writeInt(m_Weight);
		stream.writeInt(m_MaxHealth);
		stream.writeInt(m_Health);
		stream.writeInt(m_MaxShields);
		stream.writeInt(m_Shields);
		stream.writeInt(m_Points);
		stream.writeInt(m_ExplodeSoundID);
	}
	
	public void onLoadGame(MemFileReader stream)
	throws IOException
	{
		// Reads in the order onSaveGame wrote, resolving names through World and Game. The target
		// ID is looked up in the current registry, so it points to the right entity only when IDs
		// match those at save time.
		m_Type = stream.readInt();
		m_Flags = stream.readInt();
		
		String flagName = stream.readString();
		if(flagName != null)
		{
			m_WorldFlag = World.Instance.findWorldFlag(flagName);
		}
		else
		{
			m_WorldFlag = null;
		}
		
		m_GridCollideMask = stream.readByte();
		
		m_NumGridCells = stream.readInt();
		for(int i = 0; i < m_NumGridCells; i++)
		{
			m_GridCells[i] = stream.readInt();
		}
		m_fHeading = stream.readFloat();
		
		stream.readMatrix4x3f(m_mLocal);
		stream.readMatrix4x3f(m_mInvLocal);
		if(stream.readBoolean())
		{
			m_Model = Game.Instance.findModel(stream.readString());
			// Geometry comes from the model rather than from the stream.
			m_Geom = m_Model.geom;
		}
		else
		{
			m_Geom = null;
		}
		m_LOD = stream.readInt();
		for(int i = 0; i < m_fSqrDistLOD.length; i++)
		{
			m_fSqrDistLOD[i] = stream.readFloat();
		}
		m_fMaxSpeed = stream.readFloat();
		m_fMaxAccel = stream.readFloat();
		m_fMaxTurnRate = stream.readFloat();
		
		m_fSpeed = stream.readFloat();
		m_fDesiredSpeed = stream.readFloat();
		m_fDesiredHeading = stream.readFloat();
		
		m_Target = GetFromID(stream.readInt());
		m_Weight = stream.readInt();
		m_MaxHealth = stream.readInt();
		m_Health = stream.readInt();
		m_MaxShields = stream.readInt();
		m_Shields = stream.readInt();
		m_Points = stream.readInt();
		m_ExplodeSoundID = stream.readInt();
		
		// The collision test marker is runtime-only and starts fresh after a load.
		m_CollisionTestID = -1;
	}

	// -----------------------------------------------------------
	// Events
	
	public boolean onUpdate(int iter) 
	{
		// Returns true while the entity is alive or still exploding. LOD refreshes only when (ID +
		// iter) is a multiple of 10, so ID 7 updates on iterations 3, 13 and 23.
		boolean bEntityAlive = false;		
		if((m_Flags & (FLAG_ALIVE | FLAG_EXPLODING)) != 0)
		{
			bEntityAlive = true;
			
			// stagger update of LOD to every 10 iterations based on ID
			if(((m_ID + iter) % 10) == 0)
			{
				updateLOD();
			}
		}
		
		return bEntityAlive; 
	}
	
	public void onRender(RenderJob rjob)
	{
		float[] mLocal = m_mLocal.getArray();
		// At LOD 4 the alpha drops by 0.02 per call, so a fully shown entity disappears after 50
		// renders, drawn meanwhile with the fade-distance mesh lods[3].
		if (m_LOD == 4)
		{						
			if(m_fFadeLOD > 0.0f)
			{
				m_fFadeLOD -= 0.02f;
				if (m_fFadeLOD < 0.0f)
				{
					m_fFadeLOD = 0.0f;
				}
				else if(rjob.m_Camera.isSphereInFrustum(mLocal, m_Geom.fRadius2d))
				{
					vFadeColor[3] = m_fFadeLOD;
					rjob.pushAlphaModel(m_Model, m_Model.lods[3], mLocal, vFadeColor);
				}
			}
		}
		else if (m_fFadeLOD < 1.0f)
		{
			// Back within range, the alpha rises by 0.02 per call; an off-screen entity skips the
			// fade and jumps to full opacity.
			m_fFadeLOD += 0.02f;
			if (m_fFadeLOD > 1.0f)
			{
				m_fFadeLOD = 1.0f;
			}
			
			if(rjob.m_Camera.isSphereInFrustum(mLocal, m_Geom.fRadius2d))
			{
				vFadeColor[3] = m_fFadeLOD;
				rjob.pushAlphaModel(m_Model, m_Model.lods[m_LOD], mLocal, vFadeColor);	
			}
			else
			{
				m_fFadeLOD = 1.0f;
			}
		}
		else
		{
			// Fully opaque entities use the plain model path instead of the alpha path.
			if(rjob.m_Camera.isSphereInFrustum(mLocal, m_Geom.fRadius2d))
			{
				rjob.pushModel(m_Model, m_Model.lods[m_LOD], mLocal);
			}
		}
	}
	
	public void onRenderGridCells(RenderJob rjob)
	{
	}
	
	public void onMoved()
	{
		// Marks both caches stale; the overload below lets callers mark only what they changed.
		m_Flags |= (FLAG_DIRTY_INVLOCAL | FLAG_DIRTY_HEADING);
	}
	
	public void onMoved(int flag)
	{
		m_Flags |= flag;
	}
	
	public void onCollision(Entity other)
	{
	}
	
	public void onDamage(int amount)
	{
		// Shields absorb damage first and the excess comes off health: with shields 10, damage 25
		// leaves shields 0 and takes 15 off health. Health may go negative here; onHitByBullet
		// clamps it.
		m_Shields -= amount;
		if(m_Shields < 0)
		{
			m_Health += m_Shields;	// Reduce health by overflow
			m_Shields = 0;
		}
	}
	
	public void onHitByBullet(Bullet b, int amount)
	{
		// Damage is ignored while exploding, but the bullet always explodes. On a kill the shooter
		// gets this entity's points, and the bullet's sound and particle flags are cleared, so the
		// base onExplode plays no sound for it.
		if(!isFlagEnabled(FLAG_EXPLODING))
		{
			onDamage(amount);
			if(m_Health <= 0)
			{
				m_Health = 0;
				
				// Find our shooter and award score
				Entity shooter = b.getOwner();
				if(shooter != null)
				{
					shooter.addScore(m_Points);
				}
				
				// Start exploding
				b.clearFlags(Entity.FLAG_EXPLODE_PARTICLES | Entity.FLAG_EXPLODE_SOUND);
				onExplode();
			}
			
		}
		
		b.onExplode();
	}
	
	public void onMyBulletHit(Entity e)
	{
	}

	public void onExplode()
	{
		// Marks the entity dead, plays its explode sound within 100 units when enabled, rolls a
		// pickup for enemy tanks and trucks, then reports to GameMode; FLAG_EXPLODING is not set
		// here.
		clearFlags(Entity.FLAG_ALIVE);
		if((m_Flags & FLAG_EXPLODE_SOUND) != 0)
		{
			playSoundEffect(m_ExplodeSoundID, 100);
		}
		
		switch(m_RTTI)
		{
			case Entity.RTTI_ENEMY_TANK:
			case Entity.RTTI_ENEMY_TRUCK:
				spawnPickup();
				break;	
		}
		
		GameMode.Instance.onEntityExplode(this);
	}
	
	public String getUnitName()
	{
		// Base entities have no display name or description.
		return null;
	}
	
	public String getUnitDescription()
	{
		return null;
	}

	// Data
	
	protected static float[] vAvoid;
	/**
	 * Static scratch buffers allocated in Create and shared by every entity, so a nested use would
	 * overwrite a caller's values.
	 */
	private static float[] vInvPos;
	private static float[] vInvDir;
	private static float[] vFadeColor;
	private static int[] PickupList;
	protected static Vector3f vTmp;
	
	/**
	 * Per-entity marker for collision passes, reset to -1 on spawn and on load.
	 */
	public int m_CollisionTestID;
	
	static Entity CreateRTTI(int rtti)
	{
		// Builds an empty instance for an RTTI index, or null for an unknown one; each new
		// instance also takes the next registry ID.
		Entity result;
		
		switch(rtti)
		{
		case RTTI_ENTITY:
			result = new Entity();
			break;
			
		case RTTI_PLAYER:
			result = new Player();
			break;
			
		case RTTI_ENEMY_TANK:
			result = new EnemyTank();
			break;
		
		case RTTI_ENEMY_TRUCK:
			result = new EnemyTruck();
			break;
			
		case RTTI_ENEMY_PLANE:
			result = new EnemyPlane();
			break;
			
		case RTTI_ENEMY_TOWER:
			result = new EnemyTower();
			break;
			
		case RTTI_BUILDING:
			result = new Building();
			break;
		
		case RTTI_OBSTCALE:	
			result = new Obstacle();
			break;
			
		case RTTI_BULLET:
			result = new Bullet();
			break;
			
		case RTTI_EXPLODE:
			result = new Exploding();
			break;
			
		case RTTI_PARTICLE_EMITTER:
			result = new ParticleEmitter();
			break;
			
		case RTTI_PICKUP:
			result = new Pickup();
			break;
			
		case RTTI_SPAWNER:
			result = new Spawner();
			break;
			
		default:
			result = null;
			break;
		}
		
		return result;
	}
	
	static Entity GetFromID(int ID)
	{
		// Returns null for -1, for any index outside the registry and for a slot not yet filled.
		Entity result = null;
		if((ID >= 0) && (ID < Entities.length))
		{
			result = Entities[ID];
		}
		
		return result;
	}
}
