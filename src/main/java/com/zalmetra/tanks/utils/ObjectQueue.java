/*
 * Double-buffered queue: push appends to whichever of two vectors is not being drained, pop takes
 * from the front of the drain vector, and flip swaps the two. Items pushed since the last flip are
 * invisible to pop until the next flip; for example, push A, push B, flip, then pop gives A, B and
 * then null.
 */
package com.zalmetra.tanks.utils;

import java.util.Vector;

public final class ObjectQueue
{
    private Vector[] m_Queues;
    private final Object m_FlipLock;
    private int m_DrainQueue;

    public ObjectQueue(int size)
    {
        m_Queues = new Vector[2];
        m_FlipLock = new Object();
        m_Queues[0] = new Vector(size);
        m_Queues[1] = new Vector(size);
        m_DrainQueue = 0;
    }

    public final void push(Object item)
    {
        synchronized (m_FlipLock)
        {
            final Vector queue = m_Queues[m_DrainQueue == 0 ? 1 : 0];
            queue.addElement(item);
        }
    }

    public final boolean isEmpty()
    {
        return m_Queues[m_DrainQueue].isEmpty();
    }

    public final Object pop()
    {
        // Only push and flip take m_FlipLock.
        final Vector queue = m_Queues[m_DrainQueue];
        if (!queue.isEmpty())
        {
            Object item = queue.elementAt(0);
            queue.removeElementAt(0);
            return item;
        }
        return null;
    }

    public final void flip()
    {
        synchronized (m_FlipLock)
        {
            m_DrainQueue = m_DrainQueue == 0 ? 1 : 0;
        }
    }
}
