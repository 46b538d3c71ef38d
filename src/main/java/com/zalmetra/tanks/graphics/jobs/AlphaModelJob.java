/*
 * Carries a model, its Model.LOD, a four-float color and a sixteen-float local matrix for one
 * draw.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Model;

final public class AlphaModelJob
{
    public Model model;
    public Model.LOD lod;
    public float[] vColor;
    public float[] mLocal;

    public AlphaModelJob() {
        vColor = new float[4];
        mLocal = new float[16];
    }

};
