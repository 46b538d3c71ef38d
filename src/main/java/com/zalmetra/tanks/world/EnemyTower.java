/*
 * Defines stationary enemies with a rotating turret. onSpawn sets per-type stats. onUpdate turns
 * the turret heading toward the target by up to m_fMaxTurnRate per update, and fires from the
 * enemy bullet pool when the target is within range, the fire delay has elapsed and the turret is
 * aimed within 15 degrees. The turret matrix is rebuilt lazily by cleanTurret from the heading and
 * the tower position when the dirty flag is set, both before a shot and before drawing a LOD that
 * has a special part. Until the target first comes in range, updates run only in alternating
 * blocks of 16 ticks.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.Model;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;

public class EnemyTower extends Enemy {

	public static final int TYPE_AT_GUN = 0;
	public static final int TYPE_LIGHT_TURRET = 1;
	public static final int TYPE_TOTAL = 2;

	private static String[] UNIT_NAMES = { "AT GUN", "LIGHT\nTURRET" };
	private static String[] UNIT_DESC = {
			"The dreaded Anti-Tank Gun can see you coming before you see it.  While not a fast firing unit, a couple of shots will put an end to you.  Make these your first priority.",
			"Short range turret that shoots armor piercing bullets at a high rate of fire.  Make sure you take these out before you get too close or you will pay." };

	public EnemyTower() {
		super();
		m_RTTI = RTTI_ENEMY_TOWER;
		m_mTurret = new Matrix4f();
	}

	@Override
	public void onSpawn(int type) {
		super.onSpawn(type);

		Game game = Game.Instance;
		switch (type) {
		case TYPE_AT_GUN:
			m_Model = game.findModel("artiler-gun-01");
			m_MaxHealth = 40;
			m_fMaxTurnRate = 0.3f;
			m_BulletType = Bullet.TYPE_ARTILLERY;
			// A raw tick count, unlike the light turret's converted delay.
			m_FireDelayTicks = 150;
			m_vBulletOffset[0] = 0;
			m_vBulletOffset[1] = 11.f;
			m_vBulletOffset[2] = 1.2f;
			m_Points = 300;
			break;

		case TYPE_LIGHT_TURRET:
			m_Model = game.findModel("aa-gun-04");
			m_MaxHealth = 20;
			m_fMaxTurnRate = 2.f;
			m_BulletType = Bullet.TYPE_MACHINEGUN;
			m_FireDelayTicks = Game.Seconds2Ticks(0.1f);
			m_vBulletOffset[0] = 0;
			m_vBulletOffset[1] = 3.f;
			m_vBulletOffset[2] = 1.0f;
			m_Points = 200;
			break;
		}

		m_Geom = m_Model.geom;
		m_Health = m_MaxHealth;

		m_ExplodeSoundID = Game.EFFECT_EXPLODE_LARGE;

		m_bTrackingTarget = false;
		m_fTurretHeading = 0.f;
		m_bDirtyTurret = true;
		m_mTurret.setIdentity();

		// Much farther LOD distances than tanks use.
		setLODValues(80, 160, 320, 400);
	}

	/**
	 * Rebuilds the rotation from the heading and copies the tower's translation (elements 12–14).
	 * This must run before m_mTurret is read.
	 */
	private void cleanTurret() {
		if (m_bDirtyTurret) {
			MathUtils.HeadingToMatrix(m_fTurretHeading, m_mTurret);
			float[] t = m_mTurret.getArray();
			System.arraycopy(m_mLocal.getArray(), 12, t, 12, 3);
			m_bDirtyTurret = false;
		}
	}

	/**
	 * Marks the matrix dirty so the next cleanTurret rebuilds it.
	 */
	public void setTurretHeading(float fHeading) {
		m_fTurretHeading = fHeading;
		m_bDirtyTurret = true;
	}

	public float getTurretHeading() {
		return m_fTurretHeading;
	}

	@Override
	public void onSaveGame(MemFileWriter memFile) throws IOException {
		super.onSaveGame(memFile);
	}

	@Override
	public void onLoadGame(MemFileReader memFile) throws IOException {
		super.onLoadGame(memFile);
	}

	private boolean m_bDirtyTurret;
	private boolean m_bTrackingTarget;
	private float m_fTurretHeading;
	private Matrix4f m_mTurret;

	@Override
	public boolean onUpdate(int tick) {
		if (!super.onUpdate(tick))
			return false;

		// until a target is tracked, only check on alternating blocks of 16 ticks
		if (!m_bTrackingTarget && ((m_ID + tick) & 16) != 0) {
			// Adding m_ID staggers towers across ticks; for example, sums 0–15 run, 16–31 skip and
			// 32–47 run.
			return true;
		}

		float[] mMe = m_mLocal.getArray();
		float[] t = m_Target.getLocal().getArray();
		float sqrDist = MathUtils.SqrDistance(mMe, 12, t, 12);
		float targetHdg = MathUtils.VecToHeading(t[12] - mMe[12], t[13] - mMe[13]);

		// track turret
		m_fTurretHeading = MathUtils.TurnToHeading(m_fTurretHeading, targetHdg, m_fMaxTurnRate);
		// Marked dirty on every active update because the heading may have changed.
		m_bDirtyTurret = true;

		// Tracking turns on once the target is in range, even without a shot; only onSpawn clears
		// it again.
		if (sqrDist < Bullet.GetMaxSqrRange(m_BulletType)) {
			// time to fire ?
			if ((tick - m_LastFireTick) > m_FireDelayTicks) {

				// Aim is judged by the turret heading, not the tower body.
				if (MathUtils.HeadingDiff(m_fTurretHeading, targetHdg) < 15.f) {
					// If spawn yields no bullet, m_LastFireTick is left unchanged and firing is
					// retried on the next update.
					Bullet b = (Bullet) World.Instance.getEnemyBullets().spawn(m_BulletType);
					if (b != null) {
						// set bullet parameters
						cleanTurret();
						// cleanTurret must run first, because the turret matrix becomes the
						// bullet's orientation.
						b.setOwner(this, RTTI_PLAYER_FLAG);
						b.setLocal(m_mTurret);

						// add trajectory dispersion
						if (m_BulletType == Bullet.TYPE_MACHINEGUN) {
							// Machine-gun jitter of ±1.5 sideways and ±0.5 vertically is applied
							// before the offset is rotated into turret space.
							vOffset[0] = m_vBulletOffset[0] + MathUtils.RandRange(-1.5f, 1.5f);
							vOffset[1] = m_vBulletOffset[1];
							vOffset[2] = m_vBulletOffset[2] + MathUtils.RandRange(-0.5f, 0.5f);
							MathUtils.TransformPoint3x3(m_mTurret.getArray(), vOffset, vOffset);
						} else {
							MathUtils.TransformPoint3x3(m_mTurret.getArray(), m_vBulletOffset, vOffset);
						}
						// Spawns at the tower position plus the rotated muzzle offset.
						b.setPos(mMe[12] + vOffset[0], mMe[13] + vOffset[1], mMe[14] + vOffset[2]);
						b.playSoundEffect(b.getFireSound(), 100);
						m_LastFireTick = tick;
					}
				}
			}

			// track the target
			m_bTrackingTarget = true;
		}

		return true;
	}

	@Override
	public void onRender(RenderJob rJob) {
		if (m_LOD < 4) {
			final float[] worldMatrix = m_mLocal.getArray();
			if (rJob.m_Camera.isSphereInFrustum(worldMatrix, m_Geom.fRadius2d)) {
				Model.LOD lod = m_Model.lods[m_LOD];
				// Only a LOD with a special part needs the turret matrix refreshed before drawing.
				if (lod.special != null) {
					cleanTurret();
				}

				rJob.pushTower(m_Model, lod, worldMatrix, m_mTurret.getArray());
			}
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
	 * Matches model names exactly and case-sensitively, returning -1 for others.
	 */
	public static final int TypeFromName(final String name) {
		if (name.equals("artiler-gun-01"))
			return TYPE_AT_GUN;
		else if (name.equals("aa-gun-04"))
			return TYPE_LIGHT_TURRET;
		else
			return -1;
	}
}
