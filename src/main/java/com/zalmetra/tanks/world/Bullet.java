/*
 * Moves projectiles whose speed, damage, lifetime, model and sounds come from a static table
 * indexed by type. Each onUpdate counts the bullet's life, steers it toward m_Target through two
 * PID controllers if it has one, then casts a ray of one tick's travel along its forward axis. The
 * bullet advances to just short of any hit; a hit entity is told through onHitByBullet and the
 * owner through onMyBulletHit, while a hit grid cell or a drop below z = 0 makes it explode.
 * Models are drawn when present, otherwise a line from last tick's position.
 */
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

public class Bullet extends Entity {
  
  public static final int TYPE_PLAYER_SHELL       = 0;
  public static final int TYPE_PLAYER_MISSILE     = 1;
  public static final int TYPE_SHELL_LIGHT        = 2;
  public static final int TYPE_SHELL              = 3;
  public static final int TYPE_SHELL_HEAVY        = 4;
  public static final int TYPE_ARTILLERY          = 5;
  public static final int TYPE_MACHINEGUN         = 6;
  public static final int TYPE_TOTAL              = 7;

  /**
   * Turns per-second table values into per-tick ones at 30 ticks a second; e.g. speed 40 and 3.0 s
   * give 1.333 per tick, 90 ticks and a range of 120 (squared 14400).
   */
  private static final class Config {
    final String modelName;
    final float  fTurnRate;
    final float  fSpeed;
    final int    damage;
    final int    lifeTicks;
    final float  fMaxRange;
    final float  fMaxSqrRange;
    final int    fireSound;
    final int    explodeSound;

    public Config(
      String modelName,
      float  fTurnRate,
      float  fSpeed,
      int    damage,
      float  lifeSec,
      int    fireSound,
      int    explodeSound)
    {
      this.modelName    = modelName;
      this.fTurnRate    = fTurnRate;
      this.fSpeed       = fSpeed / 30.0f;
      this.damage       = damage;
      // The cast truncates, so fractional tick counts round down.
      this.lifeTicks    = (int)(30.0f * lifeSec);
      this.fMaxRange    = (float)lifeTicks * this.fSpeed;
      this.fMaxSqrRange = MathUtils.Square(fMaxRange);
      this.fireSound    = fireSound;
      this.explodeSound = explodeSound;
    }
  }
  
  /**
   * Rows must stay in the order of the TYPE_ constants, since m_Type indexes them directly; the
   * last row has no model, so it is drawn as a line.
   */
  private static final Config[] Configs = {
    new Config( "shell-01"  , (        0.0f ), ( 40.0f ),  20, 3.0f, 0, 2 ),
    new Config( "missile-01", (        3.0f ), ( 60.0f ),  60, 3.0f, 1, 2 ),
    new Config( "shell-01"  , (        0.0f ), ( 45.0f ),  10, 2.5f, 0, 2 ),
    new Config( "shell-01"  , (        0.0f ), ( 36.0f ),  20, 4.5f, 0, 2 ),
    new Config( "shell-01"  , (        0.0f ), ( 30.0f ),  40, 4.5f, 0, 2 ),
    new Config( "shell-02"  , (        0.0f ), ( 30.0f ),  80,10.0f, 0, 2 ),
    new Config( null        , (        0.0f ), ( 50.0f ), 1, 2.0f, -1, -1 ),
  };

  /**
   * Scratch values shared by all bullets for building the pitch rotation; nothing in them carries
   * from one call to the next.
   */
  private static Vector3f  vAxis     = new Vector3f();
  private static Matrix4f  mPitch    = new Matrix4f();

  private Entity           m_Owner;
  /**
   * Bit n set means entities whose RTTI is n take damage from this bullet.
   */
  private int              m_DamageMask;
  private int              m_LifeTicks;
  private int              m_MaxLifeTicks;
  private int              m_Damage;
  private RayCastRec       m_RayCast = new RayCastRec();
  
  private PIDCntrl         m_HeadingPID = new PIDCntrl(2);
  private PIDCntrl         m_PitchPID   = new PIDCntrl(2);
  private float            m_fPitch;
  
  private int              m_FireSound;
  
  /**
   * Position at the start of this tick's move, used as the start of the drawn line.
   */
  private float[]          m_vPrevPos = new float[3];

  /**
   * Only the fourth byte differs: 0 at the previous position, 255 at the current one.
   */
  private static final byte[] lineColorStart = new byte[] {(byte)255,(byte)255,(byte)255,(byte)0};
  private static final byte[] lineColorEnd   = new byte[] {(byte)255,(byte)255,(byte)255,(byte)255};

  public Bullet()
  {
    m_RTTI = RTTI_BULLET;
    m_RayCast.mask = 61695;
  }

