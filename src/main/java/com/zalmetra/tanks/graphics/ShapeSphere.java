/*
 * Builds a unit wireframe sphere once, at class load, as vertex pairs drawn with GL_LINES:
 * latitude rings first, then meridians from pole to pole, all around the z axis. Sine and cosine
 * tables for the slice and stack angles feed both passes. RenderWireframe binds the buffer and
 * draws all NumIndices vertices.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Fast wireframe sphere rendering, with a fixed radius r=1.
 */
public final class ShapeSphere {
    /**
     * Only indices up to SLICES and STACKS are used, so both must stay below CACHE_SIZE.
     */
    private static final int CACHE_SIZE = 240;
    private static final float PI;

    static {
        PI = (float) Math.PI;
    }

    /**
     * 11 inner rings of 12 segments plus 12 meridians of 12 segments, at two vertices per segment,
     * give 264 + 288 = 552. This count must change with SLICES or STACKS.
     */
    private static int NumIndices = 552;

    private static FloatBuffer VB = BufferUtils.AllocateDirect(NumIndices * 3 * 4).asFloatBuffer();

    private static final int SLICES = 12;
    private static final int STACKS = 12;

    public static final void RenderWireframe(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VB);

        gl.glDrawArrays(GL10.GL_LINES, 0, NumIndices);
    }

    static {
        int j, i;
        float sinCache1a[] = new float[CACHE_SIZE];
        float cosCache1a[] = new float[CACHE_SIZE];
        float sinCache2a[] = new float[CACHE_SIZE];
        float cosCache2a[] = new float[CACHE_SIZE];
        float sinCache1b[] = new float[CACHE_SIZE];
        float cosCache1b[] = new float[CACHE_SIZE];
        float sinCache2b[] = new float[CACHE_SIZE];
        float cosCache2b[] = new float[CACHE_SIZE];

        float angle;
        float sintemp1, costemp1;
        float radius = 1.0f;

        for (i = 0; i < SLICES; i++) {
            // Slice angles step by 30 degrees around the axis.
            angle = 2 * PI * i / SLICES;
            sinCache1a[i] = (float) Math.sin(angle);
            cosCache1a[i] = (float) Math.cos(angle);
            sinCache2a[i] = sinCache1a[i];
            cosCache2a[i] = cosCache1a[i];
        }

        for (j = 0; j <= STACKS; j++) {
            // Stack angles run from 0 to 180 degrees in 15-degree steps, pole to pole.
            angle = PI * j / STACKS;
            sinCache2b[j] = (float) Math.sin(angle);
            cosCache2b[j] = (float) Math.cos(angle);
            sinCache1b[j] = radius * (float) Math.sin(angle);
            cosCache1b[j] = radius * (float) Math.cos(angle);
        }
        /* Make sure it comes to a point */
        sinCache1b[0] = 0;
        // Float rounding may leave sin at PI slightly nonzero, and zeroing it puts the end pole
        // exactly on the axis.
        sinCache1b[STACKS] = 0;

        // Repeating entry 0 at index SLICES lets the last ring segment close exactly on its
        // starting point.
        sinCache1a[SLICES] = sinCache1a[0];
        cosCache1a[SLICES] = cosCache1a[0];
        sinCache2a[SLICES] = sinCache2a[0];
        cosCache2a[SLICES] = cosCache2a[0];

        /* Rings of constant latitude */
        for (j = 1; j < STACKS; j++) {
            // Stacks 0 and STACKS are skipped because a ring there would collapse to a pole.
            sintemp1 = sinCache1b[j];
            costemp1 = cosCache1b[j];

            for (i = 1; i <= SLICES; i++) {
                VB.put(sinCache1a[i - 1] * sintemp1);
                VB.put(cosCache1a[i - 1] * sintemp1);
                VB.put(costemp1);

                VB.put(sinCache1a[i] * sintemp1);
                VB.put(cosCache1a[i] * sintemp1);
                VB.put(costemp1);
            }
        }

        /* Meridians from pole to pole */
        for (i = 0; i < SLICES; i++) {
            sintemp1 = sinCache1a[i];
            costemp1 = cosCache1a[i];

            for (j = 1; j <= STACKS; j++) {
                VB.put(sinCache1b[j - 1] * sintemp1);
                VB.put(sinCache1b[j - 1] * costemp1);
                VB.put(cosCache1b[j - 1]);

                VB.put(sinCache1b[j] * sintemp1);
                VB.put(sinCache1b[j] * costemp1);
                VB.put(cosCache1b[j]);
            }
        }

        ((Buffer) VB).rewind();
    }
}
