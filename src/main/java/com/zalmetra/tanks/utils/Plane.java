/*
 * Stores a plane as four coefficients, the normal and an offset. Adding e[3] to Dot3f of the
 * normal and a point gives the point's signed distance when the normal has unit length.
 */
package com.zalmetra.tanks.utils;

public final class Plane
{
    public final static int Side_Infront = 1;
    public final static int Side_Behind = -1;
    public final static int Side_On = 0;

    public float[] e;

    public Plane()
    {
        e = new float[4];
    }

    public final void set(float[] vNormal, int nOffset, float[] vPoint, int pOffset)
    {
        e[0] = vNormal[nOffset + 0];
        e[1] = vNormal[nOffset + 1];
        e[2] = vNormal[nOffset + 2];
        e[3] = -MathUtils.Dot3f(vNormal, nOffset, vPoint, pOffset);
    }

    public final void normalize()
    {
        // A zero-length normal makes every coefficient NaN or infinite.
        float fMag = (float) Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
        e[0] /= fMag;
        e[1] /= fMag;
        e[2] /= fMag;
        e[3] /= fMag;
    }

    public final float getDistance(float[] p, int offset)
    {
        return MathUtils.Dot3f(e, 0, p, offset) + e[3];
    }

    public final int getSide(float[] p, int offset)
    {
        float fDistance = MathUtils.Dot3f(e, 0, p, offset) + e[3];
        // Values within 0.001 of the plane count as on it: a distance of 0.0005 gives Side_On and
        // -0.002 gives Side_Behind.
        return fDistance >= +0.001f
                ? Side_Infront
                : fDistance <= -0.001f
                        ? Side_Behind
                        : Side_On;
    }
}