  public void onSpawn(int type)
  {
    super.onSpawn(type);

    // A type outside 0 to TYPE_TOTAL - 1 makes this index throw.
    Config config  = Configs[m_Type];
    m_Model        = Game.Instance.findModel(config.modelName);
    m_fSpeed       = config.fSpeed;
    m_fMaxTurnRate = config.fTurnRate;
    m_ExplodeSoundID = config.explodeSound;
    // Geometry is null for the model-less type, so m_Geom is only read in onRender after m_Model
    // is checked.
    m_Geom         = (m_Model != null) ? m_Model.geom : null;
    m_Owner        = null;
    // Damage mask resets to 0, so until setOwner is called every hit deals 0 damage.
    m_DamageMask   = 0;
    m_FireSound    = config.fireSound;
    m_LifeTicks    = 0;
    m_MaxLifeTicks = config.lifeTicks;
    m_Damage       = config.damage;
    
    m_fPitch       = 0.0f;
    m_HeadingPID.clear();
    m_PitchPID.clear();
    m_HeadingPID.tune(1.0f, 0.5f, 1.0f);
    m_PitchPID.tune(1.0f, 0.5f, 1.0f);

    setLODValues(40.0F, 60.0F, 80.0F, 300.0F);
  }
  
  public void setOwner(Entity owner, int damageMask)
  {
    m_Owner      = owner;
    m_DamageMask = damageMask;
  }
  
  public Entity getOwner()
  {
    return m_Owner;
  }
  
  public int getDamage()
  {
    return m_Damage;
  }
  
  public int getFireSound()
  {
    return m_FireSound;
  }

  public void onSaveGame(MemFileWriter memFile) throws IOException
  {
    super.onSaveGame(memFile);

    // The owner is stored by ID, -1 when there is none, and resolved again through
    // Entity.GetFromID on load.
    memFile.writeInt((m_Owner != null) ? m_Owner.getID() : -1);
    memFile.writeInt(m_DamageMask);
    memFile.writeInt(m_LifeTicks);
  }
  
  public void onLoadGame(MemFileReader memFile) throws IOException
  {
    super.onLoadGame(memFile);

    m_Owner        = Entity.GetFromID(memFile.readInt());
    m_DamageMask   = memFile.readInt();
    m_LifeTicks    = memFile.readInt();

    // m_Type must already be restored by super.onLoadGame, since the values not saved are rebuilt
    // from its table row.
    Config config  = Configs[m_Type];
    m_FireSound    = config.fireSound;
    m_MaxLifeTicks = config.lifeTicks;
    m_Damage       = config.damage;
  }

