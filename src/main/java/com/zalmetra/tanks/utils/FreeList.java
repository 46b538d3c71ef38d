/*
 * Fixed-size object pool. The constructor fills a free stack with size objects from the Creator,
 * alloc moves one from that stack into the live list, and free or clear returns them. Every method
 * except the constructor is synchronized.
 */
package com.zalmetra.tanks.utils;

public class FreeList
{
    private Object[] m_Free;
    private int m_NumFree;
    private Object[] m_List;
    private int m_Size;

    public FreeList(int size, Creator creator)
    {
        m_Free = new Object[size];
        m_NumFree = size;

        m_List = new Object[size];
        m_Size = 0;

        for (int index = 0; index < size; index += 1)
        {
            m_Free[index] = creator.create();
        }
    }

    public synchronized void destroy()
    {
        m_Free = null;
        m_NumFree = 0;

        m_List = null;
        m_Size = 0;
    }

    public synchronized void clear()
    {
        for (int index = 0; index < m_Size; index += 1)
        {
            // return to the free pool
            m_Free[m_NumFree++] = m_List[index];
        }
        m_Size = 0;
    }

    public synchronized int size()
    {
        return m_Size;
    }

    public synchronized Object get(int index)
    {
        return m_List[index];
    }

    public synchronized Object alloc()
    {
        // Returns null once all pooled objects are live; nothing new is created.
        if (m_NumFree > 0)
        {
            m_List[m_Size] = m_Free[--m_NumFree];
            return m_List[m_Size++];
        }
        return null;
    }

    public synchronized void free(Object obj)
    {
        int index = 0;
        while (index < m_Size)
        {
            if (obj == m_List[index])
            {
                // return to the free pool
                m_Free[m_NumFree++] = m_List[index];
                // remove from list
                if (m_Size-- > 1)
                {
                    m_List[index] = m_List[m_Size];
                }
                break;
            }
            index += 1;
        }
    }

    public static interface Creator
    {
        public Object create();
    }
}
