package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

/**
 * The player's tank. Fire requests are latched by doFire and carried out on the next onUpdate.
 */
public class Player extends Entity {
	
	/**
	 * These indexes select the slot in every per-weapon array, and FIRE_TOTAL sizes those arrays.
	 */
	public final static int FIRE_SHELL = 0;
	public final static int FIRE_MISSILE = 1;
	public final static int FIRE_TOTAL = 2;
	
	// Local constants
	private static final int MAX_SHIELDS = 100;
	private static final int MAX_HEALTH = 50;
	private static final float MAX_TURN_RATE = 1.8f;
	private static final float MAX_ACCEL = 0.05f;
	private static final float MAX_SPEED = 0.5f;
	private static final float TARGET_FOV = 40.0f;
	
	// Weapon info. (must match constants above)
	private static final int[] FIRE_DELAYS = {60, 60};
	/**
	 * Shells start at Integer.MAX_VALUE, so in practice they never run out.
	 */
	private static final int[] MAX_AMMO = {Integer.MAX_VALUE, 6};
	private static final int[] INITIAL_AMMO = {Integer.MAX_VALUE, 3};
	
	// Member vars.
	private int m_Score;
	private float m_fMoveForce;
	/**
	 * One Geom per player. onSpawn and onLoadGame point m_Geom back at it.
	 */
	private Geom m_TheGeom = new Geom(2, 2, 1, 1, 2);
	// Weapon variables.
	private boolean[] m_bFire = new boolean[FIRE_TOTAL];
	private int[] m_FireAmmo = new int[FIRE_TOTAL];
	private int[] m_FireTimer = new int[FIRE_TOTAL];
	
