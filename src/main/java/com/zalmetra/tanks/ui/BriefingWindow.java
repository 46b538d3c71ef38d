/*
 * Text window that reveals its text one character at a time and then waits a set number of updates
 * before reporting done. Callers set the tick counts, then call reset to load them. onUpdate
 * advances a cursor and marks the window dirty. build lays out glyphs only up to that cursor and
 * sets the end flag once the whole text has been laid out.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.utils.Vector2i;

//-----------------------------------------------------------------------------|
// BriefingWindow
//-----------------------------------------------------------------------------|
public final class BriefingWindow extends TextWindow
{
	//-----------------------------------------------------------------------------|
	// Member data
	//-----------------------------------------------------------------------------|
	private int m_TicksPerChar, m_TicksDelayEnd;
	private int m_TicksNextChar, m_TicksEnd;
	private int m_PosCursor;
	private boolean m_bEnd;
	//-----------------------------------------------------------------------------|
	// Constructor
	//-----------------------------------------------------------------------------|
	public BriefingWindow(String name) {
		super(name);
		setVerticalSpacing(2);
	}	
	//-----------------------------------------------------------------------------|
	// Super class overrides
	//-----------------------------------------------------------------------------|	
	protected void build() {
		final Font font = m_Font;
		allocBuffers();
		m_NumQuads = 0;
		m_PosVB = m_PosTCB = m_PosCB = 0;
		preprocess();	
		final int lineHeight = font.getHeight() + m_VertSpacing;
		final Vector2i vPos = getPos();
		final String text = m_Text;
		// Layout starts at the top line and moves down by subtracting lineHeight, so y grows
		// upward here.
		int penX = vPos.x, penY = vPos.y + m_vSize.y - lineHeight;
		int numChars = 0;
		final int end = text.length();
		int lineStart = 0; 
		while (lineStart < end) {
			int lineEnd = font.lineEnd(text, lineStart, m_LineBreak);
			final int lineLength = font.length(text, lineStart, lineEnd);
			switch(m_Justify) {
			case JUSTIFY_LEFT:
				penX = vPos.x; break;
			case JUSTIFY_RIGHT:
				penX = vPos.x + m_LongestLine - lineLength; break;
			case JUSTIFY_CENTER:
				penX = vPos.x + ((m_LongestLine - lineLength) >> 1); break;
			default:
				break;
			}
			for (; lineStart < lineEnd; ++lineStart) {
				final char c = text.charAt(lineStart);
				if (c != '\n') {
					final Font.Glyph glyph = font.getGlyph(c);
					if (c != ' ')
						buildGlyph(penX, penY, glyph);
					penX += glyph.advance;
				}
				// Every character in the line range counts, spaces and newlines included, but
				// blanks skipped by lineStart do not. A cursor of 3 draws the first three counted
				// characters, and a cursor of 0 still draws one, because the check comes after the
				// increment.
				if (++numChars >= m_PosCursor)
					return;
			}
			lineStart = font.lineStart(text, lineStart);
			penY -= lineHeight;
		}
		// Reached only when the cursor did not cut the loop short, so an empty text sets the end
		// flag on its first build.
		m_bEnd = true;
	}		
	//-----------------------------------------------------------------------------|
	// Methods
	//-----------------------------------------------------------------------------|
	public void reset() {
		// reset copies the configured counts into the live counters, so the setters take effect
		// only at the next reset.
		m_TicksNextChar = m_TicksPerChar;
		m_TicksEnd = m_TicksDelayEnd;
		m_PosCursor = 0;
		m_bEnd = false;
	}
	public void setTicksPerChar(int ticks) {
		m_TicksPerChar = ticks;
	}
	public void setTicksDelayEnd(int ticks) {
		m_TicksDelayEnd = ticks;
	}
	public boolean isDone() {
		// True only once the end flag is set and the end countdown is below zero, which is
		// TicksDelayEnd + 1 updates after the end.
		return m_bEnd && m_TicksEnd < 0;
	}
	//-----------------------------------------------------------------------------|
	// UI System routines 
	//-----------------------------------------------------------------------------|
	public Window onHitTest(TouchEvent e) {
		// Returning null means this window never takes touches.
		return null;
	}
	public void onUpdate(int tick) {
		if (!m_bEnd) {
			// The test is < 0, so a character appears every TicksPerChar + 1 updates; with 2 the
			// counter goes 2, 1, 0, -1 and the cursor moves on the third update.
			if (--m_TicksNextChar < 0) {
				m_TicksNextChar = m_TicksPerChar;
				++m_PosCursor;
				m_bDirty = true;
			}
		} else {
			--m_TicksEnd;
		}
	}
}
