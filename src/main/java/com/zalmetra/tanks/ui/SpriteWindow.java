/*
 * A Window that draws itself as one textured, colored quad, optionally rotated about its center.
 * Setters that change position, size or rotation only set a dirty flag. onRender recomputes the
 * four corners through clean when that flag is set, then pushes the quad with its texture,
 * per-corner colors and texture coordinates before the base Window rendering.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.Vector2i;

public class SpriteWindow extends Window
{
	private Texture m_Texture;
	private float[] m_VertexArray;
	private byte[]  m_ColorArray;
	private float[] m_TexCoordArray;

	private boolean m_bDirty;
	private float[] m_mRotation;

	/**
	 * Scratch corners shared by every instance; each call to clean overwrites them.
	 */
	private static float[] V0 = new float[3];
	private static float[] V1 = new float[3];
	private static float[] V2 = new float[3];
	private static float[] V3 = new float[3];


	public SpriteWindow(int sprite)
	{
		super(null);
		init();
		setSpriteInfo(sprite);
	}


	public SpriteWindow(String name)
	{
		super(name);
		init();
	}


	public SpriteWindow(String name, int sprite)
	{
		super(name);
		init();
		setSpriteInfo(sprite);
	}


	public SpriteWindow(String name, int sprite, int x, int y)
	{
		super(name);
		init();
		setSpriteInfo(sprite);
		setOffset(x,y);
	}


	private void init()
	{
		m_Texture = null;
		// One quad: four vertices of x,y,z, four RGBA colors and four s,t pairs; z is never
		// rewritten and stays 0.
		m_VertexArray   = new float[12];
		m_ColorArray    = new byte[16];
		m_TexCoordArray = new float[8];
		m_VertexArray[ 2] = 0.0f;
		m_VertexArray[ 5] = 0.0f;
		m_VertexArray[ 8] = 0.0f;
		m_VertexArray[11] = 0.0f;
		m_bDirty = true;
		setColor((byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF);
		setTexCoords(0.0f,0.0f,1.0f,1.0f);
	}


	private void clean()
	{
		Vector2i vPos = getPos();
		float x = (float)vPos.x;
		float y = (float)vPos.y;
		float w = (float)m_vSize.x;
		float h = (float)m_vSize.y;

		if (m_mRotation != null) {
			// Corners are taken relative to the center, rotated, then shifted back; for x=10,
			// y=20, w=4, h=2 the center is (12,21) and V0 starts at (-2,-1).
			float cx = x + w/2.0f;
			float cy = y + h/2.0f;

			V0[0] = x - cx; V0[1] = y - cy;
			V1[0] = x + w - cx; V1[1] = y - cy;
			V2[0] = x + w - cx; V2[1] = y + h - cy;
			V3[0] = x - cx; V3[1] = y + h - cy;

			MathUtils.Transform2dPoint3x3(m_mRotation, V0, V0);
			MathUtils.Transform2dPoint3x3(m_mRotation, V1, V1);
			MathUtils.Transform2dPoint3x3(m_mRotation, V2, V2);
			MathUtils.Transform2dPoint3x3(m_mRotation, V3, V3);

			m_VertexArray[ 0] = V0[0] + cx; m_VertexArray[ 1] = V0[1] + cy;
			m_VertexArray[ 3] = V1[0] + cx; m_VertexArray[ 4] = V1[1] + cy;
			m_VertexArray[ 6] = V2[0] + cx; m_VertexArray[ 7] = V2[1] + cy;
			m_VertexArray[ 9] = V3[0] + cx; m_VertexArray[10] = V3[1] + cy;

		} else {
			m_VertexArray[ 0] = x; m_VertexArray[ 1] = y;
			m_VertexArray[ 3] = x + w; m_VertexArray[ 4] = y;
			m_VertexArray[ 6] = x + w; m_VertexArray[ 7] = y + h;
			m_VertexArray[ 9] = x; m_VertexArray[10] = y + h;
		}

		m_bDirty = false;
	}


	public void setSpriteInfo(int sprite)
	{
		setSpriteInfo(SpriteInfo.GetFromID(sprite));
	}


	public void setSpriteInfo(SpriteInfo sprite)
	{
		m_Texture = sprite.getTexture();
		// The sprite's four coordinates are read as s0, t0, s1, t1.
		float[] tc = sprite.getTexCoords();
		setTexCoords(tc[0],tc[1],tc[2],tc[3]);
		setSize(sprite.getWidth(), sprite.getHeight());
	}


	public void setTexture(Texture texture)
	{
		m_Texture = texture;
	}


	public void setColor(byte r, byte g, byte b, byte a)
	{
		m_ColorArray[0] = r;
		m_ColorArray[1] = g;
		m_ColorArray[2] = b;
		m_ColorArray[3] = a;
		// Copies bytes 0..3 to 4..7, then 0..7 to 8..15, leaving the same RGBA on all four
		// corners.
		System.arraycopy(m_ColorArray, 0, m_ColorArray, 4, 4);
		System.arraycopy(m_ColorArray, 0, m_ColorArray, 8, 8);
	}


	public void setAlpha(byte a, boolean bChildren)
	{
		super.setAlpha(a, bChildren);
		// Only alpha changes; the existing RGB is kept and spread to every corner again.
		m_ColorArray[3] = a;
		System.arraycopy(m_ColorArray, 0, m_ColorArray, 4, 4);
		System.arraycopy(m_ColorArray, 0, m_ColorArray, 8, 8);
	}


	public void setTexCoords(float s0, float t0, float s1, float t1)
	{
		// Corner order matches the vertices built in clean: (s0,t0), (s1,t0), (s1,t1), (s0,t1).
		m_TexCoordArray[0] = s0; m_TexCoordArray[1] = t0;
		m_TexCoordArray[2] = s1; m_TexCoordArray[3] = t0;
		m_TexCoordArray[4] = s1; m_TexCoordArray[5] = t1;
		m_TexCoordArray[6] = s0; m_TexCoordArray[7] = t1;
	}


	public void setOffset(int x, int y)
	{
		super.setOffset(x, y);
		m_bDirty = true;
	}


	public void setSize(int x, int y)
	{
		super.setSize(x, y);
		m_bDirty = true;
	}


	public void rotateLocal(float[] m)
	{
		if (m_mRotation == null) {
			// The matrix is allocated once and reused; m needs at least 16 elements.
			m_mRotation = new float[16];
		}
		System.arraycopy(m, 0, m_mRotation, 0, 16);
		m_bDirty = true;
	}


	public void onRender(RenderJob rJob)
	{
		if (m_bVisible) {

			// Corners are recomputed only after the offset, size or rotation changed.
			if (m_bDirty) clean();
			rJob.pushSprites(m_Texture,1,m_VertexArray,m_ColorArray,m_TexCoordArray);

			super.onRender(rJob);
		}
	}

}
