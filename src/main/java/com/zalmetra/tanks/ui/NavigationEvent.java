package com.zalmetra.tanks.ui;

/** Represents an unprocessed navigation event. */
public class NavigationEvent {

    public int dx;
    public int dy;
    public boolean bClick;
    
    // Keeps it from being recycled by someone.
    private int m_RefCount;
    /**
     * Free only when the count is back to zero. Every acquire needs a matching release.
     */
    public synchronized boolean isFree() {return m_RefCount == 0;}
    public synchronized void acquire() {m_RefCount++;}
    public synchronized void release() {m_RefCount--;}
}
