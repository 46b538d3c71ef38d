/*
 * Loads a whole stream, or takes a byte array, then decodes values from it in sequence through a
 * single read position. Numbers are big-endian, the layout DataOutputStream writes, matching
 * MemFileWriter. No bounds check is made, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.zalmetra.tanks.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

public class MemFileReader
{
    private byte[] m_Buffer;
    private int m_Position;

    public MemFileReader(InputStream in) throws IOException
    {
        Assert.AssertNotNull(in, "MemFileReader: null stream");
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        // Copies the stream in 1024-byte chunks until read returns -1; the stream is left open.
        for (;;)
        {
            int len = in.read(buffer);
            if (len < 0)
            {
                break;
            }
            os.write(buffer, 0, len);
        }
        m_Buffer = os.toByteArray();
        m_Position = 0;
    }

    public MemFileReader(byte[] buffer) throws IOException
    {
        Assert.AssertNotNull(buffer, "MemFileReader: null buffer");
        // The caller's array is kept, not copied, and getArray hands the same array back.
        m_Buffer = buffer;
        m_Position = 0;
    }

    public byte[] getArray()
    {
        return m_Buffer;
    }

    public int getPosition()
    {
        return m_Position;
    }

    public void skipBytes(int cb)
    {
        // Only moves the position; a negative count moves it backward.
        m_Position += cb;
    }

    public void read(byte[] b)
    {
        System.arraycopy(m_Buffer, m_Position, b, 0, b.length);
        m_Position += b.length;
    }

    public byte readByte()
    {
        return m_Buffer[m_Position++];
    }

    public short readShort()
    {
        byte b0 = m_Buffer[m_Position++];
        byte b1 = m_Buffer[m_Position++];
        // Bytes 0x01, 0x02 give 258; bytes 0xFF, 0xFF give -1 here but 65535 from
        // readUnsignedShort.
        return (short) (((b0 & 0xff) << 8) | (b1 & 0xff));
    }

    public float readFloat()
    {
        byte b0 = m_Buffer[m_Position++];
        byte b1 = m_Buffer[m_Position++];
        byte b2 = m_Buffer[m_Position++];
        byte b3 = m_Buffer[m_Position++];
        int val = ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
        return Float.intBitsToFloat(val);
    }

    public int readInt()
    {
        byte b0 = m_Buffer[m_Position++];
        byte b1 = m_Buffer[m_Position++];
        byte b2 = m_Buffer[m_Position++];
        byte b3 = m_Buffer[m_Position++];
        return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    public boolean readBoolean()
    {
        return m_Buffer[m_Position++] != 0;
    }

    public int readUnsignedShort()
    {
        byte b0 = m_Buffer[m_Position++];
        byte b1 = m_Buffer[m_Position++];
        return ((b0 & 0xff) << 8) | (b1 & 0xff);
    }

    public String readString()
    {
        int len = readInt();
        // A zero length, which MemFileWriter writes both for null and for an empty string, comes
        // back as null. Bytes are decoded with the platform default charset.
        if (len == 0)
        {
            return null;
        }
        byte[] str = new byte[len];
        read(str);
        return new String(str);
    }

    public void readVector3f(Vector3f v)
    {
        v.x = readFloat();
        v.y = readFloat();
        v.z = readFloat();
    }

    public void readVector3f(float[] v)
    {
        v[0] = readFloat();
        v[1] = readFloat();
        v[2] = readFloat();
    }

    public void readMatrix4x3f(Matrix4f m)
    {
        readMatrix4x3f(m.getArray());
    }

    public void readMatrix4x3f(float[] m)
    {
        // Reads 12 floats into the first three slots of each 4-float column block (indices 0-2,
        // 4-6, 8-10 and 12-14). It then fixes slots 3, 7 and 11 to 0 and slot 15 to 1, the slots
        // MemFileWriter.writeMatrix4x3f skips.
        for (int col = 0; col < 4; col += 1)
        {
            int index = col << 2;
            m[index++] = readFloat();
            m[index++] = readFloat();
            m[index++] = readFloat();
        }
        m[3] = 0.0f;
        m[7] = 0.0f;
        m[11] = 0.0f;
        m[15] = 1.0f;
    }

    public ByteBuffer loadShortBuffer(int elements)
    {
        // The stored count is in records, and each record holds elements values: a count of 10
        // with elements 3 reads 30 shorts into 60 bytes. The buffer is then rewound to 0 so it is
        // read from the start.
        int count = readInt() * elements;
        ByteBuffer buffer = BufferUtils.AllocateDirect(count * 2);
        while (count > 0)
        {
            count -= 1;
            buffer.putShort((short) readUnsignedShort());
        }
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public ByteBuffer loadFloatBuffer(int elements)
    {
        int count = readInt() * elements;
        ByteBuffer buffer = BufferUtils.AllocateDirect(count * 4);
        for (int index = 0; index < count; index += 1)
        {
            buffer.putFloat(readFloat());
        }
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public ByteBuffer loadFloatBuffer2x()
    {
        int count = readInt();
        ByteBuffer buffer = BufferUtils.AllocateDirect(count * 8);
        while (count > 0)
        {
            count -= 1;
            // Copies each value's raw bits as an int, 8 bytes per two-value record, so no float
            // conversion takes place.
            buffer.putInt(readInt());
            buffer.putInt(readInt());
        }
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public ByteBuffer loadFloatBuffer3x()
    {
        int count = readInt();
        ByteBuffer buffer = BufferUtils.AllocateDirect(count * 12);
        while (count > 0)
        {
            count -= 1;
            buffer.putInt(readInt());
            buffer.putInt(readInt());
            buffer.putInt(readInt());
        }
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
