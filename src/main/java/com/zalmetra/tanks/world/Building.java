/*
 * Gives each building type its model, health, score and LOD distances when spawned, and sinks it
 * when it explodes. onSpawn sets a per-tick fall speed from the model's height, and
 * onSaveGame/onLoadGame keep that value. After onExplode sets FLAG_EXPLODING, each onUpdate shakes
 * the building sideways and lowers it until its top is more than 2 units below zero. TypeFromName
 * maps the same model names used in onSpawn back to their type indexes.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

public class Building extends Entity {

  /**
   * The type values are consecutive indexes from 0, and TYPE_TOTAL equals the count of types above
   * it (eight).
   */
  public static final int TYPE_COM_TOWER        = 0;
  public static final int TYPE_OIL_TANK         = 1;
  public static final int TYPE_GENERATOR        = 2;
  public static final int TYPE_TANK_SPAWNER     = 3;
  public static final int TYPE_TANK_SPAWNER1    = 4;
  public static final int TYPE_TANK_SPAWNER2    = 5;
  public static final int TYPE_ADV_TANK_FACTORY = 6;
  public static final int TYPE_RESEARCH         = 7;
  public static final int TYPE_TOTAL            = 8;
  
  /**
   * Distance the building drops per tick while exploding; it is set in onSpawn and persisted in
   * saves.
   */
  private float m_fExplodeFallSpeed;

  public Building()
  {
    m_RTTI = RTTI_BUILDING;
  }

  public void onSpawn(int type)
  {
    super.onSpawn(type);

    Game game = Game.Instance;
    // There is no default branch, so the type must be one of TYPE_COM_TOWER to TYPE_RESEARCH.
    // Otherwise m_Model is never assigned here and the m_Geom line below reads it anyway.
    switch (m_Type) {
    case TYPE_COM_TOWER:
      m_Model     = game.findModel("building-03");
      m_MaxHealth = 80;
      m_Points    = 500;
      setLODValues(80.0F, 160.0F, 320.0F, 600.0F);
      break;
      
    case TYPE_OIL_TANK:
      m_Model     = game.findModel("oiltank");
      m_MaxHealth = 40;
      m_Points    = 100;
      setLODValues(80.0F, 160.0F, 320.0F, 500.0F);
      break;

    case TYPE_GENERATOR:
      m_Model     = game.findModel("generator");
      m_MaxHealth = 60;
      m_Points    = 500;
      setLODValues(40.0F, 80.0F, 140.0F, 400.0F);
      break;

    case TYPE_TANK_SPAWNER:
      m_Model     = game.findModel("building-02");
      m_MaxHealth = 80;
      m_Points    = 300;
      setLODValues(80.0F, 160.0F, 320.0F, 500.0F);
      break;

    case TYPE_TANK_SPAWNER1:
      m_Model     = game.findModel("building-07");
      m_MaxHealth = 80;
      m_Points    = 300;
      setLODValues(80.0F, 160.0F, 320.0F, 500.0F);
      break;

    case TYPE_TANK_SPAWNER2:
      m_Model     = game.findModel("building-11");
      m_MaxHealth = 80;
      m_Points    = 300;
      setLODValues(80.0F, 160.0F, 320.0F, 500.0F);
      break;

    case TYPE_ADV_TANK_FACTORY:
      m_Model     = game.findModel("building-05");
      m_MaxHealth = 180;
      m_Points    = 750;
      setLODValues(80.0F, 160.0F, 320.0F, 600.0F);
      break;

    case TYPE_RESEARCH:
      m_Model     = game.findModel("building-09");
      m_MaxHealth = 180;
      m_Points    = 750;
      setLODValues(80.0F, 160.0F, 320.0F, 600.0F);
      break;
    }
    m_Geom   = m_Model.geom;
    m_Health = m_MaxHealth;
    
    // A height of 2 × vExtents[2] is sunk in 45 ticks; e.g. vExtents[2] = 9 gives 18/45 = 0.4 per
    // tick, and from z = 0 the stop test in onUpdate first passes after 51 ticks (z = -20.4, top
    // at -2.4).
    m_fExplodeFallSpeed = m_Geom.vExtents[2] * 2.0f / 45.0f;
  }
  
  public void onSaveGame(MemFileWriter memFile) throws IOException
  {
    super.onSaveGame(memFile);

    // onLoadGame reads this float back right after the superclass data, so both methods must keep
    // the same order.
    memFile.writeFloat(m_fExplodeFallSpeed);
  }
  
  public void onLoadGame(MemFileReader memFile) throws IOException
  {
    super.onLoadGame(memFile);

    m_fExplodeFallSpeed = memFile.readFloat();
  }

  public boolean onUpdate(int tick)
  {
    if (!super.onUpdate(tick))
      return false;

    // FLAG_EXPLODING is set by onExplode and marks a building that is still sinking.
    if (isFlagEnabled(FLAG_EXPLODING)) {
      // Elements 12 to 14 of the local matrix hold the translation; x and y get a new random ±0.5
      // jitter each tick to shake the building as it sinks.
      float[] mLocal = m_mLocal.getArray();
      mLocal[12] += MathUtils.RandRange(-0.5f, 0.5f);
      mLocal[13] += MathUtils.RandRange(-0.5f, 0.5f);
      mLocal[14] -= m_fExplodeFallSpeed;
      // The top of the model (z plus full height) must fall below -2 before sinking stops, so the
      // building ends fully under ground.
      if ((mLocal[14] + m_Geom.vExtents[2] * 2.0f) < -2.0f)
        clearFlags(FLAG_EXPLODING);
      onMoved(FLAG_DIRTY_INVLOCAL);
    }

    return true;
  }
  
  public void onExplode()
  {
    super.onExplode();
  
    enableFlags(FLAG_EXPLODING);
    
    // The effect may not be created; then the camera-based placement below is skipped.
    ParticleEmitter emitter = spawnParticleEffect(ParticleEmitter.TYPE_GROUND_EXPLODE);
    if (emitter != null) {
      float[] vCamera = Camera.GetActive().getWorld().getArray();
      float[] mMatrix = m_mLocal.getArray();
      float fDistCamera = MathUtils.Distance2d(
        vCamera, 12,
        mMatrix, 12
      );
      // The offset is the smaller of the footprint radius and the 2D camera distance minus 2; e.g.
      // radius 10 with the camera 7 units away gives 5.
      emitter.setViewOffset(Math.min(m_Geom.fRadius2d, fDistCamera - 2.0f));
      emitter.setSpread(m_Geom.fRadius2d * 0.5f); 
      // Element 14 of the emitter's local matrix is its z translation, set to 1 above the ground.
      emitter.getLocal().set(14, 1.0f);
    }
  }
  
  /**
   * Matching ignores case, and any name not listed returns -1.
   */
  public static int TypeFromName(String name)
  {
    if (name.equalsIgnoreCase("building-03")) {
      return TYPE_COM_TOWER;
    }
    if (name.equalsIgnoreCase("oiltank")) {
      return TYPE_OIL_TANK;
    }
    if (name.equalsIgnoreCase("generator")) {
      return TYPE_GENERATOR;
    }
    if (name.equalsIgnoreCase("building-02")) {
      return TYPE_TANK_SPAWNER;
    }
    if (name.equalsIgnoreCase("building-07")) {
      return TYPE_TANK_SPAWNER1;
    }
    if (name.equalsIgnoreCase("building-11")) {
      return TYPE_TANK_SPAWNER2;
    }
    if (name.equalsIgnoreCase("building-05")) {
      return TYPE_ADV_TANK_FACTORY;
    }
    if (name.equalsIgnoreCase("building-09")) {
      return TYPE_RESEARCH;
    }
    
    return -1;
  }
}
