/*
 * Carries one key press with a reference count; holders acquire and release it, and it counts as
 * free only at zero.
 */
package com.zalmetra.tanks.ui;

public final class KeyEvent {

    public static final int KEY_MENU   = 0xFFFF;
    public static final int KEY_ESCAPE = 0x10000;

    public int keycode;
    public int asciicode;
    
    // Keeps it from being recycled by someone.
    private int m_RefCount;
    public synchronized boolean isFree() {return m_RefCount == 0;}
    public synchronized void acquire() {m_RefCount++;}
    public synchronized void release() {m_RefCount--;}
}
