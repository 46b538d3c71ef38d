/*
 * Adds to Entity the enemy's firing and a state-machine record, saved and loaded after the base
 * entity's data. shootAt takes a bullet from the world's enemy bullet pool, places it at the
 * enemy's transform plus an offset rotated into the enemy's orientation, and plays its fire sound;
 * it reports false when the pool yields none. onSpawn sets the firing defaults, and onExplode adds
 * particles and a break-apart effect.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

/**
 * Class to handle enemy tanks
 */
public class Enemy extends Entity {
	/**
	 * Static scratch for the rotated muzzle offset, shared by every Enemy.
	 */
	protected static float[] vOffset = new float[3];
	protected int m_LastFireTick;
	protected int m_BulletType;
	protected float[] m_vBulletOffset = new float[3];
	protected int m_FireDelayTicks;
	protected int m_StatePrev;
	protected int m_State;
	protected int m_StateTick;
	protected int m_StateTimer;

	/**
	 * Empty hooks that subclasses can override for logging and state names.
	 */
	protected void verbose(String msg) {
	}

	protected String stateName(int state) {
		return "Unknown";
	}

	/**
	 * m_StateTick -1 marks that the new state has not yet run a tick.
	 */
	public void changeState(int state) {
		m_StatePrev = m_State;
		m_State = state;
		m_StateTick = -1;
	}

	public boolean shootAt(Entity target) {
		Bullet bullet = (Bullet) World.Instance.getEnemyBullets().spawn(
				m_BulletType);
		if (bullet != null) {
			bullet.setOwner(this, RTTI_PLAYER_FLAG);
			// The bullet copies the enemy's matrix; for m_LOD 2 or more it stays at the enemy's
			// origin without the muzzle offset.
			bullet.setLocal(m_mLocal);
			if (m_LOD < 2) {
				float[] world = bullet.getLocal().getArray();
				// The offset is rotated by the 3x3 part only, so translation is added separately
				// from indices 12-14.
				MathUtils.TransformPoint3x3(world, m_vBulletOffset, vOffset);
				bullet.setPos(world[12] + vOffset[0], world[13] + vOffset[1],
						world[14] + vOffset[2]);
			}

			bullet.playSoundEffect(bullet.getFireSound(), 100.0f);

			return true;
		}

		return false;
	}

	@Override
	public void onSpawn(int type) {
		super.onSpawn(type);
		m_BulletType = Bullet.TYPE_SHELL;
		m_FireDelayTicks = 150;
		m_LastFireTick = 0;
		m_State = 0;
		m_StateTick = -1;
		m_StateTimer = -1;
	}

	@Override
	public void onSaveGame(MemFileWriter memFile) throws IOException {
		super.onSaveGame(memFile);
		memFile.writeInt(m_BulletType);
		memFile.writeFloat(m_vBulletOffset[0]);
		memFile.writeFloat(m_vBulletOffset[1]);
		memFile.writeFloat(m_vBulletOffset[2]);
		memFile.writeInt(m_FireDelayTicks);
		memFile.writeInt(m_LastFireTick);
		memFile.writeInt(m_StatePrev);
		memFile.writeInt(m_State);
		memFile.writeInt(m_StateTick);
		memFile.writeInt(m_StateTimer);
	}

	@Override
	public void onLoadGame(MemFileReader memFile) throws IOException {
		super.onLoadGame(memFile);
		m_BulletType = memFile.readInt();
		m_vBulletOffset[0] = memFile.readFloat();
		m_vBulletOffset[1] = memFile.readFloat();
		m_vBulletOffset[2] = memFile.readFloat();
		m_FireDelayTicks = memFile.readInt();
		m_LastFireTick = memFile.readInt();
		m_StatePrev = memFile.readInt();
		m_State = memFile.readInt();
		m_StateTick = memFile.readInt();
		m_StateTimer = memFile.readInt();
	}

	@Override
	public void onExplode() {
		super.onExplode();

		// spawn the particle effect if the entity has that flag enabled
		if (isFlagEnabled(FLAG_EXPLODE_PARTICLES))
			spawnParticleEffect(ParticleEmitter.TYPE_SPHEREICAL_EXPLODE_LARGE);

		// spawn our explosion effect
		if (m_Model.parts.length > 0) {
			Exploding explode = (Exploding) World.Instance.getExploding()
					.spawn();
			if (explode != null)
				explode.start(this);
		}
	}
}
