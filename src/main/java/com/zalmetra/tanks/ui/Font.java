/*
 * Bitmap font: load reads a binary .fnt resource into a texture reference, two line metrics and a
 * fixed table of 256 glyphs indexed by character code. Layout code uses lineEnd to find where a
 * line wraps, length to measure it and lineStart to skip the blanks before the next line.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MemFileReader;

import java.io.IOException;
import java.io.InputStream;

public final class Font {
    /**
     * advance is what layout adds to the pen for this character.
     */
    public static class Glyph {
        float			uv0[], uv1[];
        short			advance;
        short			width;

        public Glyph() {
            uv0 = new float [2];
            uv1 = new float [2];
        }
    }

    /**
     * Indexed directly by char value, so text must only hold codes below 256; entries stay null
     * until load fills them.
     */
    private Glyph					m_Glyphs[];

    private int						m_Ascender;
    private int						m_Descender;
    private String					m_Name;
    private Texture					m_Texture;

    private static final int NUMBER_GLYPHS = 256;

    public Font() {
        m_Glyphs = new Glyph [NUMBER_GLYPHS];
    }

    public Texture getTexture() {
        return m_Texture;
    }

    public int getHeight() {
        // Line height is the sum of both metrics as stored.
        return m_Ascender + m_Descender;
    }

    public Font.Glyph getGlyph(int index) {
        return m_Glyphs[index];
    }

    /**
     * Sums advances over [start, end); start must not be past end, since the loop stops only on
     * equality.
     */
    public int length(String text, int start, int end) {
        int pen = 0;
        for (; start != end; ++start) {
            char c = text.charAt(start);
            Font.Glyph glyph = m_Glyphs[c];
            pen += glyph.advance;
        }
        return pen;
    }

    /**
     * Returns the exclusive end of the line starting at index. A newline ends the line and is
     * included in it. Otherwise glyphs are added until the next would reach maxWidth; the line is
     * then cut at the last space that follows a visible character, or before that glyph if there
     * is no such space. With advances of 10, maxWidth 100 and "aaaa bbbbbbb", the glyph at index 9
     * would reach 100, so the result is 4, the space.
     */
    public int lineEnd(String text, int index, int maxWidth) {
        final int end = text.length();
        int lastWhiteSpace = -1;
        int numNonWhiteSpace = 0;
        int pen = 0;
        while (index < end) {
            char c = text.charAt(index);
            if (c == '\n') {
                ++index;
                break;
            }
            if (c == ' ') {
                // Spaces before the line's first visible character are not break points.
                if(numNonWhiteSpace > 0)
                    lastWhiteSpace = index;
            }
            else ++numNonWhiteSpace;
            Font.Glyph glyph = m_Glyphs[c];
            int currentPosition = pen + glyph.advance;
            if (currentPosition >= maxWidth) {
                index = (lastWhiteSpace == -1) ? index : lastWhiteSpace;
                break;
            }
            else pen += glyph.advance;
            ++index;
        }
        return index;
    }

    /**
     * Skips spaces and newlines; returns the text length if only those remain.
     */
    public int lineStart(String text, int index) {
        final int end = text.length();
        while (index < end) {
            char c = text.charAt(index);
            if (c != ' ' && c != '\n')
                break;
            ++index;
        }
        return index;
    }

    public void load(String fileName) throws IOException {
        InputStream in = Platform.Instance.openResource(fileName + ".fnt");
        // A missing resource fails the assertion. The reads follow the file's fixed order: name,
        // texture name, ascender, descender, then four floats and two shorts per glyph.
        Assert.AssertTrue(in != null, "Font.load: not found", fileName);
        Debug.Println("Found font: " + fileName);
        MemFileReader memFile = new MemFileReader(in);
        m_Name = memFile.readString();
        // The texture is looked up by name through the game, not read from this file.
        m_Texture = Game.Instance.findTexture(memFile.readString());
        m_Ascender = memFile.readInt();
        m_Descender = memFile.readInt();
        for (int index = 0; index < NUMBER_GLYPHS; ++index) {
            Font.Glyph glyph = new Glyph();
            glyph.uv0[0] = memFile.readFloat();
            glyph.uv0[1] = memFile.readFloat();
            glyph.uv1[0] = memFile.readFloat();
            glyph.uv1[1] = memFile.readFloat();
            glyph.advance = memFile.readShort();
            glyph.width = memFile.readShort();
            m_Glyphs[index] = glyph;
        }
    }
}
