/*
 * Holds a tower model, its Model.LOD and two sixteen-float matrices, mLocal and mTurret, allocated
 * once per instance.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Model;

final public class TowerJob
{
    public Model model;
    public Model.LOD lod;
    public float[] mLocal;
    public float[] mTurret;

    public TowerJob() {
        mLocal = new float[16];
        mTurret = new float[16];
    }

};
