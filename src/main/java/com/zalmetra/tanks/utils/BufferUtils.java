package com.zalmetra.tanks.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BufferUtils
{
    /**
     * A direct buffer of exactly size bytes in native byte order, as OpenGL expects.
     */
    public final static ByteBuffer AllocateDirect(int size)
    {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /**
     * Java cannot release a direct buffer explicitly; its memory goes back once the last
     * reference is dropped, so this does nothing.
     */
    public final static void FreeDirectBuffer(ByteBuffer buffer)
    {
    }

    /**
     * Reads the stream to its end and closes it. A read error ends the data early, so the bytes
     * read before it are returned.
     */
    public final static byte[] StreamToBytes(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try
        {
            int count;
            while ((count = in.read(chunk)) != -1)
            {
                out.write(chunk, 0, count);
            }
            in.close();
        }
        catch (IOException e)
        {
        }
        return out.toByteArray();
    }
}
