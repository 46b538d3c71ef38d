package com.zalmetra.tanks.utils;

import java.util.Random;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Quaternion4f;

/**
 * Matrices are float[16], column-major, with the translation at 12..14. Headings and pitches are
 * in degrees in [0,360); heading h faces (sin h, cos h), so 0 is +Y and 90 is +X.
 */
public final class MathUtils
{
    private final static Random Rand = new Random();

    // -----------------------------------------------------------
    // Scalars

    public final static float ToRadians(float fDegrees)
    {
        return fDegrees * ((float) Math.PI / 180.0f);
    }

    public final static float ToDegrees(float fRadians)
    {
        return fRadians * (180.0f / (float) Math.PI);
    }

    public final static float Square(float f)
    {
        return f * f;
    }

    public final static float Clamp(float f, float fMin, float fMax)
    {
        return (f < fMin) ? fMin : (f > fMax) ? fMax : f;
    }

    /**
     * Integer power for small non-negative exponents. Example: Pow(10, 3) is 1000.
     */
    public final static int Pow(int base, int exp)
    {
        int result = 1;
        while (exp-- > 0)
        {
            result *= base;
        }
        return result;
    }

    /**
     * Floor of log2 for positive values. Example: 256 gives 8 and 300 also gives 8.
     */
    public final static int Log2(int n)
    {
        return 31 - Integer.numberOfLeadingZeros(n);
    }

    /**
     * 16.16 fixed point, 65536 == 1.0. The fraction is truncated toward zero.
     */
    public final static int FloatToFP(float f)
    {
        return (int) (f * 65536.0f);
    }

    // -----------------------------------------------------------
    // Random

    /**
     * Returns 0..n-1.
     */
    public final static int Rand(int n)
    {
        return Rand.nextInt(n);
    }

    /**
     * Returns [0,1).
     */
    public final static float RandFloat()
    {
        return Rand.nextFloat();
    }

    public final static boolean RandBool()
    {
        return Rand.nextBoolean();
    }

    /**
     * Returns +1 or -1 with equal odds.
     */
    public final static float RandSign()
    {
        return Rand.nextBoolean() ? 1.0f : -1.0f;
    }

    /**
     * The upper bound is exclusive, so RandRange(0, array.length) is a valid index. max must be
     * greater than min.
     */
    public final static int RandRange(int min, int max)
    {
        return min + Rand.nextInt(max - min);
    }

    /**
     * Returns [min,max).
     */
    public final static float RandRange(float min, float max)
    {
        return min + Rand.nextFloat() * (max - min);
    }

    /**
     * Shuffles the first count entries; each pass is a full Fisher-Yates shuffle.
     */
    public final static void Shuffle(int[] array, int count, int passes)
    {
        while (passes-- > 0)
        {
            for (int index = count - 1; index > 0; index -= 1)
            {
                int swap = Rand.nextInt(index + 1);
                int temp = array[index];
                array[index] = array[swap];
                array[swap] = temp;
            }
        }
    }

    // -----------------------------------------------------------
    // Headings

    /**
     * Wraps any angle into [0,360). Example: -90 gives 270 and 370 gives 10.
     */
    public final static float NormalizeHeading(float fHeading)
    {
        fHeading %= 360.0f;
        if (fHeading < 0.0f)
        {
            fHeading += 360.0f;
        }
        return fHeading;
    }

    /**
     * The heading of the direction (x,y): (0,1) is 0, (1,0) is 90. Called with (rise, run) it
     * gives a pitch, e.g. (1,1) is 45 and (-1,1) is 315.
     */
    public final static float VecToHeading(float x, float y)
    {
        return NormalizeHeading(ToDegrees((float) Math.atan2(x, y)));
    }

    /**
     * The signed shortest turn in (-180,180] from fFrom to fTo; positive means the heading must
     * grow. Example: 350 to 10 is +20, and 10 to 350 is -20.
     */
    public final static float ShortestDirToHeading(float fFrom, float fTo)
    {
        float fDiff = NormalizeHeading(fTo - fFrom);
        return (fDiff > 180.0f) ? (fDiff - 360.0f) : fDiff;
    }

