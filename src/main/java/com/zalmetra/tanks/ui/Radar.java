/*
 * Builds the radar as one batch of squares, one per world entity, and hands it to a RenderJob each
 * frame. load allocates storage for up to MAX_CAPACITY quads, fills a fixed index pattern and
 * scales the marker sizes for the display mode; it must run before setOrigin or onRender. onRender
 * walks the World's entity lists in a fixed order, and drawRadarEntity appends each square and its
 * color while advancing the shared write positions and index count.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.Colors;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.BufferUtils;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.EntityList;
import com.zalmetra.tanks.world.World;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class Radar
{
	/**
	 * Half-widths of the markers for each entity kind, in the same units as entity positions; load
	 * may double them.
	 */
	float SIZE_BUILDINGS = 4.0f;
	float SIZE_PICKUPS   = 2.0f;
	float SIZE_TOWERS    = 2.0f;
	float SIZE_TANKS     = 2.0f;
	float SIZE_PLANES    = 2.0f;
	float SIZE_TRUCKS    = 3.0f;
	float SIZE_BULLETS   = 1.0f;

	public static final int MAX_CAPACITY = 77;

	public Vector2i m_vOrigin;
	public int m_NumIndices;
	public FloatBuffer m_VertexBuffer;
	public ByteBuffer  m_ColorBuffer;
	public ShortBuffer m_IndexBuffer;

	public float[] m_VertexArray;
	public byte[]  m_ColorArray;

	private int m_PosVB;
	private int m_PosCB;


	public void load()
	{
		m_vOrigin = new Vector2i();

		// Four vertices of three four-byte floats per quad, so 77 quads take 3696 bytes; colors
		// take four RGBA bytes per vertex, 1232 bytes.
		m_VertexBuffer = BufferUtils.AllocateDirect(MAX_CAPACITY * 4 * 3 * 4).asFloatBuffer();
		m_ColorBuffer  = BufferUtils.AllocateDirect(MAX_CAPACITY * 4 * 4);

		m_IndexBuffer = BufferUtils.AllocateDirect(MAX_CAPACITY * 6 * 2).asShortBuffer();
		m_NumIndices = 0;

		// Two triangles per quad share the diagonal from corner 0 to corner 2; quad 1 gets indices
		// 4,5,6 and 4,6,7.
		for (short i=0,j=0; i<MAX_CAPACITY; i++,j+=4) {
			m_IndexBuffer.put((short)(j+0));
			m_IndexBuffer.put((short)(j+1));
			m_IndexBuffer.put((short)(j+2));

			m_IndexBuffer.put((short)(j+0));
			m_IndexBuffer.put((short)(j+2));
			m_IndexBuffer.put((short)(j+3));
		}
		((Buffer)m_IndexBuffer).rewind();

		m_VertexArray = new float[MAX_CAPACITY * 4 * 3];
		m_ColorArray  = new byte[MAX_CAPACITY * 4 * 4];

		// Only x and y are rewritten later, so the z slot of every vertex stays 0.
		for (int i=0,ii=0; i<MAX_CAPACITY; i++,ii+=12) {
			m_VertexArray[ii+2]  = 0.0f;
			m_VertexArray[ii+5]  = 0.0f;
			m_VertexArray[ii+8]  = 0.0f;
			m_VertexArray[ii+11] = 0.0f;
		}

		float fScale = 1.0f;

		// display modes 5 and 6 use double-size markers
		switch (Game.Instance.getGameWindow().getDisplayMode()) {
		case GameWindow.MODE_800x480:
		case GameWindow.MODE_854x480:
			fScale = 2.0f;
			break;
		}

		// Each Radar holds its own sizes, so a new Radar starts again from the base sizes.
		SIZE_BUILDINGS *= fScale;
		SIZE_PICKUPS   *= fScale;
		SIZE_TOWERS    *= fScale;
		SIZE_TANKS     *= fScale;
		SIZE_PLANES    *= fScale;
		SIZE_TRUCKS    *= fScale;
		SIZE_BULLETS   *= fScale;
	}


	public void unload()
	{
		m_VertexBuffer = null;
		m_ColorBuffer  = null;
		m_IndexBuffer  = null;
		m_VertexArray  = null;
		m_ColorArray   = null;
	}


	/**
	 * Writes into the vector created by load, so load must have run first.
	 */
	public void setOrigin(int x, int y)
	{
		m_vOrigin.x = x;
		m_vOrigin.y = y;
	}


	private void drawRadarEntities(EntityList list, float fSize, byte[] color)
	{
		int numEntities = list.size();
		for (int i=0; i<numEntities; i++) {
			Entity entity = list.get(i);
			if (entity != null) {
				drawRadarEntity(entity, fSize, color);
			}
		}
	}


	private void drawRadarEntity(Entity entity, float fSize, byte[] color)
	{
		// Elements 12 and 13 of the local matrix array are read as the entity's x and y; a
		// building at (100,50) with size 4 covers 96..104 by 46..54.
		float[] e = entity.getLocal().getArray();

		float x0 = e[12] - fSize;
		float y0 = e[13] - fSize;
		float x1 = e[12] + fSize;
		float y1 = e[13] + fSize;

		m_VertexArray[m_PosVB+0]  = x0; m_VertexArray[m_PosVB+1] = y0;
		m_VertexArray[m_PosVB+3]  = x1; m_VertexArray[m_PosVB+4] = y0;
		m_VertexArray[m_PosVB+6]  = x1; m_VertexArray[m_PosVB+7] = y1;
		m_VertexArray[m_PosVB+9]  = x0; m_VertexArray[m_PosVB+10] = y1;

		// Each color array holds one RGBA per corner, 16 bytes per quad.
		System.arraycopy(color, 0, m_ColorArray, m_PosCB, 16);

		m_PosCB += 16;
		m_PosVB += 12;
		m_NumIndices += 6;
	}


	public void onRender(RenderJob rJob)
	{
		// Write positions restart every frame, so only the entities present now are drawn; the
		// index count tells the consumer how much of the fixed index pattern to use.
		m_NumIndices = 0;
		m_PosVB = 0;
		m_PosCB = 0;

		World theWorld = World.Instance;
		drawRadarEntities(theWorld.getBuildings(),    SIZE_BUILDINGS,	Colors.WHITE_X4 );
		drawRadarEntities(theWorld.getPickups(),      SIZE_PICKUPS,		Colors.YELLOW_X4);
		drawRadarEntities(theWorld.getEnemyTowers(),  SIZE_TOWERS,		Colors.PINK_X4  );
		drawRadarEntities(theWorld.getEnemyTanks(),   SIZE_TANKS,		Colors.BLUE_X4	);
		drawRadarEntities(theWorld.getEnemyPlanes(),  SIZE_PLANES,		Colors.BLUE_X4	);
		drawRadarEntities(theWorld.getEnemyTrucks(),  SIZE_TRUCKS,		Colors.BLUE_X4	);
		drawRadarEntities(theWorld.getEnemyBullets(), SIZE_BULLETS,		Colors.RED_X4   );
		drawRadarEntities(theWorld.getPlayerBullets(),SIZE_BULLETS,		Colors.RED_X4   );

		// The render job reads the arrays and m_NumIndices as filled above.
		rJob.pushRadar(this);
	}

}
