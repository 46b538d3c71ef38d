/*
 * Simulates and draws a short burst of camera-facing particle quads for explosions and smoke.
 * onSpawn or onLoadGame picks a preset by type through configType. Each onUpdate counts down the
 * emission duration, fills free pool slots through the spherical or ground emitter, then moves,
 * grows and ages every live particle. onRender rebuilds the vertex, colour and texture arrays from
 * the live particles and recomputes the screen fill estimate. That estimate throttles emission and
 * speeds up decay. onRender clears FLAG_ALIVE once emission is over and nothing is drawn, so the
 * next onUpdate returns false.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;
import java.util.Arrays;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

public class ParticleEmitter extends Entity
{
	public static final int TYPE_SPHEREICAL_EXPLODE_SMALL = 0;
	public static final int TYPE_SPHEREICAL_EXPLODE_LARGE = 1;
	public static final int TYPE_GROUND_EXPLODE = 2;
	public static final int TYPE_GROUND_SMOKE = 3;

	/**
	 * Fixed pool size. A slot is free when its life is zero or below, and the render arrays are
	 * sized for every slot being drawn at once.
	 */
	public static final int MAX_CAPACITY = 70;

	/**
	 * Position is relative to the emitter's local matrix, which onRender passes along with the
	 * arrays. Size grows by m_fSizeInc and life counts down each update, while m_Duration keeps
	 * the starting life for fading.
	 */
	static class Particle
	{
		float m_fSize;
		float m_fSizeInc;
		int	  m_Life;
		int	  m_Duration;

		Vector3f m_vPos = new Vector3f();
		Vector3f m_vVelocity = new Vector3f();
	}

	// Configuration.
	private int	 	m_ParticlesPerTick;
	private float 	m_fMinSpeed;
	private float 	m_fSizeStart;
	private float 	m_fSizeEnd;
	private float 	m_fMaxOffset;
	private float   m_fMaxRadius;
	private int 	m_Duration;
	private int 	m_MaxAge;
	private int 	m_MinAge;
	private Texture m_Texture;
	/**
	 * Four uv pairs in the same corner order as the quad offsets v0 to v3, built once per
	 * configuration from the sprite's coordinates.
	 */
	private float   m_vTexCoords[] = new float[8];

	// Temporary storage.
	private static Vector3f vFwd = new Vector3f();
	/**
	 * These scratch vectors are static, so every emitter shares them; they carry values only
	 * within a single emit or render call.
	 */
	private static Vector3f vRight = new Vector3f();
	private static Vector3f vUp = new Vector3f();
	private static Vector3f v0 = new Vector3f();
	private static Vector3f v1 = new Vector3f();
	private static Vector3f v2 = new Vector3f();
	private static Vector3f v3 = new Vector3f();

	// Particle state.
	private Particle m_Particles[] = new Particle[MAX_CAPACITY];
	/**
	 * Per-slot strides are 12 floats (four xyz corners), 16 bytes (four corners of four colour
	 * bytes) and 8 floats (four uv pairs). Only the first count entries are filled each render.
	 */
	private float 	 m_VertexArray[];
	private byte     m_ColorArray[];
	private float    m_TexCoordArray[];

	// Optimization.
	private float m_fTotalFill;
	/**
	 * Shared by all emitters and compared against each emitter's own m_fTotalFill, which sums
	 * particle size times the camera's screen-size ratio.
	 */
	public static float FillLimit = 2.5f;

	// View offset (ground only).
	private float m_fViewOffset;

	// Spread (ground only).
	private float m_fSpread;

	/**
	 * Creates a new emitter.
	 */
	public ParticleEmitter()
	{
		// Set RTTI.
		m_RTTI = RTTI_PARTICLE_EMITTER;

		// Allocate the particles.
		for (int i = 0; i < MAX_CAPACITY; i++)
		{
			m_Particles[i] = new Particle();
		}

		// Create the arrays.
		m_VertexArray = new float[MAX_CAPACITY * 12];
		m_ColorArray = new byte[MAX_CAPACITY * 16];
		m_TexCoordArray = new float[MAX_CAPACITY * 8];
	}

	/**
	 * Sets the view offset for ground type emitters.
	 * 
	 * @param fOffset
	 */
	public final void setViewOffset(float fOffset)
	{
		m_fViewOffset = fOffset;
	}

	/**
	 * Sets the x/y spread for ground type emitters.
	 * 
	 * @param fSpread
	 */
	public final void setSpread(float fSpread)
	{
		m_fSpread = fSpread;
	}

	/**
	 * Configure the emitter.
	 */
	private void configType()
	{
		// Sets, per type: emission length in updates, particles per emission, speed range, start
		// and end size, position jitter and life range.
		switch (m_Type)
		{
		case TYPE_SPHEREICAL_EXPLODE_SMALL:
			m_Duration = 4;
			m_ParticlesPerTick = 1;
			m_fMinSpeed = 0.02f;
			m_fMaxSpeed = 0.10f;
			m_fSizeStart = 0.02f;
			m_fSizeEnd = 6;
			m_fMaxOffset = 0.4f;
			m_MinAge = 10;
			m_MaxAge = 22;
			break;
			
		case TYPE_SPHEREICAL_EXPLODE_LARGE:
			m_Duration = 4;
			m_ParticlesPerTick = 14;
			m_fMinSpeed = 0.2f;
			m_fMaxSpeed = 0.4f;
			m_fSizeStart = 0.05f;
			m_fSizeEnd = 6;
			m_fMaxOffset = 2;
			m_MinAge = 20;
			m_MaxAge = 30;
			break;
			
		case TYPE_GROUND_EXPLODE:
			m_Duration = 6;
			m_ParticlesPerTick = 3;
			m_fMinSpeed = 0.08f;
			m_fMaxSpeed = 0.16f;
			m_fSizeStart = 4;
			m_fSizeEnd = 18;
			m_fMaxOffset = 1.4f;
			m_MinAge = 25;
			m_MaxAge = 50;
			break;
			
		case TYPE_GROUND_SMOKE:
			m_Duration = 6;
			m_ParticlesPerTick = 6;
			m_fMinSpeed = 0.08f;
			m_fMaxSpeed = 0.16f;
			m_fSizeStart = 2;
			m_fSizeEnd = 10;
			m_fMaxOffset = 0.4f;
			m_MinAge = 40;
			m_MaxAge = 70;
			break;
		}
		
		SpriteInfo pInfo = null;
		
		switch (m_Type)
		{
		case TYPE_SPHEREICAL_EXPLODE_SMALL:
		case TYPE_SPHEREICAL_EXPLODE_LARGE:
		case TYPE_GROUND_EXPLODE:
			pInfo = SpriteInfo.GetFromID(SpriteInfo.FIRE_PARTICLES);
			break;

		case TYPE_GROUND_SMOKE:
			pInfo = SpriteInfo.GetFromID(SpriteInfo.SMOKE_PARTICLES);
			break;

		}

		// The four sprite values are used as two opposite corners, (0,1) and (2,3), and expanded
		// into four corners in the order the quad offsets are built.
		float[] vCoords = pInfo.getTexCoords();
		m_Texture = pInfo.getTexture();

		m_vTexCoords[0] = vCoords[0];
		m_vTexCoords[1] = vCoords[1];
		m_vTexCoords[2] = vCoords[2];
		m_vTexCoords[3] = vCoords[1];
		m_vTexCoords[4] = vCoords[2];
		m_vTexCoords[5] = vCoords[3];
		m_vTexCoords[6] = vCoords[0];
		m_vTexCoords[7] = vCoords[3];
		// Bounds how far a particle can travel from the emitter and serves as the culling sphere
		// radius. For the small explosion this is 22 * 0.10 + 0.4 = 2.6; for the large one, 30 *
		// 0.4 + 2 = 14.
		m_fMaxRadius = m_MaxAge * m_fMaxSpeed + m_fMaxOffset;
	}

	/**
	 * Emit spherical particles into the world in response to some action such as an explosion.
	 */
	private void emitSphereicalParticles()
	{
		float fUnitSize = Camera.GetActive().pointSpriteScreenSizeRatio(m_mLocal.get(12), m_mLocal.get(13));
		int numToEmit = m_ParticlesPerTick;

		for (int i = 0; i < MAX_CAPACITY; i++)
		{
			Particle p = m_Particles[i];

			if (p.m_Life > 0)
			{
				continue;
			}

			// Each new particle is charged at its final size before it is placed, and emission
			// stops once the total reaches FillLimit. With a ratio of 0.1 and an end size of 6,
			// each particle adds 0.6, so from zero four start (0.6 to 2.4). The fifth pushes the
			// total to 3.0 and returns, leaving its slot free.
			m_fTotalFill += m_fSizeEnd * fUnitSize;
			
			if (m_fTotalFill >= FillLimit)
			{
				return;
			}

			// Set position.
			Vector3f v = p.m_vPos;

			v.x = MathUtils.RandRange(-m_fMaxOffset, m_fMaxOffset);
			v.y = MathUtils.RandRange(-m_fMaxOffset, m_fMaxOffset);
			v.z = MathUtils.RandRange(-m_fMaxOffset, m_fMaxOffset);

			// Set velocity.
			float fSpeed = MathUtils.RandRange(m_fMinSpeed, m_fMaxSpeed);
			// Yaw turns the horizontal direction around z while sin(pitch) scales it between -1
			// and 1, so horizontal speed lies anywhere up to fSpeed. The vertical part is an
			// independent upward drift from 0 to 0.1.
			float fYaw = MathUtils.RandFloat() * (float) (Math.PI * 2);
			float fPitch = MathUtils.RandFloat() * (float) (Math.PI * 2);
			float fSP = (float) Math.sin(fPitch);

			v = p.m_vVelocity;
			v.x = (float) (fSP * Math.cos(fYaw)) * fSpeed;
			v.y = (float) (fSP * Math.sin(fYaw)) * fSpeed;
			v.z = MathUtils.RandRange(0, 0.1f);

			// Set life.
			p.m_fSize = m_fSizeStart;
			p.m_Life = MathUtils.RandRange(m_MinAge, m_MaxAge);
			p.m_Duration = p.m_Life;
			// Size grows linearly so it reaches m_fSizeEnd on the last tick of life. For the small
			// type with life 10, that is (6 - 0.02) / 10 = 0.598 per update.
			p.m_fSizeInc = (m_fSizeEnd - m_fSizeStart) / p.m_Life;

			// Done?
			if (--numToEmit == 0)
			{
				break;
			}
		}
	}

	/**
	 * Emit particles into the world in response to some action such as an explosion.
	 */
	private void emitGroundParticles()
	{
		// Uses the same slot search and fill budget as the spherical emitter. Here, though,
		// particles start at a point shifted from the emitter towards the camera in the x/y plane
		// and spread along the camera's first world column.
		Camera pCam = Camera.GetActive();
		Matrix4f mCam = pCam.getWorld();
		int numToEmit;

		// Cache the camera's right vector.
		mCam.getColumn(0, vRight);

		// Determine a vector from the emitter to the camera.
		float fEmitterX = m_mLocal.get(12);
		float fEmitterY = m_mLocal.get(13);
		float fCamX = mCam.get(12);
		float fCamY = mCam.get(13);
		float fDX = fCamX - fEmitterX;
		float fDY = fCamY - fEmitterY;

		// Normalize the vector.
		float fLen = (float) Math.sqrt(fDX * fDX + fDY * fDY);
		fDX /= fLen;
		fDY /= fLen;

		// Set the position of this emitter on the ground, in the direction of
		// the incoming view.
		float fPX = fDX * m_fViewOffset;
		float fPY = fDY * m_fViewOffset;

		// Determine the screen size of the particle.
		float fUnitSize = pCam.pointSpriteScreenSizeRatio(fEmitterX + fPX, fEmitterY + fPY);
		numToEmit = m_ParticlesPerTick;

		for (int i = 0; i < MAX_CAPACITY; i++)
		{
			Particle p = m_Particles[i];

			if (p.m_Life > 0)
			{
				continue;
			}

			m_fTotalFill += m_fSizeEnd * fUnitSize;

			if (m_fTotalFill >= FillLimit)
			{
				return;
			}

			// Set position.
			Vector3f v = p.m_vPos;

			// Spread uses only the x and y of the camera column, keeping particles level with the
			// ground while fanning them sideways.
			float fDelta = MathUtils.RandRange(-m_fSpread, m_fSpread);

			v.x = fPX + fDelta * vRight.x;
			v.y = fPY + fDelta * vRight.y;
			v.z = MathUtils.RandRange(0, m_fMaxOffset);

			// Set velocity.
			float fSpeed = MathUtils.RandRange(m_fMinSpeed, m_fMaxSpeed);
			// Yaw and pitch span only half a turn here, so sin(pitch) is never negative and y
			// velocity is never negative. The z velocity is always upward, drawn from the same
			// speed range.
			float fYaw = MathUtils.RandFloat() * (float) Math.PI;
			float fPitch = MathUtils.RandFloat() * (float) Math.PI;
			float fSP = (float) Math.sin(fPitch);

			v = p.m_vVelocity;
			v.x = (float) (fSP * Math.cos(fYaw)) * fSpeed;
			v.y = (float) (fSP * Math.sin(fYaw)) * fSpeed;
			v.z = MathUtils.RandRange(m_fMinSpeed, m_fMaxSpeed);

			// Set life.
			p.m_fSize = m_fSizeStart;
			p.m_Life = MathUtils.RandRange(m_MinAge, m_MaxAge);
			p.m_Duration = p.m_Life;
			p.m_fSizeInc = (m_fSizeEnd - m_fSizeStart) / p.m_Life;

			// Done?
			if (--numToEmit == 0)
			{
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onSpawn(int)
	 */
	public void onSpawn(int type)
	{
		super.onSpawn(type);

		// configType switches on m_Type, so it runs after the base spawn call.
		configType();

		// Ensure that the emitter starts empty.
		for (int i = 0; i < MAX_CAPACITY; i++)
		{
			// Clearing every life discards particles left from any earlier use of this object,
			// since the update and render loops treat only positive life as live.
			m_Particles[i].m_Life = 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onSaveGame(com.zalmetra.tanks.utils.MemFileWriter)
	 */
	public void onSaveGame(MemFileWriter memFile) throws IOException
	{
		super.onSaveGame(memFile);

		// Save the view/spread.
		memFile.writeFloat(m_fViewOffset);
		memFile.writeFloat(m_fSpread);

		// Save the particles.
		for (int i = 0; i < MAX_CAPACITY; i++)
		{
			Particle p = m_Particles[i];

			memFile.writeVector3f(p.m_vPos);
			memFile.writeVector3f(p.m_vVelocity);
			memFile.writeFloat(p.m_fSize);
			memFile.writeFloat(p.m_fSizeInc);
			memFile.writeInt(p.m_Life);
			memFile.writeInt(p.m_Duration);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onLoadGame(com.zalmetra.tanks.utils.MemFileReader)
	 */
	public void onLoadGame(MemFileReader memFile) throws IOException
	{
		super.onLoadGame(memFile);

		// Configuration is rebuilt from the type rather than read from the file, so m_Duration
		// starts again at the preset value and emission resumes after a load.
		configType();

		// Load the view/spread.
		m_fViewOffset = memFile.readFloat();
		m_fSpread = memFile.readFloat();

		// Load the particles.
		for (int i = 0; i < MAX_CAPACITY; i++)
		{
			Particle p = m_Particles[i];

			memFile.readVector3f(p.m_vPos);
			memFile.readVector3f(p.m_vVelocity);
			p.m_fSize = memFile.readFloat();
			p.m_fSizeInc = memFile.readFloat();
			p.m_Life = memFile.readInt();
			p.m_Duration = memFile.readInt();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onUpdate(int)
	 */
	public boolean onUpdate(int tick)
	{
		// FLAG_ALIVE is cleared by onRender once emission is over and nothing is left to draw.
		if (!isFlagEnabled(FLAG_ALIVE))
		{
			return false;
		}

		// Further emission required?
		if (--m_Duration > 0)
		{
			// m_Duration is decremented before the test, so a preset of 4 emits on three updates
			// and a preset of 6 on five. It keeps falling below zero afterwards, which onRender
			// reads as emission over.
			switch (m_Type)
			{
			case TYPE_SPHEREICAL_EXPLODE_SMALL:
			case TYPE_SPHEREICAL_EXPLODE_LARGE:
				emitSphereicalParticles();
				break;

			case TYPE_GROUND_EXPLODE:
			case TYPE_GROUND_SMOKE:
				emitGroundParticles();
				break;
			}
		}

		// Update the particle system.
		if (m_fTotalFill < FillLimit)
		{
			// Below the fill budget, each live particle moves by its velocity, grows and loses one
			// tick of life.
			for (int i = 0; i < MAX_CAPACITY; i++)
			{
				Particle p = m_Particles[i];

				if (p.m_Life > 0)
				{
					p.m_vPos.x += p.m_vVelocity.x;
					p.m_vPos.y += p.m_vVelocity.y;
					p.m_vPos.z += p.m_vVelocity.z;
					p.m_fSize += p.m_fSizeInc;
					p.m_Life--;
				}
			}
		}
		else
		{
			// Speed up the dying process based on the current fill.
			int decay = (int) (m_fTotalFill / FillLimit);

			// Over budget, life drops by floor(fill / FillLimit) per update; a fill of 5.3 against
			// 2.5 gives 2, so crowded emitters fade faster. Life can go below zero here, which
			// still counts as dead.
			for (int i = 0; i < MAX_CAPACITY; i++)
			{
				Particle p = m_Particles[i];

				if (p.m_Life > 0)
				{
					p.m_vPos.x += p.m_vVelocity.x;
					p.m_vPos.y += p.m_vVelocity.y;
					p.m_vPos.z += p.m_vVelocity.z;
					p.m_fSize += p.m_fSizeInc;
					p.m_Life -= decay;
				}
			}
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onRender(com.zalmetra.tanks.graphics.RenderJob)
	 */
	public void onRender(RenderJob rJob)
	{
		Camera pCamera = rJob.m_Camera;
		float mData[] = m_mLocal.getArray();
		int count = 0;

		// Is the sphere within view?
		boolean bVisible = pCamera.isSphereInFrustum(mData, m_fMaxRadius);

		// When the culling sphere is off screen, nothing is built or pushed, and m_fTotalFill
		// keeps its last value.
		if (bVisible)
		{
			// Extract the right and up vectors from the camera.
			Matrix4f mCam = pCamera.getWorld();

			mCam.getColumn(0, vRight);
			mCam.getColumn(1, vFwd);
			mCam.getColumn(2, vUp);

			// Determine the vertex offsets.
			v0.x = -vRight.x - vUp.x;
			// The corners combine the camera's first and third world columns (R and U) as -R-U,
			// R-U, R+U and -R+U. Each corner is scaled by particle size, so size acts as the
			// half-width of the quad.
			v0.y = -vRight.y - vUp.y;
			v0.z = -vRight.z - vUp.z;
			v1.x = vRight.x - vUp.x;
			v1.y = vRight.y - vUp.y;
			v1.z = vRight.z - vUp.z;
			v2.x = vRight.x + vUp.x;
			v2.y = vRight.y + vUp.y;
			v2.z = vRight.z + vUp.z;
			v3.x = -vRight.x + vUp.x;
			v3.y = -vRight.y + vUp.y;
			v3.z = -vRight.z + vUp.z;

			// Fill the vertex buffer with particle data.
			float fUnitSize = pCamera.pointSpriteScreenSizeRatio(m_mLocal.get(12), m_mLocal.get(13));
			int vIndex = 0;
			int cIndex = 0;
			int tIndex = 0;

			// The fill is recomputed each visible frame from the live particles' current sizes,
			// replacing the estimate added during emission.
			m_fTotalFill = 0;

			for (int i = 0; i < MAX_CAPACITY; i++)
			{
				Particle p = m_Particles[i];

				if (p.m_Life <= 0)
				{
					continue;
				}

				// Compute the vertices.
				float fSize = p.m_fSize;
				float fX = p.m_vPos.x;
				float fY = p.m_vPos.y;
				float fZ = p.m_vPos.z;

				m_VertexArray[vIndex++] = fX + v0.x * fSize;
				m_VertexArray[vIndex++] = fY + v0.y * fSize;
				m_VertexArray[vIndex++] = fZ + v0.z * fSize;
				m_VertexArray[vIndex++] = fX + v1.x * fSize;
				m_VertexArray[vIndex++] = fY + v1.y * fSize;
				m_VertexArray[vIndex++] = fZ + v1.z * fSize;
				m_VertexArray[vIndex++] = fX + v2.x * fSize;
				m_VertexArray[vIndex++] = fY + v2.y * fSize;
				m_VertexArray[vIndex++] = fZ + v2.z * fSize;
				m_VertexArray[vIndex++] = fX + v3.x * fSize;
				m_VertexArray[vIndex++] = fY + v3.y * fSize;
				m_VertexArray[vIndex++] = fZ + v3.z * fSize;

				// Set the opacity.
				byte nAmount = (byte) (255 * p.m_Life / p.m_Duration);

				// All 16 colour bytes of the quad get the same value, scaled by remaining life:
				// life 10 of 20 gives 127. Values above 127 wrap to negative in a Java byte but
				// keep the same bit pattern.
				Arrays.fill(m_ColorArray, cIndex, cIndex + 16, nAmount);
				cIndex += 16;

				// Set the texture coordinates.
				System.arraycopy(m_vTexCoords, 0, m_TexCoordArray, tIndex, 8);
				tIndex += 8;

				// Count the quads.
				count++;
				m_fTotalFill += fSize * fUnitSize;
			}

			// Render the particles.
			rJob.pushPEmitter(
				mData,
				m_Texture,
				count * 6,
				m_VertexArray,
				m_ColorArray,
				m_TexCoordArray);
		}

		// Kill the main emitter?
		if (m_Duration <= 0)
		{
			// Renderable?
			if (bVisible == false || count == 0)
			{
				// The emitter is retired only after emission has ended and it is either off screen
				// or has no live particle; onUpdate then returns false.
				clearFlags(FLAG_ALIVE);
			}
		}
	}
}
