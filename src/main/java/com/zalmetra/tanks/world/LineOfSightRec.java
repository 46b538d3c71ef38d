package com.zalmetra.tanks.world;

/**
 * Mutable record with public fields and no defaults beyond Java zero values.
 */
public class LineOfSightRec
  {
  public float   fX1,fY1,fX2,fY2; // the line start-end points, in world space
  public float   fDistance;       // the distance that I could see
  public int     idxCell;         // index in terms of where I disappeared from view
  public boolean bCollide;        // did I collide with something?
  }
