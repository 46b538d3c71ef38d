package net.rim.device.api.math;

public class Vector3f {
	public float x;
	public float y;
	public float z;

	public Vector3f() {
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(float[] v, int offset) {
		// Reads v[offset..offset+2] as x, y, z.
		x = v[offset];
		y = v[offset + 1];
		z = v[offset + 2];
	}

	public static void add(Vector3f v1, Vector3f v2, Vector3f out) {
		// out may be v1 or v2, since each component reads only its own inputs.
		out.x = v1.x + v2.x;
		out.y = v1.y + v2.y;
		out.z = v1.z + v2.z;
	}
}
