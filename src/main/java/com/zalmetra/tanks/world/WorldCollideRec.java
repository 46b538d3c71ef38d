package com.zalmetra.tanks.world;

/////////////////////////////////////////////
// Structure for performing collisions with a world grid.
/////////////////////////////////////////////

public class WorldCollideRec {
    
public float[] mLocal;
/**
 * No constructor: mLocal and entity start null.
 */
public float fRadius2d;
public boolean bCollide;
public Entity entity;
public byte gridMask;

}
