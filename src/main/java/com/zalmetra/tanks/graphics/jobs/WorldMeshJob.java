/*
 * Pairs a Mesh with a bFog flag; the constructor allocates nothing, so mesh stays null until it is
 * set.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Mesh;

final public class WorldMeshJob
{
    public Mesh mesh;
    public boolean bFog;

    public WorldMeshJob() {
    }

};