    /**
     * The absolute angle between two headings, 0..180.
     */
    public final static float HeadingDiff(float fFrom, float fTo)
    {
        return Math.abs(ShortestDirToHeading(fFrom, fTo));
    }

    /**
     * +1 when the shortest turn from fFrom to fTo grows the heading, otherwise -1. Equal headings
     * give +1.
     */
    public final static float DirToHeading(float fFrom, float fTo)
    {
        return (ShortestDirToHeading(fFrom, fTo) >= 0.0f) ? 1.0f : -1.0f;
    }

    /**
     * Turns by at most fMaxRate degrees the shortest way, and lands on fTo once within reach.
     */
    public final static float TurnToHeading(float fFrom, float fTo, float fMaxRate)
    {
        float fDiff = ShortestDirToHeading(fFrom, fTo);
        if (Math.abs(fDiff) <= fMaxRate)
        {
            return NormalizeHeading(fTo);
        }
        return NormalizeHeading(fFrom + ((fDiff > 0.0f) ? fMaxRate : -fMaxRate));
    }

    /**
     * Writes the same 3x3 rotation as Matrix4f.createRotationZ(ToRadians(-fHeading)): right
     * (cos h, -sin h, 0), forward (sin h, cos h, 0), up (0,0,1). The translation and the bottom
     * row are left unchanged.
     */
    public final static void HeadingToMatrix(float fHeading, float[] m)
    {
        float fRad = ToRadians(fHeading);
        float s = (float) Math.sin(fRad);
        float c = (float) Math.cos(fRad);
        m[0] = c;
        m[1] = -s;
        m[2] = 0.0f;
        m[4] = s;
        m[5] = c;
        m[6] = 0.0f;
        m[8] = 0.0f;
        m[9] = 0.0f;
        m[10] = 1.0f;
    }

    public final static void HeadingToMatrix(float fHeading, Matrix4f m)
    {
        HeadingToMatrix(fHeading, m.getArray());
    }

    // -----------------------------------------------------------
    // Vectors (array + offset)

    public final static float Dot3f(float[] a, int aOffset, float[] b, int bOffset)
    {
        return a[aOffset] * b[bOffset] + a[aOffset + 1] * b[bOffset + 1] + a[aOffset + 2] * b[bOffset + 2];
    }

