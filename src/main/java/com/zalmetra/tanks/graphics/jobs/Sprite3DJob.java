/*
 * Batches up to MAX_SPRITE_CAPACITY sprites as ints in direct buffers, with one texture and an
 * index count shared by the batch.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

final public class Sprite3DJob
{
    public static final int MAX_SPRITE_CAPACITY = 50;

    public Texture texture;
    public int numIndices;
    public IntBuffer vb;
    public IntBuffer tcb;
    public ByteBuffer cb;

    public Sprite3DJob() {
        // The buffer sizes divide evenly by the sprite capacity. 2400 bytes give 600 ints and 1600
        // bytes give 400, so with 800 color bytes each of the 50 sprites gets 12 vertex ints, 8
        // texture ints and 16 color bytes. That is the same shape as the one-quad arrays
        // ForceField passes to pushSprite3D.
        vb = BufferUtils.AllocateDirect( 2400 ).asIntBuffer();
        vb.rewind();
        tcb = BufferUtils.AllocateDirect( 1600 ).asIntBuffer();
        tcb.rewind();
        cb = BufferUtils.AllocateDirect( 800 );
        cb.rewind();
    }

};
