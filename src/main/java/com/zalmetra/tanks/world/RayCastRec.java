package com.zalmetra.tanks.world;

/////////////////////////////////////////////
// Structure holding data on a ray cast for world grid.
/////////////////////////////////////////////

public class RayCastRec {

public int idxCell;
public int mask;
public float[] vPosStart;
public float[] vDir;
public float fLength;
public float fDistCollide;
public boolean bCollide;
public Entity collider;
public Entity exclude;
public byte gridMask;


/**
 * The vectors are preallocated, so callers fill them in place.
 */
public RayCastRec() {
	vPosStart = new float[3];
	vDir = new float[3];
}




}
