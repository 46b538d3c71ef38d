/*
 * A Window that lays out a string in a Font as one quad per visible glyph and draws them in one
 * batch. Setters only mark the layout dirty. clean is called from onRender and getSize, and when
 * the layout is dirty it grows the arrays, measures the lines to set the window size, then places
 * each line from the top down with the chosen justification. The Font decides where lines end and
 * start, so wrapping at m_LineBreak follows its rules.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.Vector2i;

public class TextWindow extends Window
{
	/**
	 * Four copies of the text's RGBA, one per quad corner, copied whole into each glyph.
	 */
	protected byte[]   m_vColor;
	protected Font     m_Font;
	protected String   m_Text;
	protected int      m_Justify;
	protected int      m_LineBreak;
	protected int      m_VertSpacing;

	protected int      m_PosVB;
	protected int      m_PosTCB;
	protected int      m_PosCB;

	protected int      m_LongestLine;
	protected int      m_NumQuads;
	protected int      m_NumLines;

	protected boolean  m_bDirty;

	private   float[]  m_VertexArray;
	private   float[]  m_TexCoordArray;
	private   byte[]   m_ColorArray;

	public static final int JUSTIFY_LEFT   = 0;
	public static final int JUSTIFY_RIGHT  = 1;
	public static final int JUSTIFY_CENTER = 2;


	public TextWindow(String name)
	{
		super(name);

		m_vColor    = new byte[16];
		m_bDirty    = true;
		m_Justify   = JUSTIFY_LEFT;
		m_LineBreak = Integer.MAX_VALUE;
		m_LongestLine = 0;
		m_NumLines  = 0;

		setColor((byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF);
	}


	public TextWindow()
	{
		this(null);
	}


	protected void clean()
	{
		// With null text nothing is built and no quad is left to draw.
		if (m_bDirty) {
			if (m_Text != null) {
				build();
			}
			else {
				m_NumQuads = 0;
			}
			m_bDirty = false;
		}
	}


	protected void allocBuffers()
	{
		int len = m_Text.length();
		// Arrays grow only when the text has more characters than they hold, with one quad slot
		// per character, so "HI" needs 24 floats; spaces and newlines get slots that stay unused.
		if ((m_VertexArray == null) || (m_VertexArray.length < len*12))
		{
			m_VertexArray   = new float[len*12];
			m_ColorArray    = new byte[len*16];
			m_TexCoordArray = new float[len*8];
			for (int i=0,ii=0; i<len; i++,ii+=12) {
				m_VertexArray[ii+2]  = 0.0f;
				m_VertexArray[ii+5]  = 0.0f;
				m_VertexArray[ii+8]  = 0.0f;
				m_VertexArray[ii+11] = 0.0f;
			}
		}
	}


	protected void preprocess()
	{
		m_LongestLine  = 0;
		m_NumLines = 0;

		// Same line walk as build, run first to find the line count and the widest line.
		for (int lineStart=0,end=m_Text.length(); lineStart < end; m_NumLines++) {
			int lineEnd = m_Font.lineEnd(m_Text, lineStart, m_LineBreak);
			int length = m_Font.length(m_Text, lineStart, lineEnd);
			m_LongestLine = Math.max(m_LongestLine, length);
			lineStart = m_Font.lineStart(m_Text, lineEnd);
		}

		// Height adds spacing only between lines: 3 lines of a 10-high font with spacing 2 give
		// 34.
		setSize(m_LongestLine, m_NumLines * m_Font.getHeight() + (m_NumLines-1)*m_VertSpacing);
	}


	protected void build()
	{
		allocBuffers();

		m_NumQuads   = 0;
		m_PosVB  = 0;
		m_PosTCB = 0;
		m_PosCB  = 0;

		// Must precede the pen start, since it sets the m_vSize.y used below.
		preprocess();

		int lineHeight = m_Font.getHeight() + m_VertSpacing;

		Vector2i vPos = getPos();
		int penX = vPos.x;
		// The first line is placed highest: pen y starts one line height below the top edge and
		// drops by a line height for each line.
		int penY = vPos.y + m_vSize.y - lineHeight;

		for (int lineStart=0,end=m_Text.length(); lineStart < end; penY -= lineHeight) {
			int lineEnd = m_Font.lineEnd(m_Text, lineStart, m_LineBreak);
			int length  = m_Font.length(m_Text, lineStart, lineEnd);

			switch (m_Justify) { // left is same thing for every line
			case JUSTIFY_LEFT:   penX = vPos.x; break;
			case JUSTIFY_RIGHT:  penX = vPos.x + m_LongestLine - length; break;
			case JUSTIFY_CENTER: penX = vPos.x + ((m_LongestLine - length) >> 1); break;
			}

			for ( ; lineStart < lineEnd; lineStart++) {
				char c = m_Text.charAt(lineStart);
				// Newlines draw nothing and do not move the pen; spaces move it by their advance
				// without adding a quad.
				if (c != '\n') {
					Font.Glyph glyph = m_Font.getGlyph(c);
					if (c != ' ') {
						buildGlyph(penX,penY,glyph);
					}
					penX += glyph.advance;
				}
			}

			// Font.lineStart moves past whatever ended the line before the next pass.
			lineStart = m_Font.lineStart(m_Text, lineStart);
		}
	}


	protected void buildGlyph(float fPenX, float fPenY, Font.Glyph glyph)
	{
		float fWidth  = (float)glyph.width;
		float fHeight = (float)m_Font.getHeight();

		// The pen is the bottom-left corner; uv0 maps to it and uv1 to the opposite corner, and
		// the quad is as high as the font.
		m_VertexArray[m_PosVB+ 0] = fPenX; m_VertexArray[m_PosVB+ 1] = fPenY;
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[1];

		m_VertexArray[m_PosVB+ 3] = fPenX + fWidth; m_VertexArray[m_PosVB+ 4] = fPenY;
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[1];

		m_VertexArray[m_PosVB+ 6] = fPenX + fWidth; m_VertexArray[m_PosVB+ 7] = fPenY + fHeight;
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[1];

		m_VertexArray[m_PosVB+ 9] = fPenX; m_VertexArray[m_PosVB+ 10] = fPenY + fHeight;
		m_TexCoordArray[m_PosTCB++] = glyph.uv0[0];
		m_TexCoordArray[m_PosTCB++] = glyph.uv1[1];

		System.arraycopy(m_vColor, 0, m_ColorArray, m_PosCB, 16);

		m_PosVB += 12;
		m_PosCB += 16;

		m_NumQuads++;
	}


	public void setFont(Font font)
	{
		m_Font = font;
		m_bDirty = true;
	}


	public Font getFont()
	{
		return m_Font;
	}


	public void setColor(byte r, byte g, byte b, byte a)
	{
		m_vColor[0] = r;
		m_vColor[1] = g;
		m_vColor[2] = b;
		m_vColor[3] = a;
		System.arraycopy(m_vColor, 0, m_vColor, 4, 4);
		System.arraycopy(m_vColor, 0, m_vColor, 8, 8);
		m_bDirty = true;
	}


	public void setOffset(int x, int y)
	{
		// Also called with the same offset when a parent moves, so it always rebuilds.
		super.setOffset(x, y);
		m_bDirty = true;
	}


	public Vector2i getSize()
	{
		// Cleaning first makes the size match the current text, since preprocess sets it.
		clean();
		return m_vSize;
	}


	public void setText(String text)
	{
		// Equal text keeps the current layout, so repeated calls with the same string trigger no
		// rebuild.
		if ((m_Text == null) || (!m_Text.equals(text))) {
			m_Text = text;
			m_bDirty = true;
		}
	}


	public String getText()
	{
		return m_Text;
	}


	public void setJustify(int j)
	{
		m_Justify = j;
		m_bDirty = true;
	}


	public int getJustify()
	{
		return m_Justify;
	}


	public void setLineBreak(int length)
	{
		m_LineBreak = length;
		m_bDirty = true;
	}


	public int getLineBreak()
	{
		return m_LineBreak;
	}


	public void setVerticalSpacing(int space)
	{
		m_VertSpacing = space;
		m_bDirty = true;
	}


	public int getVerticalSpacing()
	{
		return m_VertSpacing;
	}


	public void onRender(RenderJob rJob)
	{
		if (m_bVisible) {
			clean();
			// Null, empty or all-blank text yields no quads and pushes nothing.
			if (m_NumQuads > 0) {
				rJob.pushSprites(m_Font.getTexture(), m_NumQuads, m_VertexArray, m_ColorArray, m_TexCoordArray);
			}
			super.onRender(rJob);
		}
	}

}
