/*
 * Draws a heading strip. Two copies of a direction sprite sit side by side and slide horizontally
 * with the heading, clipped to the bar's inner area with a frame drawn on top. setHeading places
 * both copies. clipIndicator then trims each copy's width and texture coordinates to the clip
 * range, or hides it. The clip range is cached and recomputed lazily after setOffset marks it
 * dirty.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.utils.Vector2i;

public final class NavBar extends SpriteWindow {

    private boolean    m_bDirtyClipper;
    private int        m_ClipLeft; 
    private int        m_ClipRight;
    private SpriteInfo m_IndicatorInfo;
    /**
     * The two copies sit one sprite width apart, so together they cover the strip as it wraps.
     */
    private SpriteWindow m_wIndicator0;  // Left of the center.
    private SpriteWindow m_wIndicator1;  // Right of the center.
    private SpriteWindow m_wFrame;
    
    public NavBar() {
        super("NavBar");
        setSpriteInfo(SpriteInfo.UI_NAV_BAR_BG);

        m_IndicatorInfo = SpriteInfo.GetFromID(SpriteInfo.UI_NAV_BAR_DIRECTIONS);

        m_wIndicator0 = new SpriteWindow(null, SpriteInfo.UI_NAV_BAR_DIRECTIONS);
        addChild(m_wIndicator0);

        m_wIndicator1 = new SpriteWindow(null, SpriteInfo.UI_NAV_BAR_DIRECTIONS);
        addChild(m_wIndicator1);

        m_wFrame = new SpriteWindow(null, SpriteInfo.UI_NAV_BAR_FRAME);
        m_wFrame.setColor((byte)128, (byte)128, (byte)128, (byte)128);
        addChild(m_wFrame);

        m_bDirtyClipper = true;
    }

    private void cleanClipper() {
        if (m_bDirtyClipper) {
            // The clip range is inset 2 pixels on each side. Example: position x 10 and width 100
            // give a left of 12 and a right of 108.
            m_ClipLeft = getPos().x + 2;
            m_ClipRight = m_ClipLeft + getSize().x - 4;
            m_bDirtyClipper = false;
        }
    }

    private void clipIndicator(SpriteWindow w) {
        int x0 = w.getPos().x;
        int x1 = x0 + m_IndicatorInfo.getWidth();
        // An indicator that does not overlap the clip range at all is hidden.
        if ((x0 <= m_ClipRight) && (x1 >= m_ClipLeft)) {
            w.show(true);

            Vector2i vOffset = w.getOffset();
            int width = m_IndicatorInfo.getWidth();
            float[] vTexCoords = m_IndicatorInfo.getTexCoords();
            float s0 = vTexCoords[0];
            // Example: a 64-wide sprite starting 4 pixels left of the clip moves s0 right by 4/64
            // of the texture span, shifts 4 pixels right and shrinks to 60.
            if (x0 < m_ClipLeft) {
                int diff = m_ClipLeft - x0;
                float fRatioDiff = (float)diff / m_IndicatorInfo.getWidth();
                s0 += (vTexCoords[2] - vTexCoords[0]) * fRatioDiff;
                vOffset.x += diff;
                width -= diff;
            }
            float s1 = vTexCoords[2];
            // The right edge is trimmed the same way, but the offset stays put because the left
            // edge does not move.
            if (x1 > m_ClipRight) {
                int diff = x1 - m_ClipRight;
                float fRatioDiff = (float)diff / m_IndicatorInfo.getWidth();
                s1 -= (vTexCoords[2] - vTexCoords[0]) * fRatioDiff;
                width -= diff;
            }
            w.setOffset(vOffset.x, vOffset.y);
            w.setSize(width, m_IndicatorInfo.getHeight());
            w.setTexCoords(s0, vTexCoords[1], s1, vTexCoords[3]);
        }
        else {w.show(false);}
    }
    
    @Override
    public void setOffset(int x, int y) {
        super.setOffset(x, y);
        // Moving the bar moves the clip range, so it is recomputed on the next heading update.
        m_bDirtyClipper = true;
    }

    public void setHeading(float fHeading) {
        cleanClipper();

        // Set indicator offsets.
        int x0 = (int)(m_IndicatorInfo.getWidth() * fHeading / -360.0f);
        m_wIndicator0.setOffset(x0, 0);
        m_wIndicator1.setOffset(m_IndicatorInfo.getWidth() + x0, 0);

        // Clip indicator within frame.
        clipIndicator(m_wIndicator0);
        clipIndicator(m_wIndicator1);
    }
}
