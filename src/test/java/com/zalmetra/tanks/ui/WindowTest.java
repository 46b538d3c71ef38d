/*
 * Checks that a child window's absolute position and hit test follow its parent's offset, and that
 * TextWindow.clean() rebuilds its quads from the current text.
 */
package com.zalmetra.tanks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.lang.reflect.Field;

public class WindowTest
{
    @Test
    public void childrenFollowAParentThatMoves()
    {
        Window parent = new Window("parent");
        Window child = new Window("child");
        parent.addChild(child);
        child.setSize(20, 10);
        child.setOffset(10, 5);
        assertEquals(10, child.getPos().x);

        // The child's position becomes the parent's offset plus its own: 100+10 and 50+5.
        parent.setOffset(100, 50);
        assertEquals(110, child.getPos().x);
        assertEquals(55, child.getPos().y);
        TouchEvent touch = new TouchEvent();
        touch.x = 115;
        touch.y = 60;
        // The point (115, 60) lies in the child's 20x10 box starting at (110, 55), so the child is
        // hit rather than the parent.
        assertSame(child, parent.onHitTest(touch));
    }

    @Test
    public void textSetToNullDrawsNothing() throws Exception
    {
        Font font = new Font();
        // Reflection stores a glyph at index 'A' of the Font's private table, so each 'A' of the
        // text yields one quad.
        Field glyphs = Font.class.getDeclaredField("m_Glyphs");
        glyphs.setAccessible(true);
        ((Font.Glyph[]) glyphs.get(font))['A'] = new Font.Glyph();
        TextWindow text = new TextWindow("text");
        text.setFont(font);
        text.setText("AA");
        text.clean();
        assertEquals(2, text.m_NumQuads);
        text.setText(null);
        text.clean();
        assertEquals(0, text.m_NumQuads);
    }
}
