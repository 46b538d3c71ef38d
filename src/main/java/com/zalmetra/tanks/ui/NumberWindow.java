/*
 * Draws an integer as a row of font glyph quads, padded with leading zeros to a minimum digit
 * count; higher digits past the maximum are dropped, so 1234567 with a maximum of 6 shows 234567.
 * Setters mark a dirty flag. clean rebuilds the vertex, color and texture-coordinate arrays
 * through build and buildGlyph only when needed, on render or when the size is read. build then
 * resizes the window to the text's width. A font must be set before the first render or size read,
 * since build reads it.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.Vector2i;

public class NumberWindow extends Window {
    
    private int m_MinDigits;
    private int m_MaxDigits;
    
    /**
     * Each quad uses 12 floats (four xyz vertices), 16 color bytes and 8 texture floats; the m_Pos
     * fields are write cursors that build resets.
     */
    private float[] m_VertexArray;
    private int     m_PosVB;

    private byte[]  m_ColorArray;
    private int     m_PosCB;

    private float[] m_TexCoordArray;
    private int     m_PosTCB;

    private int  m_Number;
    private Font m_Font;
    private int  m_NumQuads;
    /**
     * Holds one RGBA value repeated for all four vertices of a quad.
     */
    private byte[] m_vColor;
    private boolean m_bDirty;
    
    public NumberWindow(String name, int minDigits, int maxDigits) {
        super(name);

        m_vColor    = new byte[16];
        m_MinDigits = 1;
        m_MaxDigits = 6;
        m_bDirty    = true;

        // Allocate the vertex buffers.
        m_MinDigits = minDigits;
        m_MaxDigits = maxDigits;
        // The arrays are sized once for the maximum digit count, which build never exceeds.
        m_VertexArray   = new float[m_MaxDigits * 4 * 3];
        m_ColorArray    = new byte[m_MaxDigits * 4 * 4];
        m_TexCoordArray = new float[m_MaxDigits * 4 * 2];

        int quad = 0;
        // build never writes z, so it is zeroed once here.
        for (int index = 0; index < m_MaxDigits; index++, quad += 12) {
            // Z coordinates are static.
            m_VertexArray[quad +  2] = 0;
            m_VertexArray[quad +  5] = 0;
            m_VertexArray[quad +  8] = 0;
            m_VertexArray[quad + 11] = 0;
        }

        setColor((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff);
    }

    private void clean() {
        if (m_bDirty) {
            build();
            // The flag is cleared after build because build's own setSize call marks the window
            // dirty again.
            m_bDirty = false;
        }
    }
    
    private void build() {

        // Rebuild all quads; the color may have changed too.
        m_NumQuads = 0;
        m_PosVB = 0;
        m_PosCB = 0;
        m_PosTCB = 0;

        // Find our number's width in digits.
        int numDigits = 0;
        // Zero counts as no digits and is then raised to the minimum, so it shows at least one
        // zero.
        if (m_Number != 0) {
            int tmp = m_Number;
            while (tmp > 0) {tmp /= 10; numDigits++;}
        }
        if      (numDigits < m_MinDigits) numDigits = m_MinDigits;
        else if (numDigits > m_MaxDigits) numDigits = m_MaxDigits;

        // Compute our base position for this frame.
        Vector2i vPos = getPos();
        int penX = vPos.x;
        int penY = vPos.y;
        // The loop divides maxValue by 10 per step while it is at least 10, emitting one digit per
        // place, then emits the units digit. Example: maxValue 1000 and number 42 emit 0, 0, 4 and
        // then 2.
        int maxValue = MathUtils.Pow(10, numDigits-1);
        while (maxValue >= 10) {
            Font.Glyph glyph = m_Font.getGlyph((m_Number / maxValue % 10) + (int)'0');
            buildGlyph(penX, penY, glyph);
            penX += glyph.advance;
            maxValue /= 10;
        }
        Font.Glyph glyph = m_Font.getGlyph((m_Number % 10) + (int)'0');
        buildGlyph(penX, penY, glyph);
        penX += glyph.advance;

        // Resize based on new content.
        setSize(penX - vPos.x, m_Font.getHeight());
    }
    
    private void buildGlyph(float fPenX, float fPenY, Font.Glyph glyph) {
        float fWidth = glyph.width;
        float fHeight = m_Font.getHeight();

        // Left, bottom.
        m_VertexArray[m_PosVB + 0] = fPenX;
        // m_PosVB advances only at the end, so offsets 0–11 address the four vertices of this
        // quad; uv0 supplies the left and bottom texture coordinates, uv1 the right and top.
        m_VertexArray[m_PosVB + 1] = fPenY;
        m_TexCoordArray[m_PosTCB + 0] = glyph.uv0[0];
        m_TexCoordArray[m_PosTCB + 1] = glyph.uv0[1];
        m_PosTCB += 2;

        // Right, bottom.
        m_VertexArray[m_PosVB + 3] = fPenX + fWidth;
        m_VertexArray[m_PosVB + 4] = fPenY;
        m_TexCoordArray[m_PosTCB + 0] = glyph.uv1[0];
        m_TexCoordArray[m_PosTCB + 1] = glyph.uv0[1];
        m_PosTCB += 2;

        // Right, top.
        m_VertexArray[m_PosVB + 6] = fPenX + fWidth;
        m_VertexArray[m_PosVB + 7] = fPenY + fHeight;
        m_TexCoordArray[m_PosTCB + 0] = glyph.uv1[0];
        m_TexCoordArray[m_PosTCB + 1] = glyph.uv1[1];
        m_PosTCB += 2;

        // Left, top.
        m_VertexArray[m_PosVB +  9] = fPenX;
        m_VertexArray[m_PosVB + 10] = fPenY + fHeight;
        m_TexCoordArray[m_PosTCB + 0] = glyph.uv0[0];
        m_TexCoordArray[m_PosTCB + 1] = glyph.uv1[1];
        m_PosTCB += 2;

        // Propagate the color.
        System.arraycopy(m_vColor, 0, m_ColorArray, m_PosCB, 4*4);
        
        // Increment for next character.
        m_PosVB += 12;
        m_PosCB += 16;
        m_NumQuads++;
    }
    
    public void setNumber(int val) {
        // Setting the same value skips the rebuild.
        if (val != m_Number) {
            m_Number = val;
            m_bDirty = true;
        }
    }

    public void setFont(Font font) {
        m_Font = font;
        m_bDirty = true;
    }

    public Font getFont() {
        return m_Font;
    }
    
    public void setColor(byte r, byte g, byte b, byte a) {
        m_vColor[0] = r;
        m_vColor[1] = g;
        m_vColor[2] = b;
        m_vColor[3] = a;
        // The two overlapping copies spread bytes 0–3 into 4–7, then 0–7 into 8–15, giving one
        // RGBA per vertex.
        System.arraycopy(m_vColor, 0, m_vColor, 4, 4);
        System.arraycopy(m_vColor, 0, m_vColor, 8, 8);
        m_bDirty = true;
    }

    @Override
    public void setOffset(int x, int y) {
        super.setOffset(x, y);
        // Vertices are placed at getPos(), so moving the window requires a rebuild.
        m_bDirty = true;
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        m_bDirty = true;
    }

    @Override
    public Vector2i getSize() {
        // The size depends on the content, so pending changes are built before the size is
        // returned.
        clean();
        return super.getSize();
    }

    @Override
    public void onRender(RenderJob rJob) {
        if (m_bVisible) {
            clean();
            // Only the first m_NumQuads quads of the arrays are drawn.
            rJob.pushSprites(m_Font.getTexture(),
                             m_NumQuads,
                             m_VertexArray,
                             m_ColorArray,
                             m_TexCoordArray);
            super.onRender(rJob);
        }
    }
}
