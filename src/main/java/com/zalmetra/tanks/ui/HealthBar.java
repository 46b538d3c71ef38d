/*
 * Shows a 0–100 percentage as a coloured bar inside a background sprite, and sizes the window to
 * the background.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.SpriteInfo;

public final class HealthBar extends Window {
    
    private SpriteWindow m_Back;  // Background.
    private SpriteWindow m_Bar;   // Inside coloured bar.
    private int m_Percent;
    
    public HealthBar(int idBack, int idBar) {
        super("HealthBar");

        SpriteInfo infoBack = SpriteInfo.GetFromID(idBack);
        SpriteInfo infoBar  = SpriteInfo.GetFromID(idBar);

        m_Back = new SpriteWindow("HealthBar.Back");
        m_Back.setSpriteInfo(infoBack);
        addChild(m_Back);

        m_Bar = new SpriteWindow("HealthBar.Bar");
        m_Bar.setSpriteInfo(infoBar);
        // The bar is a child of the background, so it is laid out inside it.
        m_Back.addChild(m_Bar);

        super.setSize(infoBack.getWidth(), infoBack.getHeight());

        m_Percent = 100;
    }

    public void setPercentage(int value) {
        if (m_Percent != value) {
            // The value is clamped to 0–100 before use.
            m_Percent = Math.max(0, Math.min(value, 100));
            // The width scales the background width. Example: a background 80 wide at 50 percent
            // gives a bar 40 wide.
            int width = (int)(m_Back.getSize().x * m_Percent/100.0f);
            m_Bar.setSize(width, m_Back.getSize().y);
        }
    }
}
