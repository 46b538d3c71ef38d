package com.zalmetra.tanks.world;

// struct holding the state of a closest-entity search
public class ClosestRec {
	// fDirX and fDirY are the direction vector toward the target
	public float fDirX, fDirY, fPosX, fPosY;
	public Entity closest;
	/**
	 * Squared, so compare against squared ranges without a square root.
	 */
	public float fSqrDist;
	public float fCosFOV;

}