  public boolean onUpdate(int tick)
  {
    if (!super.onUpdate(tick))
      return false;

    // Pre-increment means a bullet with 90 life ticks updates 90 times and is cleared at the 91st.
    if (++m_LifeTicks > m_MaxLifeTicks) {
      clearFlags(FLAG_ALIVE);
      return false;
    }

    float[] mLocal = m_mLocal.getArray();

    if (m_Target != null) {
      // MISSILE MOVE --------------------------------------------------
      float fPosX = mLocal[12];
      float fPosY = mLocal[13];
      float fPosZ = mLocal[14];

      float[] mTarget = m_Target.getLocal().getArray();
      float fDiffX = (mTarget[12] - fPosX); // DeltaX
      float fDiffY = (mTarget[13] - fPosY); // DeltaY     
      float fDiffZ = (mTarget[14] - fPosZ); // DeltaZ
      
      float fHeadingTo = MathUtils.VecToHeading(fDiffX, fDiffY);
      float fHeading   = getHeading();
      // The heading error is passed through the PID and then clamped, so types with a turn rate of
      // 0 never turn even when they have a target.
      float fHeadingRate = MathUtils.ShortestDirToHeading(fHeading, fHeadingTo);
      fHeadingRate = m_HeadingPID.update(fHeadingRate);
      fHeadingRate = MathUtils.Clamp(fHeadingRate, -m_fMaxTurnRate, m_fMaxTurnRate);
      fHeading += fHeadingRate;
      
      // Feeding VecToHeading the height difference and the horizontal distance yields the pitch
      // angle toward the target, not a distance.
      float fDistXY    = MathUtils.VecToHeading(fDiffZ, (float)Math.sqrt(fDiffX*fDiffX + fDiffY*fDiffY));
      float fPitchRate = MathUtils.ShortestDirToHeading(m_fPitch, fDistXY);
      fPitchRate = m_PitchPID.update(fPitchRate);
      float fMaxTurnRate = m_fMaxTurnRate;
      m_fPitch += MathUtils.Clamp(fPitchRate, -fMaxTurnRate, fMaxTurnRate);
      // Pitch is clamped to the same per-tick turn rate as heading, then wrapped back into the
      // heading range.
      m_fPitch  = MathUtils.NormalizeHeading(m_fPitch);
      
      // Rebuilding the rotation overwrites the translation, so the position saved above is written
      // back below.
      Matrix4f.createRotationZ(MathUtils.ToRadians(-fHeading), m_mLocal);
      // After the heading rotation the first column is the local x axis, so the pitch tilts the
      // nose up or down about it.
      vAxis.set(mLocal[0], mLocal[1], mLocal[2]);
      Matrix4f.createRotation(vAxis, MathUtils.ToRadians(m_fPitch), mPitch);
      Matrix4f.multiply(mPitch, m_mLocal, m_mLocal);
      
      mLocal[12] = fPosX;
      mLocal[13] = fPosY;
      mLocal[14] = fPosZ;
    }

    // LINE -------------------------------------------------------------
    System.arraycopy(mLocal, 12, m_vPrevPos, 0, 3);
  
    // RAYCAST ----------------------------------------------------------
    System.arraycopy(mLocal,  12, m_RayCast.vPosStart, 0, 3);
    // Elements 4 to 6 are the local y axis, which the bullet treats as forward.
    System.arraycopy(mLocal,   4, m_RayCast.vDir, 0, 3);
    // Ray length is one tick's travel, so a fast bullet cannot skip over a thin target between
    // ticks.
    m_RayCast.fLength    = m_fSpeed;
    // Excluding the owner keeps a bullet from hitting its own shooter as it leaves the barrel.
    m_RayCast.exclude    = m_Owner;
    m_RayCast.gridMask   = m_GridCollideMask;
    // m_RayCast is reused every tick, so its results are reset before casting.
    m_RayCast.bCollide   = false;
    m_RayCast.fDistCollide = Float.MAX_VALUE;
    m_RayCast.collider = null;
    m_RayCast.idxCell = -1;

    World.Instance.rayCast(m_RayCast);

    // DETECTED COLLISION -------------------------------------------------
    float fRayLength;
    if (!m_RayCast.bCollide) {
      fRayLength = m_RayCast.fLength;
    } else {
      // The bullet stops 0.1 short of the hit point, never moving backwards when the hit is closer
      // than that.
      fRayLength = m_RayCast.fDistCollide - 0.1f;
      if (fRayLength < 0.0f)
        fRayLength = 0.0f;
    }
    
    float[] fRayDir = m_RayCast.vDir;
    mLocal[12] += fRayDir[0] * fRayLength;
    mLocal[13] += fRayDir[1] * fRayLength;
    mLocal[14] += fRayDir[2] * fRayLength;
    
    onMoved();
    
    Entity collider = m_RayCast.collider;
    if (collider != null) {
      // The collider's RTTI selects a bit of the mask; e.g. RTTI 3 tests bit value 8, and a clear
      // bit turns the hit into 0 damage.
      int damage = (m_DamageMask & (1 << collider.getRTTI())) != 0
        ? m_Damage : 0;
      collider.onHitByBullet(this, damage);
      if (m_Owner != null)
        m_Owner.onMyBulletHit(collider);
    } else if ((m_RayCast.idxCell != -1) || (mLocal[14] < 0.0f)) {
      onExplode();
    }

    return true;
  }
  
  public void onRender(RenderJob rJob)
  {
    // LOD index 4 or higher draws nothing.
    if (m_LOD < 4) {
      float[] mLocal = m_mLocal.getArray();
      if (m_Model != null) {
        // The model is culled with a sphere of its 2D radius around the bullet's position.
        if (rJob.m_Camera.isSphereInFrustum(mLocal, m_Geom.fRadius2d))
          rJob.pushModel(m_Model, m_Model.lods[m_LOD], mLocal);
      } else {
        // Draws the segment covered this tick, from the previous position to the current
        // translation.
        rJob.pushLine(m_vPrevPos, 0, mLocal, 12, lineColorStart, lineColorEnd);
      }
    }
  }
  
  public void onExplode()
  {
    super.onExplode();
    
    // The machine-gun type spawns no particles.
    if (isFlagEnabled(FLAG_EXPLODE_PARTICLES)) {
      switch (m_Type) {
      case TYPE_PLAYER_SHELL:
      case TYPE_PLAYER_MISSILE:
      case TYPE_SHELL_LIGHT:
      case TYPE_SHELL:
      case TYPE_SHELL_HEAVY:
      case TYPE_ARTILLERY:
        spawnParticleEffect(ParticleEmitter.TYPE_SPHEREICAL_EXPLODE_SMALL);
        break;
      case TYPE_MACHINEGUN:
        break;
      }
    }
  }
  
  /**
   * The squared range lets callers compare against squared distances without taking a square root.
   */
  public static float GetMaxSqrRange(int type)
  {
    return Configs[type].fMaxSqrRange;
  }
  
  public static float GetMaxRange(int type)
  {
    return Configs[type].fMaxRange;
  }
}
