/*
 * Holds one tank draw: its model, an int level of detail rather than a Model.LOD, an fTrackCoords
 * value, a shadow flag and a local matrix.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Model;
import com.zalmetra.tanks.graphics.Texture;

final public class TankJob
{
    /**
     * Static, so a single shadow texture is shared by every TankJob.
     */
    public static Texture ShadowTexture;

    public Model model;
    public int lod;
    public float fTrackCoords;
    public boolean bShadow;
    public float[] mLocal;

    public TankJob() {
        mLocal = new float[16];
    }

};
