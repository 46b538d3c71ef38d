/*
 * A static world obstacle. On spawn it picks a rock model and a random maximum health by type,
 * sets its LOD distances, and starts at full health with the model's geometry.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.utils.MathUtils;

public class Obstacle extends Entity
  {
  // -- Statics
  public static final int TYPE_ROCK1      = 0;
  public static final int TYPE_ROCK2      = 1;
  public static final int TYPE_TOTAL      = 2;

  // -- Methods
  public Obstacle()
    {
    m_RTTI = RTTI_OBSTCALE;
    }

  @Override
  public void onSpawn(int type)
    {
    super.onSpawn(type);

    Game game = Game.Instance;

    switch(m_Type)
      {
      case TYPE_ROCK1: m_Model = game.findModel("rock-01");
                       m_MaxHealth = MathUtils.RandRange(50,500);
                       break;
      case TYPE_ROCK2: m_Model = game.findModel("rock-02");
                       m_MaxHealth = MathUtils.RandRange(20,200);
                       break;
      }

    setLODValues(40.0f,60.0f,100.0f,300.0f);

    // initial health and geometry
    m_Health = m_MaxHealth;
    m_Geom = m_Model.geom;
    }

  /**
   * Matching is exact and case-sensitive; any other name returns -1, and a null name throws
   * NullPointerException.
   */
  public static final int TypeFromName(String name)
    {
    if(name.equals("Rock-01")) return(TYPE_ROCK1);
    if(name.equals("Rock-02")) return(TYPE_ROCK2);
    return(-1);
    }
  }
