/*
 * Checks the conventions of the static helpers with worked values. It covers headings in degrees
 * clockwise from +y and their conversion to rotation matrices and signed turns, half-open random
 * ranges, 16.16 fixed point, direct buffers in native order, lowercase-hex MD5 and UTF-8
 * percent-encoding.
 */
package com.zalmetra.tanks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.rim.device.api.math.Matrix4f;

import org.junit.Test;

public class UtilsTest
{
    /**
     * The tolerance for computed floats; copied translation values are compared with 0, as they
     * must come back unchanged.
     */
    private static final float EPS = 1e-4f;

    @Test
    public void headingFacesSinCos()
    {
        // VecToHeading(x, y) measures clockwise from +y, so (1,0) gives 90 and (-1,1), up and to
        // the left, gives 315.
        assertEquals(0.0f, MathUtils.VecToHeading(0, 1), EPS);
        assertEquals(90.0f, MathUtils.VecToHeading(1, 0), EPS);
        assertEquals(180.0f, MathUtils.VecToHeading(0, -1), EPS);
        assertEquals(270.0f, MathUtils.VecToHeading(-1, 0), EPS);
        assertEquals(315.0f, MathUtils.VecToHeading(-1, 1), EPS);
    }

    @Test
    public void headingToMatrixMatchesEntityRotation()
    {
        Matrix4f expected = new Matrix4f();
        float[] m = new float[16];
        for (float h = 0.0f; h < 360.0f; h += 37.5f)
        {
            // Headings grow clockwise, so the reference matrix rotates about Z by the negated
            // angle, converted to radians.
            Matrix4f.createRotationZ(MathUtils.ToRadians(-h), expected);
            // Entries 12..15 are set before the call; only entries 0..11 are compared with the
            // reference, and 12..14 must be left as set.
            m[12] = 7.0f;
            m[13] = -3.0f;
            m[14] = 2.0f;
            m[15] = 1.0f;
            MathUtils.HeadingToMatrix(h, m);
            for (int i = 0; i < 12; i += 1)
            {
                assertEquals("h=" + h + " e" + i, expected.e[i], m[i], EPS);
            }
            // The translation survives, and the forward axis reads back as the same heading.
            assertEquals(7.0f, m[12], 0.0f);
            assertEquals(-3.0f, m[13], 0.0f);
            assertEquals(2.0f, m[14], 0.0f);
            assertEquals(h, MathUtils.VecToHeading(m[4], m[5]), 1e-3f);
        }
    }

    @Test
    public void shortestTurnIsSignedAndWraps()
    {
        // The result is signed, positive clockwise, and wraps through 0: going from 350 to 10 is
        // +20, not -340.
        assertEquals(20.0f, MathUtils.ShortestDirToHeading(350, 10), EPS);
        assertEquals(-20.0f, MathUtils.ShortestDirToHeading(10, 350), EPS);
        assertEquals(-90.0f, MathUtils.ShortestDirToHeading(90, 0), EPS);
        // For the same pair, HeadingDiff gives the unsigned size 20 and DirToHeading only the
        // sign, +1 or -1.
        assertEquals(20.0f, MathUtils.HeadingDiff(10, 350), EPS);
        assertEquals(1.0f, MathUtils.DirToHeading(350, 10), 0.0f);
        assertEquals(-1.0f, MathUtils.DirToHeading(10, 350), 0.0f);
        // NormalizeHeading wraps -90 round to 270.
        assertEquals(270.0f, MathUtils.NormalizeHeading(-90), EPS);
        // At most the max rate per call, landing exactly once within reach.
        assertEquals(355.0f, MathUtils.TurnToHeading(0, 300, 5), EPS);
        // From 358 to 2 the signed gap is +4, within the rate of 5, so the result lands exactly on
        // 2; in the line above, 0 to 300 is a gap of -60, so only 5 is turned and 0 wraps to 355.
        assertEquals(2.0f, MathUtils.TurnToHeading(358, 2, 5), EPS);
    }

    @Test
    public void randRangeUpperBoundIsExclusive()
    {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 5000; i += 1)
        {
            // RandRange(lo, hi) gives lo <= r < hi; 5000 draws over three values make it very
            // unlikely that a reachable one is never seen.
            int r = MathUtils.RandRange(0, seen.length);
            assertTrue(r >= 0 && r < seen.length);
            seen[r] = true;
            int s = MathUtils.RandRange(10, 12);
            // With bounds 10 and 12, only 10 and 11 may come back.
            assertTrue(s == 10 || s == 11);
            int n = MathUtils.Rand(4);
            assertTrue(n >= 0 && n < 4);
            float f = MathUtils.RandFloat();
            assertTrue(f >= 0.0f && f < 1.0f);
        }
        // Every index, the lower bound included, is reachable.
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void fixedPointIs16Dot16()
    {
        // 16.16 means the value times 65536: 0.5 gives 32768 and -2 gives -131072.
        assertEquals(65536, MathUtils.FloatToFP(1.0f));
        assertEquals(32768, MathUtils.FloatToFP(0.5f));
        assertEquals(-131072, MathUtils.FloatToFP(-2.0f));
    }

    @Test
    public void directBufferHasExactSizeAndNativeOrder()
    {
        // 120 bytes hold 30 floats of 4 bytes. The order must be native, not the big-endian
        // default of a new ByteBuffer.
        ByteBuffer b = BufferUtils.AllocateDirect(120);
        assertTrue(b.isDirect());
        assertEquals(120, b.capacity());
        assertEquals(ByteOrder.nativeOrder(), b.order());
        assertEquals(30, b.asFloatBuffer().capacity());
    }

    @Test
    public void md5IsLowercaseHex()
    {
        // Each digest is given as 32 lowercase hex digits, two per byte.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NetUtils.HashMD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", NetUtils.HashMD5(""));
    }

    @Test
    public void nameIsPercentEncodedAsUtf8()
    {
        // 'ë' becomes its UTF-8 bytes C3 AB and a space becomes %20, not '+'; letters, digits and
        // - _ . ~ pass as they are, while & and = are encoded.
        assertEquals("Zo%C3%AB%20B", NetUtils.EncodeUTF8("Zo\u00eb B"));
        assertEquals("Tank-1_a.b~", NetUtils.EncodeUTF8("Tank-1_a.b~"));
        assertEquals("a%26b%3Dc", NetUtils.EncodeUTF8("a&b=c"));
    }
}
