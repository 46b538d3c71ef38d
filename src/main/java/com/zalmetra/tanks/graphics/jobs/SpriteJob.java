/*
 * Float version of the sprite batch: one texture, an index count and direct buffers for up to
 * MAX_SPRITE_CAPACITY sprites.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final public class SpriteJob
{
    public static final int MAX_SPRITE_CAPACITY = 50;

    public Texture texture;
    public int numIndices;
    public FloatBuffer vb;
    public FloatBuffer tcb;
    public ByteBuffer cb;

    public SpriteJob() {
        // 2400 bytes give 600 floats and 1600 bytes give 400, so with 800 color bytes each of the
        // 50 sprites gets 12 position floats, 8 texture floats and 16 color bytes.
        vb = BufferUtils.AllocateDirect( 2400 ).asFloatBuffer();
        vb.rewind();
        tcb = BufferUtils.AllocateDirect( 1600 ).asFloatBuffer();
        tcb.rewind();
        cb = BufferUtils.AllocateDirect( 800 );
        cb.rewind();
    }

};
