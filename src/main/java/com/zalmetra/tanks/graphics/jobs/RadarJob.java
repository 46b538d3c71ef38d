/*
 * Holds radar drawing data: direct vertex and color buffers, an index buffer field, an index
 * count, and the player position, origin and heading as floats.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

final public class RadarJob
{
    public FloatBuffer vb;
    public ByteBuffer cb;
    public ShortBuffer ib;
    public int numIndices;
    public float xPlayer;
    public float yPlayer;
    public float xOrigin;
    public float yOrigin;
    public float fHeading;

    public RadarJob ( ) {
        // The 3696 bytes, viewed as floats, give 924 floats of vertex data; colors stay as 1232
        // raw bytes.
        vb = BufferUtils.AllocateDirect( 3696 ).asFloatBuffer();
        cb = BufferUtils.AllocateDirect( 1232 );
    }

};
