/*
 * Holds a texture, an index count, a local matrix and three direct buffers sized once at
 * construction: positions as 840 floats from 3360 bytes, colors as 1120 raw bytes, and texture
 * coordinates as 560 floats from 2240 bytes.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final public class PEmitterJob
{
    public Texture texture;
    public int numIndices;
    public FloatBuffer vb;
    public ByteBuffer cb;
    public FloatBuffer tcb;
    public float[] mLocal;

    public PEmitterJob() {
        vb = BufferUtils.AllocateDirect( 3360 ).asFloatBuffer();
        cb = BufferUtils.AllocateDirect( 1120 );
        tcb = BufferUtils.AllocateDirect( 2240 ).asFloatBuffer();
        mLocal = new float[16];
    }

};
