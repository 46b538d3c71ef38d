/*
 * Stores quaternion components; slerp forwards to MathUtils.Slerp with alpha moved to second
 * place.
 */
package net.rim.device.api.math;

import com.zalmetra.tanks.utils.MathUtils;

public class Quaternion4f {
	public float x;
	public float y;
	public float z;
	public float w;

	public static void slerp(Quaternion4f q1, Quaternion4f q2, float alpha, Quaternion4f q3) {
		MathUtils.Slerp(q1, alpha, q2, q3);
	}
}
