/*
 * Holds a 4x4 matrix as 16 floats in the column-major layout that android.opengl.Matrix uses, so
 * element (row r, column c) sits at e[4c + r] and the translation is at e[12..14]. The create
 * methods reset the target to the identity table first, then fill elements or let Matrix rotate it
 * in place, with radian angles scaled to degrees.
 */
package net.rim.device.api.math;

import android.opengl.Matrix;

public class Matrix4f {
	static float[] I = {
	    1, 0, 0, 0,
	    0, 1, 0, 0,
	    0, 0, 1, 0,
	    0, 0, 0, 1,
	};

	public float[] e = new float[16];

	public Matrix4f() {
		System.arraycopy(I, 0, e, 0, I.length);
	}

	public final void getColumn(int i, Vector3f column) {
		// Scales the column index by four, so column 3 reads e[12..14], the translation.
		i <<= 2;
		column.x = e[i++];
		column.y = e[i++];
		column.z = e[i];
	}

	public final void transformPoint(Vector3f pt) {
		float x, y, z;
		// Treats pt as a point with w = 1, so the translation is added; results go to temporaries
		// because later rows still need the original pt.x and pt.y.
		x = e[ 0 ] * pt.x + e[ 4 ] * pt.y + e[ 8 ] * pt.z + e[12];
		y = e[ 1 ] * pt.x + e[ 5 ] * pt.y + e[ 9 ] * pt.z + e[13];
		z = e[ 2 ] * pt.x + e[ 6 ] * pt.y + e[10 ] * pt.z + e[14];

		pt.x = x;
		pt.y = y;
		pt.z = z;
	}

	public final void set(Matrix4f m) {
		System.arraycopy(m.e, 0, e, 0, e.length);
	}

	public final void set(int index, float value) {
		e[index] = value;
	}

	public final float get(int index) {
		return e[index];
	}

	/**
	 * Returns the live array, so writes through it change this matrix.
	 */
	public final float[] getArray() {
		return e;
	}

	public final void setIdentity() {
		System.arraycopy(I, 0, e, 0, I.length);
	}

	public final void rotateZ(float theta) {
		// radians to degrees
		Matrix.rotateM(e, 0, theta * 57.29578f, 0, 0, 1f);
	}

	public final void translate(float x, float y, float z) {
		// Post-multiplies by the translation, so the offset applies in the current frame.
		Matrix.translateM(e, 0, e, 0, x, y, z);
	}

	public static void createRotation(Vector3f axis, float angle, Matrix4f out) {
		System.arraycopy(I, 0, out.e, 0, I.length);
		Matrix.rotateM(out.e, 0, 57.29578f * angle, axis.x, axis.y, axis.z);
	}

	public static void createRotation(Quaternion4f rotation, Matrix4f out) {
		float norm  = rotation.x*rotation.x + rotation.y*rotation.y + rotation.z*rotation.z + rotation.w*rotation.w;
		// Dividing by the squared norm keeps non-unit quaternions a pure rotation; (0,0,0,1) gives
		// s = 2, all products zero, and the identity.
		float s     = 2f / norm;
		
		float xs = rotation.x * s,
		      ys = rotation.y * s,
		      zs = rotation.z * s;
		float wx = rotation.w * xs,
		      wy = rotation.w * ys,
		      wz = rotation.w * zs;
		float xx = rotation.x * xs,
		      xy = rotation.x * ys,
		      xz = rotation.x * zs;
		float yy = rotation.y * ys,
		      yz = rotation.y * zs,
		      zz = rotation.z * zs;
		
		out.e[0] = 1 - (yy + zz);
		out.e[1] =     (xy + wz);
		out.e[2] =     (xz - wy);
		out.e[3] = 0f;

		out.e[4] =     (xy - wz);
		out.e[5] = 1 - (xx + zz);
		out.e[6] =     (yz + wx);
		out.e[7] = 0f;

		out.e[8] =     (xz + wy);
		out.e[9] =     (yz - wx);
		out.e[10] = 1 - (xx + yy);
		out.e[11] = 0f;

		out.e[12] = 0f;
		out.e[13] = 0f;
		out.e[14] = 0f;
		out.e[15] = 1f;
	}

	public static void createRotationX(float angle, Matrix4f out) {
		System.arraycopy(I, 0, out.e, 0, I.length);
		Matrix.rotateM(out.e, 0, 57.29578f * angle, 1f, 0, 0);
	}

	public static void createRotationZ(float angle, Matrix4f out) {
		System.arraycopy(I, 0, out.e, 0, I.length);
		Matrix.rotateM(out.e, 0, 57.29578f * angle, 0, 0, 1f);
	}

	public static void createLookAt(Vector3f eye, Vector3f target, Vector3f up, Matrix4f out) {
		float    fx, fy, fz;
		float    ux, uy, uz;
		float    sx, sy, sz;
		float    uxs, uys, uzs;
		float    len;
		
		fx = target.x - eye.x;
		fy = target.y - eye.y;
		fz = target.z - eye.z;
		len = (float)Math.sqrt(fx*fx + fy*fy + fz*fz);
		fx /= len;
		fy /= len;
		fz /= len;
		len = (float)Math.sqrt(up.x*up.x + up.y*up.y + up.z*up.z);
		ux = up.x / len;
		uy = up.y / len;
		uz = up.z / len;
		// Side vector is forward × up; an up parallel to forward gives zero length and NaN
		// elements.
		sx = fy*uz - fz*uy;
		sy = fz*ux - fx*uz;
		sz = fx*uy - fy*ux;
		len = (float)Math.sqrt(sx*sx + sy*sy + sz*sz);
		sx /= len;
		sy /= len;
		sz /= len;
		uxs = sy*fz - sz*fy;
		uys = sz*fx - sx*fz;
		uzs = sx*fy - sy*fx;
		len = (float)Math.sqrt(uxs*uxs + uys*uys + uzs*uzs);
		uxs /= len;
		uys /= len;
		uzs /= len;
		
		float[] oM = out.getArray();
		
		System.arraycopy(I, 0, out.e, 0, I.length);
		// Rotation rows hold side, recomputed up and negated forward, then translating by -eye
		// folds in the camera position.
		oM[0 ] = sx;
		oM[1 ] = uxs;
		oM[2 ] = -fx;
		oM[4 ] = sy;
		oM[5 ] = uys;
		oM[6 ] = -fy;
		oM[8 ] = sz;
		oM[9 ] = uzs;
		oM[10] = -fz;
		Matrix.translateM(oM, 0, oM, 0, -eye.x, -eye.y, -eye.z);
	}

	public static void multiply(Matrix4f m1, Matrix4f m2, Matrix4f mOut) {
		// mOut must differ from m1 and m2, because multiplyMM is undefined for overlapping arrays.
		Matrix.multiplyMM(mOut.e, 0, m1.e, 0, m2.e, 0);
	}
}
