/*
 * Bundles a texture with vertex and texture-coordinate byte buffers for one draw, derives the
 * vertex count from the vertex buffer's size, and frees both buffers through BufferUtils on
 * unload.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Contains the data required for a single mesh render.
 */
public final class Mesh {
    public final Texture texture;
    public final ByteBuffer vb;
    public final ByteBuffer tcb;
    public final int numIndices;
    public final float [] vMin = new float[3];
    public final float [] vMax = new float[3];

    public Mesh(Texture texture, ByteBuffer vb, ByteBuffer tcb) {
        this.texture = texture;
        this.vb = vb;
        this.tcb = tcb;
        // There is one entry per 12 bytes, so a 36-byte buffer gives 3.
        this.numIndices = vb.capacity() / 12;
    }

    public void unload() {
        BufferUtils.FreeDirectBuffer(vb);
        BufferUtils.FreeDirectBuffer(tcb);
    }
}