    public final static float Mag3f(float[] v)
    {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * Scales v[0..2] to unit length; a zero vector gives NaN.
     */
    public final static void Normalize3f(float[] v)
    {
        float fMag = Mag3f(v);
        v[0] /= fMag;
        v[1] /= fMag;
        v[2] /= fMag;
    }

    public final static float SqrDistance(float[] a, int aOffset, float[] b, int bOffset)
    {
        float x = b[bOffset] - a[aOffset];
        float y = b[bOffset + 1] - a[aOffset + 1];
        float z = b[bOffset + 2] - a[aOffset + 2];
        return x * x + y * y + z * z;
    }

    public final static float Distance(float[] a, int aOffset, float[] b, int bOffset)
    {
        return (float) Math.sqrt(SqrDistance(a, aOffset, b, bOffset));
    }

    /**
     * Distance in the XY plane only; z is ignored.
     */
    public final static float Distance2d(float[] a, int aOffset, float[] b, int bOffset)
    {
        float x = b[bOffset] - a[aOffset];
        float y = b[bOffset + 1] - a[aOffset + 1];
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * out = a + (b - a) * t, for three floats at each offset.
     */
    public final static void Lerp3f(float[] a, int aOffset, float t, float[] b, int bOffset, float[] out, int outOffset)
    {
        for (int i = 0; i < 3; i += 1)
        {
            out[outOffset + i] = a[aOffset + i] + (b[bOffset + i] - a[aOffset + i]) * t;
        }
    }

    // -----------------------------------------------------------
    // Matrices

    /**
     * Rotates v by the 3x3 part of m; the translation is ignored. vOut may be vIn.
     */
    public final static void TransformPoint3x3(float[] m, float[] vIn, float[] vOut)
    {
        float x = vIn[0], y = vIn[1], z = vIn[2];
        vOut[0] = m[0] * x + m[4] * y + m[8] * z;
        vOut[1] = m[1] * x + m[5] * y + m[9] * z;
        vOut[2] = m[2] * x + m[6] * y + m[10] * z;
    }

    /**
     * Rotates v by the 3x3 part of m and adds the translation (w = 1). vOut may be vIn.
     */
    public final static void TransformPoint4x3(float[] m, float[] vIn, float[] vOut)
    {
        float x = vIn[0], y = vIn[1], z = vIn[2];
        vOut[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
        vOut[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
        vOut[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
    }

    /**
     * Rotates (x,y) by the upper-left 2x2 of m; only vOut[0..1] are written. vOut may be vIn.
     */
    public final static void Transform2dPoint3x3(float[] m, float[] vIn, float[] vOut)
    {
        float x = vIn[0], y = vIn[1];
        vOut[0] = m[0] * x + m[4] * y;
        vOut[1] = m[1] * x + m[5] * y;
    }

    /**
     * Full 4x4 transform of (x,y,z,w), but only the x and w results are written, to vOut[0] and
     * vOut[3]. vOut may be vIn.
     */
    public final static void TransformXW4x4(float[] m, float[] vIn, float[] vOut)
    {
        float x = vIn[0], y = vIn[1], z = vIn[2], w = vIn[3];
        vOut[0] = m[0] * x + m[4] * y + m[8] * z + m[12] * w;
        vOut[3] = m[3] * x + m[7] * y + m[11] * z + m[15] * w;
    }

    /**
     * Inverts a rotation + translation matrix: the 3x3 is transposed and the translation becomes
     * -R^T t. src and dst must differ.
     */
    public final static void InvertOrtho(float[] src, float[] dst)
    {
        dst[0] = src[0];
        dst[1] = src[4];
        dst[2] = src[8];
        dst[3] = 0.0f;
        dst[4] = src[1];
        dst[5] = src[5];
        dst[6] = src[9];
        dst[7] = 0.0f;
        dst[8] = src[2];
        dst[9] = src[6];
        dst[10] = src[10];
        dst[11] = 0.0f;
        dst[12] = -(src[0] * src[12] + src[1] * src[13] + src[2] * src[14]);
        dst[13] = -(src[4] * src[12] + src[5] * src[13] + src[6] * src[14]);
        dst[14] = -(src[8] * src[12] + src[9] * src[13] + src[10] * src[14]);
        dst[15] = 1.0f;
    }

    /**
     * Points the forward axis (column 1) straight down, keeping the horizontal heading: the old
     * forward, flattened, becomes up, and right is unchanged for a level matrix. The translation
     * is kept. A forward axis that is already vertical gives NaN.
     */
    public final static void MatrixLookZeroZ(float[] m)
    {
        float fLen = (float) Math.sqrt(m[4] * m[4] + m[5] * m[5]);
        float ux = m[4] / fLen;
        float uy = m[5] / fLen;
        m[0] = uy;
        m[1] = -ux;
        m[2] = 0.0f;
        m[4] = 0.0f;
        m[5] = 0.0f;
        m[6] = -1.0f;
        m[8] = ux;
        m[9] = uy;
        m[10] = 0.0f;
    }

    /**
     * Slab test of a ray against the box vMin..vMax. Returns the distance along vDir to the first
     * hit (0 when vPos is inside), or -1 on a miss or when the box is behind the ray.
     */
    public final static float DistanceRayAABB(float[] vPos, float[] vDir, float[] vMin, float[] vMax)
    {
        float tNear = 0.0f;
        float tFar = Float.MAX_VALUE;
        for (int i = 0; i < 3; i += 1)
        {
            if (vDir[i] == 0.0f)
            {
                // Parallel to this slab: a miss unless the origin lies between its planes.
                if (vPos[i] < vMin[i] || vPos[i] > vMax[i])
                {
                    return -1.0f;
                }
            }
            else
            {
                float t1 = (vMin[i] - vPos[i]) / vDir[i];
                float t2 = (vMax[i] - vPos[i]) / vDir[i];
                if (t1 > t2)
                {
                    float temp = t1;
                    t1 = t2;
                    t2 = temp;
                }
                if (t1 > tNear) tNear = t1;
                if (t2 < tFar) tFar = t2;
                if (tNear > tFar)
                {
                    return -1.0f;
                }
            }
        }
        return tNear;
    }

    // -----------------------------------------------------------
    // Quaternions

    /**
     * The rotation of the 3x3 part of m as a unit quaternion, the inverse of
     * Matrix4f.createRotation(Quaternion4f, Matrix4f).
     */
    public final static void QuatFromMatrix(float[] m, Quaternion4f q)
    {
        float fTrace = m[0] + m[5] + m[10];
        float s;
        // Divide by the largest of w, x, y, z to keep precision.
        if (fTrace > 0.0f)
        {
            s = (float) Math.sqrt(fTrace + 1.0f) * 2.0f;
            q.w = 0.25f * s;
            q.x = (m[6] - m[9]) / s;
            q.y = (m[8] - m[2]) / s;
            q.z = (m[1] - m[4]) / s;
        }
        else if (m[0] > m[5] && m[0] > m[10])
        {
            s = (float) Math.sqrt(1.0f + m[0] - m[5] - m[10]) * 2.0f;
            q.w = (m[6] - m[9]) / s;
            q.x = 0.25f * s;
            q.y = (m[4] + m[1]) / s;
            q.z = (m[8] + m[2]) / s;
        }
        else if (m[5] > m[10])
        {
            s = (float) Math.sqrt(1.0f + m[5] - m[0] - m[10]) * 2.0f;
            q.w = (m[8] - m[2]) / s;
            q.x = (m[4] + m[1]) / s;
            q.y = 0.25f * s;
            q.z = (m[9] + m[6]) / s;
        }
        else
        {
            s = (float) Math.sqrt(1.0f + m[10] - m[0] - m[5]) * 2.0f;
            q.w = (m[1] - m[4]) / s;
            q.x = (m[8] + m[2]) / s;
            q.y = (m[9] + m[6]) / s;
            q.z = 0.25f * s;
        }
    }

    /**
     * Spherical interpolation from q1 (alpha 0) to q2 (alpha 1) the short way round, written to
     * qOut. Nearly equal rotations fall back to a linear blend.
     */
    public final static void Slerp(Quaternion4f q1, float alpha, Quaternion4f q2, Quaternion4f qOut)
    {
        float fCos = q1.x * q2.x + q1.y * q2.y + q1.z * q2.z + q1.w * q2.w;
        // q and -q are the same rotation; flipping q2 takes the shorter arc.
        float fSign = 1.0f;
        if (fCos < 0.0f)
        {
            fCos = -fCos;
            fSign = -1.0f;
        }
        float s1, s2;
        if (fCos < 0.9999f)
        {
            float fAngle = (float) Math.acos(fCos);
            float fSin = (float) Math.sin(fAngle);
            s1 = (float) Math.sin((1.0f - alpha) * fAngle) / fSin;
            s2 = (float) Math.sin(alpha * fAngle) / fSin;
        }
        else
        {
            s1 = 1.0f - alpha;
            s2 = alpha;
        }
        s2 *= fSign;
        qOut.x = s1 * q1.x + s2 * q2.x;
        qOut.y = s1 * q1.y + s2 * q2.y;
        qOut.z = s1 * q1.z + s2 * q2.z;
        qOut.w = s1 * q1.w + s2 * q2.w;
    }
}
