/*
 * Draws the 12 edges of a unit cube centred on the origin as GL_LINES. The static direct buffers
 * are filled once by the class's static initializer.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ShapeBox {
    /**
     * Eight corners of three 4-byte floats each make 96 bytes.
     */
    private static FloatBuffer VB = BufferUtils.AllocateDirect(8 * 3 * 4).asFloatBuffer();
    private static ShortBuffer IB;

    public static final void RenderCenteredWireframe(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VB);

        gl.glDrawElements(GL10.GL_LINES, IB.capacity(), GL10.GL_UNSIGNED_SHORT, IB);
    }

    static {
        // Corners 0 to 3 lie on the y=-0.5 face, and corners 4 to 7 repeat their x and z on y=0.5,
        // so corners i and i+4 form a vertical edge.
        VB.put(-.5f);
        VB.put(-.5f);
        VB.put(-.5f);

        VB.put(.5f);
        VB.put(-.5f);
        VB.put(-.5f);

        VB.put(.5f);
        VB.put(-.5f);
        VB.put(.5f);

        VB.put(-.5f);
        VB.put(-.5f);
        VB.put(.5f);

        VB.put(-.5f);
        VB.put(.5f);
        VB.put(-.5f);

        VB.put(.5f);
        VB.put(.5f);
        VB.put(-.5f);

        VB.put(.5f);
        VB.put(.5f);
        VB.put(.5f);

        VB.put(-.5f);
        VB.put(.5f);
        VB.put(.5f);
        ((Buffer) VB).rewind();

        // Twelve edges of two short indices each: the bottom loop, the top loop, then the four
        // verticals.
        IB = BufferUtils.AllocateDirect(24 * 2).asShortBuffer();
        IB.put(new short[] {
                0, 1,
                1, 2,
                2, 3,
                3, 0,

                4, 5,
                5, 6,
                6, 7,
                7, 4,

                0, 4,
                1, 5,
                2, 6,
                3, 7,
        });
        ((Buffer) IB).rewind();
    }
}
