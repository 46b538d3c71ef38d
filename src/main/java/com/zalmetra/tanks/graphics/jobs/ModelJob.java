/*
 * Holds a model, its chosen Model.LOD and a sixteen-float local matrix for one draw.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Model;

final public class ModelJob
{
    public Model model;
    public Model.LOD lod;
    public float[] mLocal;

    public ModelJob() {
        mLocal = new float[16];
    }

};
