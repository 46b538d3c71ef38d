/*
 * Collects one frame of drawing work and replays it through OpenGL ES 1.x. A frame starts with
 * begin, which clears the per-frame counts and flags. Push methods then copy transforms, colors
 * and vertex data into preallocated job pools, and enable methods choose which stages run. render
 * then processes queued texture uploads and deletes and draws the skybox, world meshes, entities,
 * effects, radar and 2D sprites in that fixed order before ending the device frame. Camera
 * matrices, fog settings, sun direction and ambient light are not reset by begin, so they carry
 * over until pushed again, and pushing past any pool's capacity throws.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.graphics.jobs.AlphaModelJob;
import com.zalmetra.tanks.graphics.jobs.ExplodeJob;
import com.zalmetra.tanks.graphics.jobs.ModelJob;
import com.zalmetra.tanks.graphics.jobs.PEmitterJob;
import com.zalmetra.tanks.graphics.jobs.RadarJob;
import com.zalmetra.tanks.graphics.jobs.Sprite3DJob;
import com.zalmetra.tanks.graphics.jobs.SpriteJob;
import com.zalmetra.tanks.graphics.jobs.TankJob;
import com.zalmetra.tanks.graphics.jobs.TowerJob;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.ui.Radar;
import com.zalmetra.tanks.utils.BufferUtils;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.Exploding;
import com.zalmetra.tanks.world.Geom;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.World;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

////////////////////////////////////////////////////////////////////////////////
// Rendering job.
public final class RenderJob
{
	/**
	 * Fills every pool slot with its job object up front, so pushes during a frame only overwrite
	 * fields and never allocate.
	 */
	public RenderJob(GraphicsDevice gd)
	{
		int iTanks;
		int iTowers;
		int iModels;
		int iExploding;
		int iAlphaModels;
		int iPEmitters;
		int iSp3;
		int iSp;

		m_GraphicsDevice = gd;

		// The device viewport is copied once here, so a later change on the device is not seen.
		// This copy is used for the 3D pass and for restoring the viewport after a
		// scene-to-texture copy.
		System.arraycopy(gd.getViewport(), 0, m_vViewport, 0, 4);

		for (iTanks = 0; iTanks < m_Tanks.length; iTanks++)
			m_Tanks[iTanks] = new TankJob();
		for (iTowers = 0; iTowers < m_Towers.length; iTowers++)
			m_Towers[iTowers] = new TowerJob();
		for (iExploding = 0; iExploding < m_Exploding.length; iExploding++)
			m_Exploding[iExploding] = new ExplodeJob();
		for (iModels = 0; iModels < m_Models.length; iModels++)
			m_Models[iModels] = new ModelJob();

		for (iAlphaModels = 0; iAlphaModels < m_AlphaModels.length; iAlphaModels++)
			m_AlphaModels[iAlphaModels] = new AlphaModelJob();
		for (iPEmitters = 0; iPEmitters < m_PEmitters.length; iPEmitters++)
			m_PEmitters[iPEmitters] = new PEmitterJob();
		for (iSp3 = 0; iSp3 < m_Sprite3DJobs.length; iSp3++)
			m_Sprite3DJobs[iSp3] = new Sprite3DJob();
		for (iSp = 0; iSp < m_SpriteJob.length; iSp++)
			m_SpriteJob[iSp] = new SpriteJob();

		// Sizes are in bytes. Six 4-byte floats per line gives 300 floats, and two 4-byte colors
		// per line gives 400 bytes, both enough for 50 lines.
		m_LinesVB = BufferUtils.AllocateDirect(6 * MAX_LINE_CAPACITY * 4).asFloatBuffer();
		m_LinesVB.rewind();
		m_LinesCB = BufferUtils.AllocateDirect(2 * MAX_LINE_CAPACITY * 4);
		m_LinesCB.rewind();
		m_NumLines = 0;
	}

	/**
	 * Must be called before any push for the frame. Job objects are reused, so zeroing the counts
	 * is what discards the previous frame. Stale fields in unused slots are never read, because
	 * the render loops stop at each count.
	 */
	public void		begin(int tick, boolean bSwapBuffers)
	{
		m_Tick = tick;
		m_bClearScreen = false;
		m_bFog = false;
		m_bSceneToTexture = false;
		m_bSwapBuffers = bSwapBuffers;
		m_bSkybox = false;
		m_bWorldMeshes = false;
		m_bEntities = false;
		m_bEntityLighting = false;
		m_bAnimations = false;
		m_bEffects = false;
		m_bRadar = false;
		// Forgets the cached binding, so the first bindTexture of the frame always issues
		// glBindTexture rather than trusting a binding left from the previous frame.
		m_CurTextureId = -1;
		m_NumLoadingTextures = 0;
		m_NumUnloadingTextures = 0;
		m_NumMeshes = 0;
		m_NumSkyboxMeshes = 0;
		m_NumTanks = 0;
		m_NumTowers = 0;
		m_NumExploding = 0;
		m_NumModels = 0;
		m_NumAlphaModels = 0;
		// Sprite counters hold the index of the current open job, with -1 meaning none yet.
		// renderSprite3Ds and renderSprites add one to turn that index into a count.
		m_NumSprite3DJob = -1;
		m_NumPEmitters = 0;
		m_NumSpriteJob = -1;
		m_NumLines = 0;
		m_LinesVB.rewind();
		m_LinesCB.rewind();
	}

	/**
	 * The screen is cleared only in frames that call this, since begin clears the flag; both the
	 * color and depth buffers are cleared.
	 */
	public void		pushClearColor(float[] vColor)
	{
		System.arraycopy(vColor, 0, m_vClearColor, 0, 4);
		m_bClearScreen = true;
	}

	/**
	 * Not reset by begin, so the value stays in use for later frames until replaced, starting from
	 * the 0.2 grey default.
	 */
	public void		pushSceneAmbient(float[] vAmbient)
	{
		System.arraycopy(vAmbient, 0, m_vSceneAmbient, 0, 4);
	}

	/**
	 * Fog is linear between fStart and fEnd and reaches world meshes, entities and effects only.
	 * The skybox and the 2D pass run with fog off.
	 */
	public void		pushFog(float[] vColor, float fStart, float fEnd)
	{
		System.arraycopy(vColor, 0, m_vFogColor, 0, 4);
		m_fFogStart = fStart;
		m_fFogEnd = fEnd;
		m_bFog = true;
	}

	/**
	 * The 3D pass renders into this viewport. render then copies that region into the shared scene
	 * texture before switching back to the full viewport.
	 */
	public void		pushSceneToTexture(int[] vViewport)
	{
		System.arraycopy(vViewport, 0, m_vViewportTexture, 0, 4);
		m_bSceneToTexture = true;
	}

	/**
	 * The matrices are copied, so changing the camera after this call does not alter this frame;
	 * the camera reference itself is only kept in m_Camera.
	 */
	public void		pushCamera(Camera camera)
	{
		m_Camera = camera;
		System.arraycopy(camera.getProjMatrix(), 0, m_mProj, 0, 16);
		System.arraycopy(camera.getViewMatrix(), 0, m_mView, 0, 16);
	}

	/**
	 * Used both as the GL light position and to offset tank shadows. Its first three components
	 * must not all be zero, or the shadow offset divides by a zero length. It persists across
	 * frames like the ambient value.
	 */
	public void		pushSunDir(float[] vDir0)
	{
		System.arraycopy(vDir0, 0, m_vDirSun0, 0, 4);
	}

	/**
	 * Queued textures are uploaded at the start of render, before the unload queue is processed.
	 * Each queue holds at most 25 textures per frame.
	 */
	public void		loadTexture(Texture texture)
	{
		m_LoadingTextures[m_NumLoadingTextures++] = texture;
	}

	public void		unloadTexture(Texture texture)
	{
		m_UnloadingTextures[m_NumUnloadingTextures++] = texture;
	}

	/**
	 * Skybox meshes go to their own list of at most 5, and other meshes to a list of at most 30.
	 * Each list is drawn only when its enable flag is set.
	 */
	public void		pushMesh(Mesh mesh, boolean bSkybox)
	{
		if (bSkybox)
			m_SkyboxMeshes[m_NumSkyboxMeshes++] = mesh;
		else
			m_Meshes[m_NumMeshes++] = mesh;
	}

	/**
	 * lod indexes into model.lods, whereas towers and models receive the LOD object itself. The
	 * matrix is copied, and the shadow pass later zeroes the z translation in that copy, not in
	 * the caller's array.
	 */
	public void		pushTank(Model model, int lod, boolean bShadow, float fTrackCoords, float[] mLocal)
	{
		TankJob job = m_Tanks[m_NumTanks++];
		job.model = model;
		job.lod = lod;
		job.bShadow = bShadow;
		job.fTrackCoords = fTrackCoords;
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
	}

	/**
	 * mTurret is applied starting from the view matrix, not on top of mLocal, so it must be the
	 * turret's complete world transform.
	 */
	public void		pushTower(Model model, Model.LOD lod, float[] mLocal, float[] mTurret)
	{
		TowerJob job = m_Towers[m_NumTowers++];
		job.model = model;
		job.lod = lod;
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		System.arraycopy(mTurret, 0, job.mTurret, 0, 16);
	}

	/**
	 * Copies the current state of every piece, so later changes to the exploding object do not
	 * move pieces already queued. The piece count must fit the job's piece array.
	 */
	public void		pushExploding(Exploding theExploding, Model model)
	{
		ExplodeJob job = m_Exploding[m_NumExploding++];
		job.model = model;
		job.numPieces = theExploding.m_NumPieces;
		for (int i = 0; i < job.numPieces; i++)
		{
			Exploding.Piece srcPiece = theExploding.m_Pieces[i];
			ExplodeJob.Piece jobPiece = job.mPieces[i];
			jobPiece.part = srcPiece.m_Part;
			System.arraycopy(srcPiece.m_mRot.getArray(), 0, jobPiece.mRot, 0, 16);
			System.arraycopy(srcPiece.m_mLocal, 0, jobPiece.mLocal, 0, 16);
		}
	}

	public void		pushModel(Model model, Model.LOD lod, float[] mLocal)
	{
		ModelJob job = m_Models[m_NumModels++];
		job.model = model;
		job.lod = lod;
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
	}

	/**
	 * vColor becomes the diffuse material for this model only; renderAlphaModels restores the
	 * default afterwards.
	 */
	public void		pushAlphaModel(Model model, Model.LOD lod, float[] mLocal, float[] vColor)
	{
		AlphaModelJob job = m_AlphaModels[m_NumAlphaModels++];
		job.model = model;
		job.lod = lod;
		System.arraycopy(vColor, 0, job.vColor, 0, 4);
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
	}

	/**
	 * Each buffer is filled from position 0 and rewound afterwards. That leaves it ready both for
	 * GL to read and for the next push into this slot to overwrite. Drawing uses the shared quad
	 * index buffer, so numIndices must stay within its 300 entries.
	 */
	public void		pushPEmitter(float[] mLocal, Texture texture, int numIndices, float[] vb, byte[] cb, float[] tcb)
	{
		PEmitterJob job = m_PEmitters[m_NumPEmitters++];
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		job.texture = texture;
		job.numIndices = numIndices;
		job.vb.put(vb);
		job.vb.rewind();
		job.cb.put(cb);
		job.cb.rewind();
		job.tcb.put(tcb);
		job.tcb.rewind();
	}

	/**
	 * Splits the quads across as many jobs as needed, reusing the open job while it has room and
	 * the same texture. vb holds 12 fixed-point values per quad (4 vertices of x, y, z), cb holds
	 * 16 bytes per quad and tcb 8 values per quad. For example, if the open job has room for 10
	 * quads and 25 arrive, 10 go there and the loop continues with the other 15 from quad offset
	 * 10.
	 */
	public void		pushSprite3D(Texture texture, int numQuads, int[] vb, byte[] cb, int[] tcb)
	{
		int iQuads = 0;
		int numQs;

		while (numQuads > 0)
		{
			Sprite3DJob job = allocSprite3DJob(texture);
			// remaining counts ints, so dividing by 12 gives how many whole quads still fit.
			numQs = job.vb.remaining() / (4 * 3);
			if (numQs > numQuads)
				numQs = numQuads;
			job.numIndices += numQs * 6;
			job.vb.put(vb, iQuads * 4 * 3, numQs * 4 * 3);
			// Offsets are in elements. Four vertices times 4 color bytes is a shift by 2, and four
			// vertices times 2 texture coordinates is a shift by 1. So quad 10 starts at vertex
			// value 120, color byte 160 and texture value 80.
			job.cb.put(cb, (iQuads * 4) << 2, (numQs * 4) << 2);
			job.tcb.put(tcb, (iQuads * 4) << 1, (numQs * 4) << 1);
			numQuads -= numQs;
			iQuads += numQs;
		}
	}

	/**
	 * Snapshots the player's position and heading and the radar's vertex and color arrays for
	 * renderRadar. The player comes from the global game mode, so this must run while a game mode
	 * with a player exists.
	 */
	public void		pushRadar(Radar radar)
	{
		Player player = GameMode.Instance.getPlayer();
		float[] ePlayer = player.getLocal().getArray();

		m_Radar.xOrigin = radar.m_vOrigin.x;
		m_Radar.yOrigin = radar.m_vOrigin.y;
		// Elements 12 and 13 of the player's 4x4 matrix are its x and y translation in the OpenGL
		// column-major layout.
		m_Radar.xPlayer = ePlayer[12];
		m_Radar.yPlayer = ePlayer[13];
		m_Radar.fHeading = player.getHeading();

		m_Radar.cb.put(radar.m_ColorArray);
		m_Radar.cb.rewind();
		m_Radar.vb.put(radar.m_VertexArray);
		m_Radar.vb.rewind();

		// The index buffer is kept by reference rather than copied, so changing it before render
		// changes what is drawn.
		m_Radar.ib = radar.m_IndexBuffer;
		m_Radar.numIndices = radar.m_NumIndices;
	}

	/**
	 * Uses the same splitting as pushSprite3D, but vertices and texture coordinates are floats,
	 * for the 2D pass.
	 */
	public void		pushSprites(Texture texture, int numQuads, float[] vb, byte[] cb, float[] tcb)
	{
		int iQuads = 0;
		int numQs;

		while (numQuads > 0)
		{
			SpriteJob job = allocSpriteJob(texture);
			numQs = job.vb.remaining() / (4 * 3);
			if (numQs > numQuads)
				numQs = numQuads;
			job.numIndices += numQs * 6;
			job.vb.put(vb, iQuads * 4 * 3, numQs * 4 * 3);
			job.cb.put(cb, (iQuads * 4) << 2, (numQs * 4) << 2);
			job.tcb.put(tcb, (iQuads * 4) << 1, (numQs * 4) << 1);
			numQuads -= numQs;
			iQuads += numQs;
		}
	}

	/**
	 * iV0 and iV1 are the offsets of each end's x coordinate within v0 and v1.
	 */
	public void		pushLine(float[] v0, int iV0, float[] v1, int iV1, byte[] c0, byte[] c1)
	{
		// Each line takes 3 floats per end plus the whole of c0 and c1, which must be 4 bytes each
		// to fit the 8 bytes per line. More than 50 lines per frame overflows the buffers. Their
		// positions are reset in begin and again in renderLines.
		m_LinesVB.put(v0, iV0, 3);
		m_LinesVB.put(v1, iV1, 3);
		m_LinesCB.put(c0);
		m_LinesCB.put(c1);
		m_NumLines++;
	}

	public void		pushDbgBox(float[] frustrum_vPos, int iFrustrum_vPos, float[] frustrum_vSize, float[] frustrum_vColor,
			int iFrustrum_vColor)
	{
	}

	public void		enableSkybox(boolean bEnable)
	{
		m_bSkybox = bEnable;
	}

	public void		enableWorldMeshes(boolean bEnable)
	{
		m_bWorldMeshes = bEnable;
	}

	public void		enableEntities(boolean bEnable)
	{
		m_bEntities = bEnable;
	}

	public void		enableEntityLighting(boolean bEnable)
	{
		m_bEntityLighting = bEnable;
	}

	public void		enableAnimations(boolean bEnable)
	{
		m_bAnimations = bEnable;
	}

	public void		enableEffects(boolean bEnable)
	{
		m_bEffects = bEnable;
	}

	public void		enableRadar(boolean bEnable)
	{
		m_bRadar = bEnable;
	}

	/**
	 * Returns the open job when it still has room and uses the same texture; otherwise it opens
	 * the next slot. A fresh job's buffers are not rewound here. They start at position 0 because
	 * renderSprites rewinds every job it draws.
	 */
	private SpriteJob allocSpriteJob(Texture texture)
	{
		SpriteJob job;
		int remaining;

		if (m_NumSpriteJob != -1)
		{
			job = m_SpriteJob[m_NumSpriteJob];
			remaining = job.vb.remaining();
			// The job must have room for more than one quad: with exactly 12 values left, a new
			// job is opened instead. Textures are compared by reference, and null stands for
			// untextured sprites.
			if (((remaining > (4 * 3)) && (job.texture == texture)))
				return job;
		}

		job = m_SpriteJob[++m_NumSpriteJob];
		job.texture = texture;
		job.numIndices = 0;
		return job;
	}

	/**
	 * Unlike allocSpriteJob, this rewinds the fresh job's buffers so writing starts at the
	 * beginning.
	 */
	private Sprite3DJob allocSprite3DJob(Texture texture)
	{
		Sprite3DJob job;
		int remaining;

		if (m_NumSprite3DJob != -1)
		{
			job = m_Sprite3DJobs[m_NumSprite3DJob];
			remaining = job.vb.remaining();
			if (((remaining > (4 * 3)) && (job.texture == texture)))
				return job;
		}

		job = m_Sprite3DJobs[++m_NumSprite3DJob];
		job.texture = texture;
		job.numIndices = 0;
		job.vb.rewind();
		job.cb.rewind();
		job.tcb.rewind();
		return job;
	}

	/**
	 * Skips glBindTexture when the id matches the last one bound through this method. Binds done
	 * elsewhere bypass this cache.
	 */
	private void	bindTexture(GL10 gl, Texture texture)
	{
		int texid;

		texid = texture.id;
		if (texid != m_CurTextureId)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texid);
			m_CurTextureId = texid;
		}
	}

	/**
	 * Makes three passes over the tank jobs: bodies, then track meshes, then ground shadows. Array
	 * pointers are switched only when the model changes. The last model carries from the first
	 * pass into the second, so tanks sharing a model reuse the bound arrays.
	 */
	private void	renderTanks(GL10 gl)
	{
		if (m_NumTanks > 0)
		{
			Model theModel = null;
			Model jobModel;
			Model.Mesh theMesh;
			int i;
			TankJob job;
			Model.LOD lod;

			// render base geometry
			for (i = 0; i < m_NumTanks; i++)
			{
				job = m_Tanks[i];
				jobModel = job.model;
				lod = jobModel.lods[job.lod];
				theMesh = lod.base;

				if (theModel != jobModel)
				{
					theModel = jobModel;
					gl.glVertexPointer(3, GL10.GL_FIXED, 0, theModel.vb);
					gl.glNormalPointer(GL10.GL_FIXED, 0, theModel.nb);
					gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, theModel.tcb);
				}

				gl.glPushMatrix();
				gl.glMultMatrixf(job.mLocal, 0);
				bindTexture(gl, theMesh.texture);
				gl.glDrawElements(GL10.GL_TRIANGLES, theMesh.numIndices, GL10.GL_UNSIGNED_SHORT,
						theMesh.ib);
				gl.glPopMatrix();
			}

			// render tracks, scrolling their texture when animations are enabled
			for (i = 0; i < m_NumTanks; i++)
			{
				job = m_Tanks[i];
				jobModel = job.model;
				lod = jobModel.lods[job.lod];
				theMesh = lod.special;

				if (theMesh != null)
				{
					if (theModel != jobModel)
					{
						theModel = jobModel;
						gl.glVertexPointer(3, GL10.GL_FIXED, 0, theModel.vb);
						gl.glNormalPointer(GL10.GL_FIXED, 0, theModel.nb);
						gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, theModel.tcb);
					}

					gl.glPushMatrix();
					gl.glMultMatrixf(job.mLocal, 0);
					bindTexture(gl, theMesh.texture);
					// Track scrolling shifts the texture matrix along u by fTrackCoords. The
					// texture matrix is reset and the mode switched back before the pop, so the
					// pop applies to the modelview stack.
					if (m_bAnimations)
					{
						gl.glMatrixMode(GL10.GL_TEXTURE);
						gl.glLoadIdentity();
						gl.glTranslatef(job.fTrackCoords, 0, 0);
					}
					gl.glDrawElements(GL10.GL_TRIANGLES, theMesh.numIndices,
							GL10.GL_UNSIGNED_SHORT, theMesh.ib);
					if (m_bAnimations)
					{
						gl.glLoadIdentity();
						gl.glMatrixMode(GL10.GL_MODELVIEW);
					}
					gl.glPopMatrix();
				}
			}

			// render tank shadows
			gl.glEnable(GL10.GL_BLEND);
			// The shadow quads have no normal array, so lighting and normals are turned off while
			// they draw and restored afterwards.
			if (m_bEntityLighting)
			{
				gl.glDisable(GL10.GL_LIGHTING);
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			}
			bindTexture(gl, TankJob.ShadowTexture);
			gl.glPushMatrix();
			// Shifts every shadow by minus the sun's x and y, each divided by MathUtils.Mag3f of
			// the sun vector, and lifts it 0.02 in z.
			float fSunMag = MathUtils.Mag3f(m_vDirSun0);
			gl.glTranslatef(-m_vDirSun0[0] / fSunMag, -m_vDirSun0[1] / fSunMag, 0.02f);
			for (i = 0; i < m_NumTanks; i++)
			{
				job = m_Tanks[i];
				if (job.bShadow)
				{
					jobModel = job.model;
					// Zeroing the z translation drops each shadow to the ground plane. This writes
					// into the job's stored matrix, which is why the shadow pass must come after
					// the body and track passes.
					job.mLocal[14] = 0.0f;
					gl.glPushMatrix();
					gl.glMultMatrixf(job.mLocal, 0);
					gl.glVertexPointer(3, GL10.GL_FIXED, 0, jobModel.vbShadow);
					gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, jobModel.tcbShadow);
					// Six indices from the shared buffer draw one quad from shadow vertices 0 to
					// 3. The shadow arrays stay bound after this pass, which is why each render
					// method starts with no current model.
					gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, IndexBuffer);
					gl.glPopMatrix();
				}
			}
			gl.glPopMatrix();
			gl.glDisable(GL10.GL_BLEND);
			if (m_bEntityLighting)
			{
				gl.glEnable(GL10.GL_LIGHTING);
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			}

		}
	}

	/**
	 * Each tower draws its base with mLocal and, when the LOD has a special mesh, draws that mesh
	 * as a turret with mTurret. Array pointers change only between different models.
	 */
	private void	renderTowers(GL10 gl)
	{
		Model theModel = null;
		Model jobModel;
		Model.Mesh theMesh;
		TowerJob job;
		Model.Mesh turret;

		for (int i = 0; i < m_NumTowers; i++)
		{
			job = m_Towers[i];
			jobModel = job.model;
			theMesh = job.lod.base;

			if (theModel != jobModel)
			{
				theModel = jobModel;
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, theModel.vb);
				gl.glNormalPointer(GL10.GL_FIXED, 0, theModel.nb);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, theModel.tcb);
			}

			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal, 0);
			bindTexture(gl, theMesh.texture);
			gl.glDrawElements(GL10.GL_TRIANGLES, theMesh.numIndices, GL10.GL_UNSIGNED_SHORT,
					theMesh.ib);

			turret = job.lod.special;
			if (turret != null)
			{
				bindTexture(gl, turret.texture);
				// Popping and pushing again returns the modelview to the view matrix, so the
				// turret matrix replaces the base transform instead of composing with it. The
				// closing pop then matches this second push.
				gl.glPopMatrix();
				gl.glPushMatrix();
				gl.glMultMatrixf(job.mTurret, 0);
				gl.glDrawElements(GL10.GL_TRIANGLES, turret.numIndices, GL10.GL_UNSIGNED_SHORT,
						turret.ib);
			}

			gl.glPopMatrix();
		}
	}

	/**
	 * Draws each captured piece of each exploding model, skipping pieces whose part is null. All
	 * pieces of one job share the model's vertex arrays but use their own index buffers and
	 * textures.
	 */
	private void	renderExploding(GL10 gl)
	{
		ExplodeJob.Piece jobPiece;
		ExplodeJob job;
		Model jobModel;
		Model.Part jobPart;
		Model theModel = null;

		for (int iJob = 0; iJob < m_NumExploding; iJob++)
		{
			job = m_Exploding[iJob];
			jobModel = job.model;

			if (theModel != jobModel)
			{
				theModel = jobModel;
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, theModel.vb);
				gl.glNormalPointer(GL10.GL_FIXED, 0, theModel.nb);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, theModel.tcb);
			}

			int numPieces = job.numPieces;
			for (int i = 0; i < numPieces; i++)
			{
				jobPiece = job.mPieces[i];
				jobPart = jobPiece.part;

				if (jobPart != null)
				{
					bindTexture(gl, jobPart.texture);

					gl.glPushMatrix();
					gl.glMultMatrixf(jobPiece.mLocal, 0);
					// GL multiplies on the right, so a piece's vertices are rotated by mRot first
					// and then placed by mLocal.
					gl.glMultMatrixf(jobPiece.mRot, 0);
					gl.glDrawElements(GL10.GL_TRIANGLES, jobPart.numIndices, GL10.GL_UNSIGNED_SHORT,
							jobPart.ib);
					gl.glPopMatrix();
				}
			}
		}
	}

	/**
	 * Draws opaque models with one push, transform, texture bind and draw per job. Array pointers
	 * are set only when the model differs from the previous job's.
	 */
	private void	renderModels(GL10 gl)
	{
		ModelJob job;
		Model jobModel;
		Model.Mesh theMesh;
		Model theModel = null;

		for (int i = 0; i < m_NumModels; i++)
		{
			job = m_Models[i];
			jobModel = job.model;
			theMesh = job.lod.base;

			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal, 0);
			bindTexture(gl, theMesh.texture);
			if (jobModel != theModel)
			{
				theModel = jobModel;
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, theModel.vb);
				gl.glNormalPointer(GL10.GL_FIXED, 0, theModel.nb);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, theModel.tcb);
			}
			gl.glDrawElements(GL10.GL_TRIANGLES, theMesh.numIndices, GL10.GL_UNSIGNED_SHORT,
					theMesh.ib);

			gl.glPopMatrix();
		}
	}

	/**
	 * Blending and alpha testing stay on for the whole loop and are turned off afterwards. Jobs
	 * draw in push order, with no depth sorting here.
	 */
	private void	renderAlphaModels(GL10 gl)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_ALPHA_TEST);

		AlphaModelJob job;
		Model jobModel;
		Model.Mesh theMesh;
		Model theModel = null;

		for (int i = 0; i < m_NumAlphaModels; i++)
		{
			job = m_AlphaModels[i];
			jobModel = job.model;
			theMesh = job.lod.base;

			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal, 0);
			bindTexture(gl, theMesh.texture);
			// The diffuse material feeds GL lighting, so the tint changes the result only while
			// entity lighting is enabled.
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, job.vColor, 0);
			if (jobModel != theModel)
			{
				theModel = jobModel;
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, theModel.vb);
				gl.glNormalPointer(GL10.GL_FIXED, 0, theModel.nb);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, theModel.tcb);
			}
			gl.glDrawElements(GL10.GL_TRIANGLES, theMesh.numIndices, GL10.GL_UNSIGNED_SHORT,
					theMesh.ib);

			gl.glPopMatrix();
		}

		// Restores the default diffuse material, so later lit drawing is not tinted by the last
		// job's color.
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, World.GL_MATERIAL_DIFFUSE, 0);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_ALPHA_TEST);
	}

	/**
	 * Draws particle emitters with per-vertex colors and float vertices. They rely on the additive
	 * blending and disabled depth writes that render sets just before calling this.
	 */
	private void	renderPEmitters(GL10 gl)
	{
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
		PEmitterJob job;
		for (int iPE = 0; iPE < m_NumPEmitters; iPE++)
		{
			job = m_PEmitters[iPE];
			bindTexture(gl, job.texture);
			gl.glPushMatrix();
			// Only the translation part of mLocal is applied, so any rotation or scale in it is
			// ignored.
			gl.glTranslatef(job.mLocal[12], job.mLocal[13], job.mLocal[14]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, job.vb);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, job.cb);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, job.tcb);
			gl.glDrawElements(GL10.GL_TRIANGLES, job.numIndices, GL10.GL_UNSIGNED_SHORT, IndexBuffer);
			gl.glPopMatrix();
		}
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
	}

	/**
	 * Called only when effects are enabled. It first raises the open-job index to a count; when no
	 * batch was opened, the count becomes zero and nothing is drawn.
	 */
	private void	renderSprite3Ds(GL10 gl)
	{
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

		Sprite3DJob job;

		m_NumSprite3DJob++;
		for (int iSp3 = 0; iSp3 < m_NumSprite3DJob; iSp3++)
		{
			job = m_Sprite3DJobs[iSp3];
			// A job opened with a null texture draws untextured, showing only its vertex colors.
			if (job.texture == null)
				gl.glDisable(GL10.GL_TEXTURE_2D);
			else
			{
				gl.glEnable(GL10.GL_TEXTURE_2D);
				bindTexture(gl, job.texture);
			}
			// Rewinding before setting the pointers makes GL read from the first quad, since
			// pushes leave the positions at the end of the written data.
			job.vb.rewind();
			job.cb.rewind();
			job.tcb.rewind();
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, job.vb);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, job.cb);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, job.tcb);
			gl.glDrawElements(GL10.GL_TRIANGLES, job.numIndices, GL10.GL_UNSIGNED_SHORT, IndexBuffer);

		}
		// Texturing is turned back on because the passes that follow expect it.
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
	}

	/**
	 * The radar draws untextured with per-vertex colors, so texture coordinates are off for the
	 * draw and restored after it.
	 */
	private void	renderRadar(GL10 gl)
	{
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		gl.glPushMatrix();
		// Reading the transforms from last to first: world points are moved so the player sits at
		// the origin, rotated by the heading about z, scaled to 0.75, then placed at the radar
		// origin. The player's own position therefore always lands exactly on the radar origin.
		gl.glTranslatef(m_Radar.xOrigin, m_Radar.yOrigin, 0);
		gl.glScalef(0.75f, 0.75f, 0.75f);
		gl.glRotatef(m_Radar.fHeading, 0, 0, 1);
		gl.glTranslatef(-m_Radar.xPlayer, -m_Radar.yPlayer, 0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_Radar.vb);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, m_Radar.cb);
		gl.glDrawElements(GL10.GL_TRIANGLES, m_Radar.numIndices, GL10.GL_UNSIGNED_SHORT, m_Radar.ib);
		gl.glPopMatrix();

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Works like renderSprite3Ds but for float vertices in the 2D pass. render calls it every
	 * frame, so with no sprites the count becomes zero and nothing is drawn.
	 */
	private void	renderSprites(GL10 gl)
	{
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

		SpriteJob job;

		m_NumSpriteJob++;

		for (int iSp = 0; iSp < m_NumSpriteJob; iSp++)
		{
			job = m_SpriteJob[iSp];
			if (job.texture == null)
				gl.glDisable(GL10.GL_TEXTURE_2D);
			else
			{
				gl.glEnable(GL10.GL_TEXTURE_2D);
				bindTexture(gl, job.texture);
			}
			job.vb.rewind();
			job.cb.rewind();
			job.tcb.rewind();
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, job.vb);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, job.cb);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, job.tcb);
			gl.glDrawElements(GL10.GL_TRIANGLES, job.numIndices, GL10.GL_UNSIGNED_SHORT, IndexBuffer);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
	}

	/**
	 * Draws all pushed lines in one call from the line buffers, untextured and with per-vertex
	 * colors.
	 */
	private void	renderLines(GL10 gl)
	{
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
		m_LinesVB.rewind();
		m_LinesCB.rewind();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_LinesVB);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, m_LinesCB);
		// Each line contributes two vertices, so the vertex count is twice the line count.
		gl.glDrawArrays(GL10.GL_LINES, 0, m_NumLines << 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
	}

	private void	renderGeom(GL10 gl, Geom pGeom)
	{
	}

	private void	renderGeoms(GL10 gl)
	{
	}

	private void	renderDbgBoxes(GL10 gl)
	{
	}

	/**
	 * Must follow begin and the pushes for the frame. It loads the camera, sets fog and the light,
	 * and draws the 3D stages. It then optionally copies the scene to a texture, switches to 2D
	 * for the radar and sprites, and finishes through the graphics device, swapping buffers when
	 * begin asked for it.
	 */
	public void		render(GL10 gl)
	{
		m_GraphicsDevice.onRenderBegin();

		int i;
		Texture tex ;

		for (i = 0; i < m_NumLoadingTextures; i++)
		{
			tex = m_LoadingTextures[i];
			m_GraphicsDevice.uploadTexture(tex, gl);
		}

		for (i = 0; i < m_NumUnloadingTextures; i++)
		{
			tex = m_UnloadingTextures[i];
			m_GraphicsDevice.deleteTexture(tex, gl);
		}

		// setup the camera
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(m_mProj, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(m_mView, 0);

		// setup render states
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		if (m_bFog)
		{
			gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
			gl.glFogfv(GL10.GL_FOG_COLOR, m_vFogColor, 0);
			gl.glFogf(GL10.GL_FOG_START, m_fFogStart);
			gl.glFogf(GL10.GL_FOG_END, m_fFogEnd);
		}

		// setup lighting
		gl.glEnable(GL10.GL_LIGHT0);
		// Set while the modelview holds the view matrix, so GL transforms the sun vector by it and
		// the light stays fixed in the world as the camera moves.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, m_vDirSun0, 0);
		gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, m_vSceneAmbient, 0);

		int[] vViewport;
		// With scene-to-texture on, the whole 3D pass, including the clear, targets the texture
		// viewport.
		if (m_bSceneToTexture)
			vViewport = m_vViewportTexture;
		else
			vViewport = m_vViewport;

		// setup 3D viewport
		gl.glViewport(vViewport[0], vViewport[1], vViewport[2], vViewport[3]);

		// clear surface
		if (m_bClearScreen)
		{
			gl.glClearColor(m_vClearColor[0], m_vClearColor[1], m_vClearColor[2], m_vClearColor[3]);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}

		// render skybox
		Mesh mesh;
		if (m_bSkybox)
		{
			// The skybox draws without fog, depth testing or depth writes, so any later geometry
			// covers it.
			gl.glDisable(GL10.GL_FOG);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDepthMask(false);
			gl.glColor4f(SkyBrightness, SkyBrightness, SkyBrightness, 1.0f);
			for (i = 0; i < m_NumSkyboxMeshes; i++)
			{
				mesh = m_SkyboxMeshes[i];
				bindTexture(gl, mesh.texture);
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, mesh.vb);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mesh.tcb);
				// numIndices is used as the vertex count, because these meshes are drawn as plain
				// triangle lists without an index buffer.
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
			}
			gl.glDepthMask(true);
			gl.glEnable(GL10.GL_DEPTH_TEST);
		}
		// Fog is switched on only after the skybox, so it reaches world meshes, entities and
		// effects.
		if (m_bFog)
			gl.glEnable(GL10.GL_FOG);
		else
			gl.glDisable(GL10.GL_FOG);

		// render world meshes
		if (m_bWorldMeshes)
		{
			// World meshes are tinted by WorldBrightness through the current color.
			gl.glColor4f(WorldBrightness, WorldBrightness, WorldBrightness, 1.0f);
			for (i = 0; i < m_NumMeshes; i++)
			{
				mesh = m_Meshes[i];
				bindTexture(gl, mesh.texture);
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, mesh.vb);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mesh.tcb);
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
			}
		}

		// render entities
		if (m_bEntities)
		{
			// Resets the color to white, so the world brightness does not darken entities.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			if (m_bEntityLighting)
			{
				gl.glEnable(GL10.GL_LIGHTING);
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			}
			// Opaque models draw before alpha models, so blended ones are composited over geometry
			// already in the color and depth buffers.
			renderTanks(gl);
			renderTowers(gl);
			renderExploding(gl);
			renderModels(gl);
			renderAlphaModels(gl);
			if (m_bEntityLighting)
			{
				gl.glDisable(GL10.GL_LIGHTING);
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			}
		}

		// render geoms
		renderGeoms(gl);

		// render debug boxes
		renderDbgBoxes(gl);

		// render effects
		gl.glEnable(GL10.GL_BLEND);
		// Blending and alpha testing stay on from here to the end of the frame, including the 2D
		// pass.
		gl.glEnable(GL10.GL_ALPHA_TEST);
		if (m_bEffects)
		{
			renderSprite3Ds(gl);
			renderLines(gl);
			// Particle emitters blend additively and do not write depth, so overlapping particles
			// do not hide one another. Both states are reset just after.
			gl.glDepthMask(false);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			renderPEmitters(gl);
		}

		// render overlays, 2D sprites, etc.
		gl.glDepthMask(true);
		// Standard alpha blending is used for everything drawn in 2D.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if (m_bFog)
			gl.glDisable(GL10.GL_FOG);
		// Copies the 3D viewport region into the shared scene texture as RGB, then restores the
		// full viewport before 2D drawing.
		if (m_bSceneToTexture)
		{
			bindTexture(gl, GraphicsDevice.Scene3DTexture);
			gl.glCopyTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, m_vViewportTexture[0],
			m_vViewportTexture[1], m_vViewportTexture[2], m_vViewportTexture[3], 0);
			gl.glViewport(m_vViewport[0], m_vViewport[1], m_vViewport[2], m_vViewport[3]);
		}

		// Depth testing is off for the 2D pass, so the radar and sprites appear in call order.
		m_GraphicsDevice.activate2D();
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// render radar
		if (m_bRadar)
			renderRadar(gl);

		// render sprites
		renderSprites(gl);

		// finish rendering, swap buffers if necessary
		m_GraphicsDevice.onRenderEnd(m_bSwapBuffers);
	}

	/**
	 * Per-frame pool capacities; pushing beyond any of them throws.
	 */
	private static final int		MAX_TANK_JOBS = 20;
	private static final int		MAX_TOWER_JOBS = 10;
	private static final int		MAX_EXPLODING_JOBS = 10;
	private static final int		MAX_MODEL_JOBS = 50;
	private static final int		MAX_ALPHA_MODEL_JOBS = 20;
	private static final int		MAX_PEMITTER_JOBS = 10;
	private static final int		MAX_SKYBOX_MESHES = 5;
	private static final int		MAX_MESHES = 30;
	private static final int		MAX_TEXTURE_JOBS = 25;

	private static final int		MAX_DBGBOX_JOBS = 100;
	private static final int		MAX_LINE_CAPACITY = 50;
	private static final int		MAX_SPRITE3D_JOBS = 2;
	private static final int		MAX_TEXCOORD_BUFFER = 5000;
	private static final int		MAX_SPRITE_JOBS = 20;

	public int						m_Tick;
	public Camera					m_Camera;			// current camera
	/**
	 * These are static, so every instance shares them; render uses them as the color for skybox
	 * and world meshes.
	 */
	public static float				SkyBrightness = 1.0f;
	public static float				WorldBrightness = 0.6f;
	private boolean					m_bClearScreen = false;
	private boolean					m_bFog = false;
	private boolean					m_bSceneToTexture = false;
	/**
	 * begin overwrites this every frame.
	 */
	private boolean					m_bSwapBuffers = true;
	private boolean					m_bSkybox;
	private boolean					m_bWorldMeshes;
	private boolean					m_bEntities;
	private boolean					m_bEntityLighting;
	private boolean					m_bAnimations;
	private boolean					m_bEffects;
	private boolean					m_bRadar;
	private float[]					m_mProj = new float[16];
	private float[]					m_mView = new float[16];
	private int[]					m_vViewport = new int[4];
	private int[]					m_vViewportTexture = new int[4];
	private float[]					m_vClearColor = new float[4];
	private float					m_fFogStart;	// fog range
	private float					m_fFogEnd;
	private float[]					m_vFogColor = new float[4];
	private float[]					m_vDirSun0 = new float[4];
	private float[]					m_vSceneAmbient = {0.2f, 0.2f, 0.2f, 1.0f};
	/**
	 * Id of the last texture bound through bindTexture, or -1 until the first bind of the frame.
	 */
	private int						m_CurTextureId = -1;
	private Texture[]				m_LoadingTextures = new Texture[MAX_TEXTURE_JOBS];
	private Texture[]				m_UnloadingTextures = new Texture[MAX_TEXTURE_JOBS];
	private Mesh[]					m_Meshes = new Mesh[MAX_MESHES];
	private Mesh[]					m_SkyboxMeshes = new Mesh[MAX_SKYBOX_MESHES];
	private TankJob[]				m_Tanks = new TankJob[MAX_TANK_JOBS];
	private TowerJob[]				m_Towers = new TowerJob[MAX_TOWER_JOBS];
	private ExplodeJob[]			m_Exploding = new ExplodeJob[MAX_EXPLODING_JOBS];
	private ModelJob[]				m_Models = new ModelJob[MAX_MODEL_JOBS];
	private AlphaModelJob[]			m_AlphaModels = new AlphaModelJob[MAX_ALPHA_MODEL_JOBS];
	private PEmitterJob[]			m_PEmitters = new PEmitterJob[MAX_PEMITTER_JOBS];
	private Sprite3DJob[]			m_Sprite3DJobs = new Sprite3DJob[MAX_SPRITE3D_JOBS];
	private RadarJob				m_Radar = new RadarJob();
	private SpriteJob[]				m_SpriteJob = new SpriteJob[MAX_SPRITE_JOBS];
	private int						m_NumLoadingTextures;
	private int						m_NumUnloadingTextures;
	private int						m_NumMeshes;
	private int						m_NumSkyboxMeshes;
	private int						m_NumTanks;
	private int						m_NumTowers;
	private int						m_NumExploding;
	private int						m_NumModels;
	private int						m_NumAlphaModels;
	private int						m_NumSprite3DJob;
	private int						m_NumPEmitters;
	private int						m_NumSpriteJob;
	private int						m_NumLines;

	private final GraphicsDevice	m_GraphicsDevice;

	private FloatBuffer				m_LinesVB;
	private ByteBuffer				m_LinesCB;

	/**
	 * Shared by tank shadows, particle emitters and both sprite passes. It is built once for 50
	 * quads, so any draw from it must use at most 300 indices.
	 */
	private static ShortBuffer		IndexBuffer = CreateIndexBuffer();

	private static IntBuffer		TexCoordBuffer = CreateTexCoordBuffer();

	// two triangles per quad, for 50 quads
	private static ShortBuffer		CreateIndexBuffer()
	{
		int i = 0;
		int v = 0;
		ShortBuffer ib = BufferUtils.AllocateDirect(50 * 6 * 2).asShortBuffer();

		while (i < 50)
		{
			// Quad k uses vertices 4k to 4k+3 as triangles (0,1,2) and (0,2,3); quad 1 gives 4, 5,
			// 6, 4, 6, 7.
			ib.put((short) (v + 0));
			ib.put((short) (v + 1));
			ib.put((short) (v + 2));
			ib.put((short) (v + 0));
			ib.put((short) (v + 2));
			ib.put((short) (v + 3));
			i++;
			v += 4;
		}

		ib.rewind();

		return ib;
	}

	private static IntBuffer CreateTexCoordBuffer()
	{
		return null;

	}
}
