/*
 * Keeps a camera's local transform, optionally composed with an attached entity, and turns it each
 * update into view, projection and view-projection matrices plus three normalized frustum planes
 * (near, left, right) that the culling and sizing queries read. Setters for FOV, aspect, near and
 * far only mark the projection dirty; onUpdate rebuilds it, so results reflect the last onUpdate.
 * onUpdate runs in a fixed order: advance any transition, recompute world, apply shake, build
 * view, rebuild projection if dirty, multiply, then extract planes. The scratch quaternions and
 * vectors are static, so every Camera instance shares them, and one camera is registered globally
 * as active.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.utils.Plane;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Quaternion4f;
import net.rim.device.api.math.Vector3f;

public class Camera {
	/**
	 * Indices into m_Planes; there are no top, bottom or far planes, so culling tests only these
	 * three.
	 */
	public static final int Plane_Near = 0;
	public static final int Plane_Left = 1;
	public static final int Plane_Right = 2;
	public static final int Plane_TOTAL = 3;

	/**
	 * Results of cullSphere.
	 */
	public static final int Cull_Outside = -1;
	public static final int Cull_Intersect = 0;
	public static final int Cull_Inside = 1;

	private static Camera ActiveCamera;

	private static Quaternion4f qSrc = new Quaternion4f();
	private static Quaternion4f qDst = new Quaternion4f();
	private static Quaternion4f qLerp = new Quaternion4f();
	private static Vector3f vRight = new Vector3f();
	private static Vector3f vFwd = new Vector3f();
	private static Vector3f vPos = new Vector3f();
	private static Vector3f vUp = new Vector3f();
	private static Vector3f vAt = new Vector3f();
	private static float[] vTmp = new float[4];

	private float m_fAspect;
	private float m_fFOV;
	private float m_fNear;
	private float m_fFar;
	/**
	 * Starts true so the first onUpdate builds the projection matrix.
	 */
	private boolean m_bDirtyProj = true;
	private Plane[] m_Planes = new Plane[Plane_TOTAL];
	private Matrix4f m_mProj;
	private Matrix4f m_mLocal;
	private Matrix4f m_mWorld;
	private Matrix4f m_mView;
	private Matrix4f m_mViewProj;
	private int m_ShakeTicks;
	private float m_fShakeMag;
	private Matrix4f m_mShake;
	private Entity m_Attached;
	private boolean m_bTransition;
	private Matrix4f m_mSrc;
	private Matrix4f m_mDst;
	private float m_fLerp;

	public Camera() {
		for (int i = 0; i < Plane_TOTAL; i++)
			m_Planes[i] = new Plane();

		m_mProj = new Matrix4f();
		m_mLocal = new Matrix4f();
		m_mWorld = new Matrix4f();
		m_mShake = new Matrix4f();
		m_mView = new Matrix4f();
		m_mViewProj = new Matrix4f();
		m_mSrc = new Matrix4f();
		m_mDst = new Matrix4f();
	}

	/**
	 * Fills m_mProj with the standard OpenGL column-major frustum matrix; proj[11] = -1 makes clip
	 * w equal the negated eye-space z. For a symmetric frustum fA and fB are 0.
	 */
	private void setFrustum(float fLeft, float fRight, float fBottom,
			float fTop, float fNear, float fFar) {
		float[] proj = m_mProj.getArray();

		float fDeltaX = fRight - fLeft;
		float fDeltaY = fTop - fBottom;
		float fDeltaZ = fFar - fNear;

		float fX = 2.0f * fNear / fDeltaX;
		float fY = 2.0f * fNear / fDeltaY;
		float fA = (fRight + fLeft) / fDeltaX;
		float fB = (fTop + fBottom) / fDeltaY;
		float fC = -(fFar + fNear) / fDeltaZ;
		float fD = -2.0f * fFar * fNear / fDeltaZ;

		proj[0] = fX;
		proj[4] = 0.0f;
		proj[8] = fA;
		proj[12] = 0.0f;
		proj[1] = 0.0f;
		proj[5] = fY;
		proj[9] = fB;
		proj[13] = 0.0f;
		proj[2] = 0.0f;
		proj[6] = 0.0f;
		proj[10] = fC;
		proj[14] = fD;
		proj[3] = 0.0f;
		proj[7] = 0.0f;
		proj[11] = -1.0f;
		proj[15] = 0.0f;
	}

	/**
	 * fDegFovy is the vertical angle in degrees. Example: fovy 60, near 1, aspect 1.5 gives top ≈
	 * 0.577 and right ≈ 0.866.
	 */
	private void setPerspective(float fDegFovy, float fAspect, float fNear,
			float fFar) {
		float fTop = fNear * (float) Math.tan(Math.toRadians(fDegFovy / 2.0));
		float fBottom = -fTop;
		float fLeft = fBottom * fAspect;
		float fRight = fTop * fAspect;

		setFrustum(fLeft, fRight, fBottom, fTop, fNear, fFar);
	}

	/**
	 * Sets the forward column (indices 4-6) to (0,0,-1) and up (8-10) to (0,1,0), keeps x and y
	 * translation and raises z by fDistance.
	 */
	private void makeBirdsEyeView(float fDistance) {
		float[] world = m_mWorld.getArray();

		world[0] = 1;
		world[1] = 0;
		world[2] = 0;

		world[4] = 0;
		world[5] = 0;
		world[6] = -1;

		world[8] = 0;
		world[9] = 1;
		world[10] = 0;

		world[14] += fDistance;
	}

	/**
	 * m_mWorld is m_mLocal × the attached entity's local matrix; with nothing attached it is a
	 * copy of m_mLocal.
	 */
	private void cleanWorld() {
		if (m_Attached != null)
			Matrix4f.multiply(m_mLocal, m_Attached.getLocal(), m_mWorld);
		else
			m_mWorld.set(m_mLocal);
	}

	/**
	 * Field order here must match onLoadGame exactly; the attachment is stored as its entity ID,
	 * or -1 when none.
	 */
	public void onSaveGame(MemFileWriter memFile) throws IOException {
		memFile.writeFloat(m_fFOV);
		memFile.writeFloat(m_fAspect);
		memFile.writeFloat(m_fNear);
		memFile.writeFloat(m_fFar);
		memFile.writeMatrix4x3f(m_mLocal);
		memFile.writeInt(m_Attached != null ? m_Attached.getID() : -1);
		memFile.writeInt(m_ShakeTicks);
		memFile.writeFloat(m_fShakeMag);
		memFile.writeMatrix4x3f(m_mShake);
	}

	public void onLoadGame(MemFileReader memFile) throws IOException {
		m_fFOV = memFile.readFloat();
		m_fAspect = memFile.readFloat();
		m_fNear = memFile.readFloat();
		m_fFar = memFile.readFloat();
		memFile.readMatrix4x3f(m_mLocal);
		m_Attached = Entity.GetFromID(memFile.readInt());
		m_ShakeTicks = memFile.readInt();
		m_fShakeMag = memFile.readFloat();
		memFile.readMatrix4x3f(m_mShake);
		// Forces setPerspective on the next onUpdate with the loaded values.
		m_bDirtyProj = true;
	}

	/*
	 * Accessors
	 */

	public float getFOV() {
		return m_fFOV;
	}

	public void setFOV(float fFOV) {
		m_fFOV = fFOV;
		m_bDirtyProj = true;
	}

	public float getAspect() {
		return m_fAspect;
	}

	public void setAspect(float fAspect) {
		m_fAspect = fAspect;
		m_bDirtyProj = true;
	}

	public float getNear() {
		return m_fNear;
	}

	public void setNear(float fNear) {
		m_fNear = fNear;
		m_bDirtyProj = true;
	}

	public float getFar() {
		return m_fFar;
	}

	public void setFar(float fFar) {
		m_fFar = fFar;
		m_bDirtyProj = true;
	}

	public Matrix4f getLocal() {
		return m_mLocal;
	}

	/**
	 * Recomputes m_mWorld immediately so getWorld is current before the next update.
	 */
	public void setLocal(Matrix4f m) {
		m_mLocal.set(m);
		cleanWorld();
	}

	/**
	 * Blends from the current local matrix to m: rotation by slerp between the two quaternions,
	 * translation (indices 12-14) linearly. qSrc and qDst are static, so a transition started on
	 * one camera replaces another's. At 0.03 per update it finishes after about 34 updates.
	 */
	public void setTransition(Matrix4f m) {
		m_bTransition = true;
		m_fLerp = 0.0f;
		m_mSrc.set(m_mLocal);
		m_mDst.set(m);
		MathUtils.QuatFromMatrix(m_mSrc.getArray(), qSrc);
		MathUtils.QuatFromMatrix(m_mDst.getArray(), qDst);
	}

	public boolean isTransitioning() {
		return m_bTransition;
	}

	public Matrix4f getWorld() {
		return m_mWorld;
	}

	public Plane getPlane(int i) {
		return m_Planes[i];
	}

	public void attach(Entity e) {
		m_Attached = e;
	}

	public float[] getProjMatrix() {
		return m_mProj.getArray();
	}

	public float[] getViewMatrix() {
		return m_mView.getArray();
	}

	public void reset() {
		m_ShakeTicks = 0;
	}

	/**
	 * Has no effect on the simulator. A shake already running keeps the larger of the old and new
	 * ticks and magnitude; otherwise the shake matrix is reset and the new values start.
	 */
	public void shake(int nTicks, float fMag) {
		if (!Platform.Instance.isSimulator()) {
			if (m_ShakeTicks > 0) {
				if (nTicks > m_ShakeTicks)
					m_ShakeTicks = nTicks;
				if (fMag > m_fShakeMag)
					m_fShakeMag = fMag;
			} else {
				m_mShake.setIdentity();
				m_ShakeTicks = nTicks;
				m_fShakeMag = fMag;
			}
		}
	}

	/**
	 * The post-decrement runs on every call, so m_ShakeTicks keeps falling below zero while idle;
	 * shake treats any value of 0 or less as idle.
	 */
	public void onUpdate(int tick) {
		// perform transition
		if (m_bTransition) {
			m_fLerp += 0.03f;
			if (m_fLerp >= 1.0f) {
				m_fLerp = 1.0f;
				m_bTransition = false;
			}

			Quaternion4f.slerp(qSrc, qDst, m_fLerp, qLerp);
			Matrix4f.createRotation(qLerp, m_mLocal);
			MathUtils.Lerp3f(m_mSrc.getArray(), 12, m_fLerp, m_mDst.getArray(),
					12, m_mLocal.getArray(), 12);
		}

		// calculate attachment
		cleanWorld();

		// handle camera shake
		if (m_ShakeTicks-- > 0) {
			final float[] world = m_mWorld.getArray();

			vRight.x = world[0];
			vRight.y = world[1];
			vRight.z = world[2];

			// A new random tilt about the camera's right axis is chosen only on even ticks, and
			// the magnitude decays by 0.75 each time, e.g. 4 → 3 → 2.25.
			if (tick % 2 == 0) {
				Matrix4f.createRotation(vRight, (MathUtils.RandFloat() - 0.5f)
						/ 10.0f * m_fShakeMag, m_mShake);
				m_fShakeMag *= 0.75f;
			}

			// The position is saved and restored around the multiply so the shake only rotates the
			// camera and never moves it.
			final float fPosX = world[12];
			final float fPosY = world[13];
			final float fPosZ = world[14];

			Matrix4f.multiply(m_mShake, m_mWorld, m_mWorld);

			world[12] = fPosX;
			world[13] = fPosY;
			world[14] = fPosZ;

			if (m_ShakeTicks == 0)
				m_mShake.setIdentity();
		}

		// calculate view matrix
		m_mWorld.getColumn(0, vRight);
		m_mWorld.getColumn(1, vFwd);
		m_mWorld.getColumn(2, vUp);
		m_mWorld.getColumn(3, vPos);
		Vector3f.add(vPos, vFwd, vAt);
		Matrix4f.createLookAt(vPos, vAt, vUp, m_mView);

		// create correct projection matrix
		if (m_bDirtyProj) {
			setPerspective(m_fFOV, m_fAspect, m_fNear, m_fFar);
			m_bDirtyProj = false;
		}

		// calculate view-projection matrix
		Matrix4f.multiply(m_mProj, m_mView, m_mViewProj);

		// extract the left, right and near frustum planes from the
		// view-projection matrix
		float[] e = m_mViewProj.getArray();
		float[] plane = m_Planes[Plane_Left].e;
		plane[0] = e[3] + e[0];
		plane[1] = e[7] + e[4];
		plane[2] = e[11] + e[8];
		plane[3] = e[15] + e[12];
		plane = m_Planes[Plane_Right].e;
		plane[0] = e[3] - e[0];
		plane[1] = e[7] - e[4];
		plane[2] = e[11] - e[8];
		plane[3] = e[15] - e[12];
		plane = m_Planes[Plane_Near].e;
		plane[0] = e[3] + e[2];
		plane[1] = e[7] + e[6];
		plane[2] = e[11] + e[10];
		plane[3] = e[15] + e[14];

		// normalize the plane equations
		for (int i = 0; i < Plane_TOTAL; i++) {
			plane = m_Planes[i].e;
			float fMag = (float) Math.sqrt(plane[0] * plane[0] + plane[1]
					* plane[1] + plane[2] * plane[2]);
			plane[0] /= fMag;
			plane[1] /= fMag;
			plane[2] /= fMag;
			plane[3] /= fMag;
		}
	}

	// culling with bounding spheres
	public int cullSphere(float[] vPos, int offPos, float fRadius) {
		// assume the sphere is inside
		int result = Cull_Inside;

		// calculate distances from each frustum plane to the sphere's center
		for (int i = 0; i < Plane_TOTAL; i++) {
			float fDistance = m_Planes[i].getDistance(vPos, offPos);

			// If the center is further behind this plane than the radius,
			// then the sphere is outside the frustum.
			if (fDistance < -fRadius) {
				result = Cull_Outside;
				break;

			} else if (fDistance < fRadius)
				result = Cull_Intersect; // The sphere has been found to be
											// intersecting the frustum
		}

		return result;
	}

	/**
	 * A point lying exactly on a plane (distance 0) counts as inside.
	 */
	public boolean isPointInFrustum(float[] vPos, int offPos) {
		boolean result = true;

		for (int i = 0; i < Plane_TOTAL; i++) {
			float fDistance = m_Planes[i].getDistance(vPos, offPos);

			if (fDistance < 0) {
				result = false;
				break;
			}
		}

		return result;
	}

	// Check is the bounding sphere of a piece of geometry within the  frustum
	public final boolean isSphereInFrustum(float[] mLocal, float fRadius) {
	    final float x = mLocal[12];
	    final float y = mLocal[13];
	    final float z = mLocal[14];
	    final float negRadius = -fRadius;
	      
		final float[] plane = m_Planes[Plane_Near].e;
		if(plane[0]*x + plane[1]*y + plane[2]*z + plane[3]<negRadius) 		
			return false;  
			
		float[] plane1 = m_Planes[Plane_Left].e;		
		if(plane1[0]*x + plane1[1]*y + plane1[2]*z + plane1[3]<negRadius) 		
			return false;   
		
		float[] plane2 = m_Planes[Plane_Right].e;		
		if(plane2[0]*x + plane2[1]*y + plane2[2]*z + plane2[3]<negRadius) 		
			return false;
		
		return true;
	  }

	// compute the squared 2D distance between the camera and an entity
	public float getSquareDistTo2D(Entity e) {
		final float[] worldArr = m_mWorld.getArray();
		final float[] targetArr = e.getLocal().getArray();

		float fDiffX = targetArr[12] - worldArr[12];
		float fDiffY = targetArr[13] - worldArr[13];

		return fDiffX * fDiffX + fDiffY * fDiffY;
	}

	// kinda like zooming to fit an object into the entire scene
	public void focusOn(Entity e, float fModifier) {
		float fDist = MathUtils.Distance(getWorld().getArray(), 12, e.getLocal()
				.getArray(), 12);
		float fRadius = e.getGeom().fRadius + fModifier;
		float fHalfFOV = MathUtils.ToDegrees((float) Math.atan(fRadius / fDist));
		setFOV(2.0f * fHalfFOV);
	}

	// get the projected screen size of one world unit at a given world
	// space position
	public float pointSpriteScreenSizeRatio(float x, float y) {
		vTmp[0] = x;
		vTmp[1] = y;
		vTmp[2] = 0.0f;
		vTmp[3] = 1.0f;

		MathUtils.TransformXW4x4(m_mViewProj.getArray(), vTmp, vTmp);

		float x0 = vTmp[0] / vTmp[3];

		vTmp[0] = x + 1.0f;
		vTmp[1] = y;
		vTmp[2] = 0.0f;
		vTmp[3] = 1.0f;

		MathUtils.TransformXW4x4(m_mViewProj.getArray(), vTmp, vTmp);

		float x1 = vTmp[0] / vTmp[3];

		return Math.abs(x1 - x0);
	}

	/*
	 * global accessors
	 */

	public static void MakeActive(Camera camera) {
		ActiveCamera = camera;
	}

	public static Camera GetActive() {
		return ActiveCamera;
	}
}
