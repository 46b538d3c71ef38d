/*
 * Defines colors as RGBA byte quadruples with alpha 0xBF, plus opaque float RGBA black and white.
 * Each _X4 array holds its base color repeated four times and is filled by the static block when
 * the class initializes.
 */
package com.zalmetra.tanks.graphics;

/**
 * RGBA color constants.
 */
public final class Colors
{
    /**
     * Java bytes are signed, so 0xFF needs a cast and is stored as -1; alpha 0xBF is 191 of 255,
     * about 75% opaque.
     */
    public static final byte[] RED = { (byte) 0xFF, 0, 0, (byte) 0xBF };
    public static final byte[] GREEN = { 0, (byte) 0xFF, 0,(byte)  0xBF };
    public static final byte[] BLUE = { 0, 0, (byte) 0xFF, (byte) 0xBF };
    public static final byte[] YELLOW = { (byte) 0xFF, (byte) 0xFF, 0, (byte) 0xBF };
    public static final byte[] PINK = { (byte) 0xFF, 0, (byte) 0xFF, (byte) 0xBF };
    public static final byte[] WHITE = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xBF };

    /**
     * Each array is 16 bytes (four components times four copies) and stays all zero until the
     * static block runs.
     */
    public static final byte[] RED_X4 = new byte[RED.length * 4];
    public static final byte[] GREEN_X4 = new byte[GREEN.length * 4];
    public static final byte[] BLUE_X4 = new byte[BLUE.length * 4];
    public static final byte[] YELLOW_X4 = new byte[YELLOW.length * 4];
    public static final byte[] PINK_X4 = new byte[PINK.length * 4];
    public static final byte[] WHITE_X4 = new byte[WHITE.length * 4];

    /**
     * These components lie in 0..1 with alpha 1, so both colors are fully opaque.
     */
    public static final float[] BLACK4f = { 0.0f, 0.0f, 0.0f, 1.0f };
    public static final float[] WHITE4f = { 1.0f, 1.0f, 1.0f, 1.0f };

    static
    {
        // each _X4 array holds its color repeated four times
        for (int i = 0; i < 4; i++)
        {
            // Copy i lands at offset i * 4, giving offsets 0, 4, 8 and 12, so the 16 bytes fill
            // with no gap; the copy length of 4 relies on each base color having exactly four
            // components.
            System.arraycopy(RED, 0, RED_X4, i * 4, 4);
            System.arraycopy(GREEN, 0, GREEN_X4, i * 4, 4);
            System.arraycopy(BLUE, 0, BLUE_X4, i * 4, 4);
            System.arraycopy(YELLOW, 0, YELLOW_X4, i * 4, 4);
            System.arraycopy(PINK, 0, PINK_X4, i * 4, 4);
            System.arraycopy(WHITE, 0, WHITE_X4, i * 4, 4);
        }
    }
}
