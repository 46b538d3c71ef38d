package com.zalmetra.tanks.utils;

/**
 * An integer 2D pair, used for window positions and sizes in pixels.
 */
public final class Vector2i
{
    public int x;
    public int y;

    public Vector2i()
    {
    }

    public Vector2i(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
