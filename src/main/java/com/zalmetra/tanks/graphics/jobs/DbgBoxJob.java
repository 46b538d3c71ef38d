/*
 * Describes one box by a three-float position, a three-float scale and a four-float color, all
 * allocated in the constructor.
 */
package com.zalmetra.tanks.graphics.jobs;

final public class DbgBoxJob
{
    public float[] vPos;
    public float[] vScale;
    public float[] vColor;

    public DbgBoxJob() {
        vPos = new float[3];
        vScale = new float[3];
        vColor = new float[4];
    }

};
