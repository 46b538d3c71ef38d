/*
 * Keeps a tree of rectangular UI windows, each placed by an offset from its parent. getPos turns
 * the chain of offsets into an absolute position cached in m_vPos, and setOffset, setPos and
 * setParent mark that cache stale, with setOffset also walking every child. onHitTest asks
 * children from last to first before the window itself, while onRender draws them from first to
 * last, so the last child added is drawn on top and hit first.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.Vector2i;

import java.util.Vector;

public class Window
{
    protected Window m_Parent;
    /**
     * Set when m_vPos may no longer match the offsets up the parent chain; getPos recomputes it
     * and clears the flag.
     */
    private boolean m_bDirtyPos;

    protected String m_Name;

    protected boolean m_bVisible;

    protected Vector2i m_vOffset;
    protected Vector2i m_vSize;
    protected Vector m_Children;

    /**
     * getPos returns this object itself, so a caller that writes to it alters the cache.
     */
    private Vector2i m_vPos;

    public Window(String name)
    {
        m_Name = name;

        m_bVisible = true;

        m_vOffset = new Vector2i();
        m_vSize = new Vector2i();

        m_Children = new Vector();

        m_vPos = new Vector2i();
    }

    public String getName()
    {
        return m_Name;
    }

    public void show(boolean bShow)
    {
        m_bVisible = bShow;
    }

    public boolean isVisible()
    {
        return m_bVisible;
    }

    public void setOffset(int x, int y)
    {
        m_vOffset.x = x;
        m_vOffset.y = y;
        m_bDirtyPos = true;
        // Children cache absolute positions taken from this one, so each is set again to
        // recompute its own.
        for (int index = 0; index < m_Children.size(); index += 1)
        {
            Window child = (Window) m_Children.elementAt(index);
            child.setOffset(child.m_vOffset.x, child.m_vOffset.y);
        }
    }

    public Vector2i getOffset()
    {
        return m_vOffset;
    }

    public void setSize(Vector2i vSize)
    {
        setSize(vSize.x, vSize.y);
    }

    public void setSize(int w, int h)
    {
        m_vSize.x = w;
        m_vSize.y = h;
    }

    public Vector2i getSize()
    {
        return m_vSize;
    }

    /**
     * Converts an absolute position to an offset from the parent's position: with the parent at
     * (50, 20), a position of (70, 30) gives offset (20, 10).
     */
    public void setPos(int x, int y)
    {
        if (m_Parent != null)
        {
            Vector2i vOrigin = m_Parent.getPos();
            setOffset(x - vOrigin.x, y - vOrigin.y);
        }
        else
        {
            setOffset(x, y);
        }
        m_bDirtyPos = true;
    }

    public Vector2i getPos()
    {
        if (m_bDirtyPos)
        {
            m_vPos.x = m_vOffset.x;
            m_vPos.y = m_vOffset.y;
            if (m_Parent != null)
            {
                Vector2i vParentPos = m_Parent.getPos();
                m_vPos.x += vParentPos.x;
                m_vPos.y += vParentPos.y;
            }
            m_bDirtyPos = false;
        }
        return m_vPos;
    }

    /**
     * Alpha is only passed down the tree when bChildren is true; the base window stores nothing.
     */
    public void setAlpha(byte alpha, boolean bChildren)
    {
        if (bChildren)
        {
            int numChild = m_Children.size();
            for (int index = 0; index < numChild; index += 1)
            {
                Window child = (Window) m_Children.elementAt(index);
                if (child != null)
                {
                    child.setAlpha(alpha, true);
                }
            }
        }
    }

    // position relative to another window
    public void centerTo(Window window)
    {
        // Only the offset is set, so the result is centred in the given window when that window is
        // the parent. Widths 320 and 100 give x = 110, and a negative difference rounds down,
        // since -5 >> 1 is -3.
        setOffset((window.getSize().x - getSize().x) >> 1, (window.getSize().y - getSize().y) >> 1);
    }

    public void centerTo(Window window, int yOffset)
    {
        setOffset((window.getSize().x - getSize().x) >> 1, yOffset);
    }

    public void centerTo(int xOffset, Window window)
    {
        setOffset(xOffset, (window.getSize().y - getSize().y) >> 1);
    }

    public void scale(float fFactor)
    {
        setSize((int) (getSize().x * fFactor), (int) (getSize().y * fFactor));
    }

    public void scaleUniformTo(Window window)
    {
        // The smaller ratio makes both sides fit: 160x80 into 320x240 gives ratios 2.0 and 3.0, so
        // the new size is 320x160.
        float fScaleFactorX = (float) window.getSize().x / getSize().x;
        float fScaleFactorY = (float) window.getSize().y / getSize().y;
        scale(fScaleFactorX < fScaleFactorY ? fScaleFactorX : fScaleFactorY);
    }

    public void setParent(Window parent)
    {
        m_Parent = parent;
        m_bDirtyPos = true;
    }

    public Window getParent()
    {
        return m_Parent;
    }

    // child functionality
    public void addChild(Window child)
    {
        // Detaching first keeps a window in at most one child list; re-adding a child to the same
        // parent moves it to the end, on top.
        Window parent = child.getParent();
        if (parent != null)
        {
            parent.removeChild(child);
        }
        child.setParent(this);
        m_Children.addElement(child);
    }

    public void removeChild(Window child)
    {
        m_Children.removeElement(child);
        child.setParent(null);
    }

    public boolean isInside(int x, int y)
    {
        Vector2i vPos = getPos();
        // Edges are inclusive: a width of 100 at x 10 accepts x from 10 to 110.
        return x >= vPos.x && y >= vPos.y && x <= vPos.x + m_vSize.x && y <= vPos.y + m_vSize.y;
    }

    public Window onHitTest(TouchEvent event)
    {
        if (!m_bVisible)
        {
            return null;
        }
        if (!m_Children.isEmpty())
        {
            // The first child hit wins; the window itself is a target only when no child claims
            // the point.
            for (int index = m_Children.size() - 1; index >= 0; index -= 1)
            {
                Window child = (Window) m_Children.elementAt(index);
                Window target = child.onHitTest(event);
                if (target != null)
                {
                    return target;
                }
            }
        }
        if (isInside(event.x, event.y))
        {
            return this;
        }
        return null;
    }

    public boolean onTouchEvent(TouchEvent event)
    {
        return m_bVisible;
    }

    public void onRender(RenderJob rJob)
    {
        // A hidden window hides its whole subtree.
        if (!m_bVisible)
        {
            return;
        }
        int numChild = m_Children.size();
        for (int index = 0; index < numChild; index += 1)
        {
            Window child = (Window) m_Children.elementAt(index);
            if (child != null)
            {
                child.onRender(rJob);
            }
        }
    }
}