	private ClosestRec m_ClosestRec = new ClosestRec();
	
public Player() {
	m_RTTI = RTTI_PLAYER;
	// The view cone is stored as a cosine so the target search avoids trig per entity; cos(40
	// degrees) is about 0.766.
	m_ClosestRec.fCosFOV = (float)Math.cos(MathUtils.ToRadians(TARGET_FOV));
}

// Spawn this entity (like a constructor performed by owner after alloc).
public void onSpawn() {
	// Call base class.
	super.onSpawn();
	// Initialize.
	m_Score = 0;
	// Entities are reused after allocation, so every field is reset here, not in the constructor.
	m_GridCollideMask = 7;
	m_Geom = m_TheGeom;
	m_MaxHealth = MAX_HEALTH;
	m_Health = m_MaxHealth;
	m_MaxShields = MAX_SHIELDS;
	m_Shields = m_MaxShields;
	m_fMaxTurnRate = MAX_TURN_RATE;
	m_fMaxAccel = MAX_ACCEL;
	m_fMaxSpeed = MAX_SPEED;
	m_fDesiredSpeed = 0.0f;
	m_ExplodeSoundID = Game.EFFECT_EXPLODE_PLAYER;
	m_fMoveForce = 0.0f;
	// Reset weapon variables.
	for(int i = 0; i < FIRE_TOTAL; i++) {
		m_bFire[i] = false;
		m_FireTimer[i] = 0;
		m_FireAmmo[i] = INITIAL_AMMO[i];
	}
	// Set flags.
	enableFlags(FLAG_ALWAYS_ON_GROUND);
	clearFlags(FLAG_EXPLODE_PARTICLES);
}

// Local method to fire a bullet.
private void fire(int nID) {
	// Alias the world object.
	World world = World.Instance;
	EntityList bullets = world.getPlayerBullets();
	// Get an alias to the world transformation matrix.
	float[] mLocal = m_mLocal.getArray();
	// Temp vars.
	int nBulletID = 0;
	float fOffsetX = 0.0f;
	float fOffsetY = 0.0f;
	float fOffsetZ = 0.0f;
	Entity target = null;
	// Select the best destination bullet.
	switch(nID) {
	case FIRE_SHELL:
		nBulletID = Bullet.TYPE_PLAYER_SHELL;
		fOffsetX = 0.0f;
		fOffsetY = 0.0f;
		fOffsetZ = -0.25f;
		break;
	case FIRE_MISSILE:
		nBulletID = Bullet.TYPE_PLAYER_MISSILE;
		fOffsetX = 0.25f;
		fOffsetY = 0.0f;
		fOffsetZ = -0.25f;
		// Set up closest data for a weapon target search.
		{
			ClosestRec rec = m_ClosestRec;
			rec.fPosX = mLocal[12];
			rec.fPosY = mLocal[13];
			rec.fDirX = mLocal[4];
			rec.fDirY = mLocal[5];
			rec.closest = null;
			// Search radius is 1.2 times the bullet's range, kept squared to skip a square root; a
			// range of 10 gives 12, stored as 144.
			rec.fSqrDist = MathUtils.Square(Bullet.GetMaxRange(nBulletID) * 1.2f);
			// Search for the best target.
			world.findClosestTargetInView(rec);
			// Assign the target to the bullet.
			target = rec.closest;
		}
		break;
	}
	// Spawn a new bullet to the best matching destination.
	Bullet bullet = (Bullet)bullets.spawn(nBulletID);
	// See if we got a valid bullet.
	if(bullet != null) {
		// Set this entity as the owner.
		bullet.setOwner(this, 0xFFFD);
		// Set the bullet's transformation.
		bullet.setLocal(m_mLocal);
		// Adjust the bullet's position.
		bullet.setPos(mLocal[12] + fOffsetX, mLocal[13] + fOffsetY, mLocal[14] + fOffsetZ);
		// Set the bullet's target entity.
		bullet.setTarget(target);
		// Set the collide mask.
		bullet.setGridCollideMask(m_GridCollideMask);
		// Play the bullet's sound.
		Game.Instance.getAudioEngine().playEffect(bullet.getFireSound(), 1, 100, false);
		// Decrease the ammo and set delay timer.
		m_FireAmmo[nID]--;
		// Ammo and the delay are only charged when spawn returns a bullet, so a full bullet list
		// costs nothing.
		m_FireTimer[nID] = FIRE_DELAYS[nID];
	}
}

// Public methods.
public boolean canFire(int nID) {
	// Both the delay has expired and ammo remains.
	return m_FireTimer[nID] <= 0 && m_FireAmmo[nID] > 0;
}

public int getAmmo(int nID) {
	return m_FireAmmo[nID];
}

public void setAmmo(int nID, int nAmount) {
	m_FireAmmo[nID] = nAmount;
}

public void addMissiles(int nAmount) {
	m_FireAmmo[FIRE_MISSILE] += nAmount;
	// The result is capped at MAX_AMMO, which is 6 for missiles.
	if(m_FireAmmo[FIRE_MISSILE] > MAX_AMMO[FIRE_MISSILE]) m_FireAmmo[FIRE_MISSILE] = MAX_AMMO[FIRE_MISSILE];
}

public void doFire(int nID) {
	// The request is only latched if the weapon can fire now.
	if(canFire(nID)) m_bFire[nID] = true;
}

public void doTurn(float fAmount) {
	float fHeading = getHeading();
	// fAmount scales the max turn rate; 0.5 turns 0.9 per call.
	setHeading(fHeading + m_fMaxTurnRate * fAmount);
}

public void doMove(float fAmount) {
	// The force lasts one tick; onUpdate clears it after applying it.
	m_fMoveForce = fAmount;
}

public void setScore(int nScore) {
	m_Score = nScore;
}

public void addScore(int nAmount) {
	m_Score += nAmount;
}

public int getScore() {
	return m_Score;
}

// Save game method.
public void onSaveGame(MemFileWriter memFile) throws IOException {
	// Call base class.
	super.onSaveGame(memFile);
	// Write the data members.
	memFile.writeInt(m_Score);
	// Field order must match onLoadGame exactly.
	memFile.writeFloat(m_fMoveForce);
	// Write the weapons data.
	for(int i = 0; i < FIRE_TOTAL; i++) {
		memFile.writeBoolean(m_bFire[i]);
		memFile.writeInt(m_FireAmmo[i]);
		memFile.writeInt(m_FireTimer[i]);
	}
}

// Loading method.
public void onLoadGame(MemFileReader memFile) throws IOException {
	// Call base class.
	super.onLoadGame(memFile);
	// Read the data members.
	m_Score = memFile.readInt();
	// The geometry isn't saved, so it is restored from the player's own instance.
	m_Geom = m_TheGeom;
	m_fMoveForce = memFile.readFloat();
	// Read the weapons data.
	for(int i = 0; i < FIRE_TOTAL; i++) {
		m_bFire[i] = memFile.readBoolean();
		m_FireAmmo[i] = memFile.readInt();
		m_FireTimer[i] = memFile.readInt();
	}
}

// Update this entity. Return true if this entity should be updated the next tick,
// or false to die.
public boolean onUpdate(int nTick) {
	// Update player movement.
	if((m_Flags & FLAG_ALIVE) != 0) {
		// Local vairables.
		float fSpeed = m_fSpeed;
		// Calculate the new speed based on acceleration and such.
		if(m_fMoveForce < 0.001f && m_fMoveForce > -0.001f)
			fSpeed *= 0.90f;
		else {
			// Force 1 with accel 0.05 adds 0.05 per tick, so going from rest to the 0.5 limit
			// takes ten ticks.
			fSpeed += m_fMoveForce * m_fMaxAccel;
			if(fSpeed > m_fMaxSpeed)
				fSpeed = m_fMaxSpeed;
			else if(fSpeed < -m_fMaxSpeed)
				fSpeed = -m_fMaxSpeed;
			// The force is cleared, so doMove must be called each tick to keep accelerating. With
			// no force, speed decays 10% per tick (0.5 becomes 0.45).
			m_fMoveForce = 0.0f;
		}
		// See if there is any speed to update.
		if(fSpeed < -0.001f || fSpeed > 0.001f) {
			float[] mLocal = m_mLocal.getArray();
			// Do the actual movement code.
			mLocal[12] += mLocal[4] * fSpeed;
			// Movement goes along the matrix row at indexes 4 to 6, the same direction fire() uses
			// for targeting.
			mLocal[13] += mLocal[5] * fSpeed;
			mLocal[14] += mLocal[6] * fSpeed;
			// Step the player.
			onMoved();
			// Resolve any collisions.
			World.Instance.resolveCollisions(this);
		}
		// Save the speed.
		m_fSpeed = fSpeed;
		// Update the weapons.
		for(int i = 0; i < FIRE_TOTAL; i++) {
			if(m_bFire[i]) {
				// Fire this weapon.
				fire(i);
				// Reset the fire flag.
				m_bFire[i] = false;
			}
		}
		// Timers keep counting below zero; canFire only checks <= 0.
		for(int i = 0; i < FIRE_TOTAL; i++)
			m_FireTimer[i]--;
		return true;
	}
	else
		return false;
}

public void onDamage(int nAmount) {
	// Shields absorb the damage first, the rest goes to health.
	m_Shields -= nAmount;
	// Damage beyond the shields carries into health: 10 shields hit for 25 leaves shields 0 and
	// health down 15.
	if(m_Shields < 0) {
		m_Health += m_Shields;
		m_Shields = 0;
	}
	// Shake and vibrate.
	if(nAmount > 0) {
		Game.Instance.startVibrate(nAmount * 10);
    	// Damage of 20 gives a vibrate of 200, a shake of 4 and an intensity of 3.0.
    	Camera.GetActive().shake(2 + nAmount / 10, 1.0f + 4.0f * ((float)nAmount / 40.0f));
	}
}

public void onHitByBullet(Bullet bullet, int nDamage) {
	// Clear the bullet's flag before handing it to the base class.
	bullet.clearFlags(FLAG_EXPLODE_PARTICLES);
	// Call the base class.
	super.onHitByBullet(bullet, nDamage);
}

public void onEndLevel(int nDifficulty) {
	// Recharge our health and shields, depending on the given value.
	switch(nDifficulty) {
	case GameMode.DIFFICULTY_NORMAL:
		m_Shields = m_MaxShields;
		m_Health = m_MaxHealth;
		break;
	case GameMode.DIFFICULTY_HARD:
		// Difficulty 1 restores at least half: shields 50 and health 25.
		m_Shields = Math.max(m_Shields, (m_MaxShields >> 1));
		m_Health = Math.max(m_Health, (m_MaxHealth >> 1));
		break;
	}
	// Reset the fire timers.
	for(int i = 0; i < FIRE_TOTAL; i++) {
		// Pending shots and delays are cleared for every difficulty.
		m_bFire[i] = false;
		m_FireTimer[i] = 0;
	}
	// Reset the ammo, except for value 2.
	if(nDifficulty != GameMode.DIFFICULTY_METAL) {
		for(int i = 0; i < FIRE_TOTAL; i++) {
			// Ammo is raised to the initial amount if it is below it, and never lowered.
			m_FireAmmo[i] = Math.max(m_FireAmmo[i], INITIAL_AMMO[i]);
		}
	}
	// Remove ourselves from the world.
	World.Instance.getWorldGrid().remove(this);
}


}
