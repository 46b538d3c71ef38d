package com.zalmetra.tanks.graphics;

import org.junit.Test;

public class RenderJobTest
{
    /**
     * Frames whose effects are off never reach the draw that rewinds the line and 3D sprite
     * buffers, so each frame's begin must start them over.
     */
    @Test
    public void framesWithEffectsOffKeepRoomForLinesAndSprites()
    {
        GraphicsDevice device = new GraphicsDevice();
        device.m_vViewport = new int[] { 0, 0, 800, 480 };
        RenderJob job = new RenderJob(device);
        Texture texture = new Texture();
        float[] ends = new float[3];
        byte[] colour = new byte[4];
        for (int frame = 0; frame < 200; ++frame)
        {
            job.begin(frame, true);
            job.pushLine(ends, 0, ends, 0, colour, colour);
            job.pushSprite3D(texture, 1, new int[12], new byte[16], new int[8]);
        }
    }
}
