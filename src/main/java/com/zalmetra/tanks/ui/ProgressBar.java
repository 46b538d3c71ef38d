package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.SpriteInfo;

public final class ProgressBar extends SpriteWindow {

    private SpriteInfo   m_BarSpriteInfo;
    private SpriteWindow m_wBar;

    public ProgressBar(String name) {
        super(name);

        setSpriteInfo(SpriteInfo.LOADING_SCREEN_LOADING_FRAME);

        m_BarSpriteInfo = SpriteInfo.GetFromID(SpriteInfo.LOADING_SCREEN_LOADING_BAR);

        // Inner bar, centered.
        m_wBar = new SpriteWindow("ProgressBar");
        m_wBar.setSpriteInfo(m_BarSpriteInfo);
        // Centred once, against this window's size at construction.
        m_wBar.centerTo(this);
        addChild(m_wBar);

        // Add the loading text.
        SpriteWindow wLoading = new SpriteWindow("LoadingText", SpriteInfo.LOADING_SCREEN_LOADING_TEXT);
        wLoading.centerTo(this);
        addChild(wLoading);
    }
    
    public void progress(int step) {
        // Step 10 gives full width. Example: step 5 gives half the bar width and half of tc[2] as
        // the right texture edge.
        float fProgress = (float)step / 10.0f;

        // Change the texture coords.
        int width = (int)(m_BarSpriteInfo.getWidth() * fProgress);
        float[] tc = m_BarSpriteInfo.getTexCoords();
        m_wBar.setTexCoords(tc[0], tc[1], tc[2] * fProgress, tc[3]);

        // Change the inner window size.
        m_wBar.setSize(width, m_BarSpriteInfo.getHeight());
    }
}
