/*
 * Builds a byte array in memory through a DataOutputStream, which writes numbers big-endian so
 * MemFileReader can read them back. Nothing is framed or tagged, so the reader and writer must
 * call matching methods in matching order.
 */
package com.zalmetra.tanks.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

public class MemFileWriter
{
    private ByteArrayOutputStream m_Buffer;
    private DataOutputStream m_Writer;

    public MemFileWriter()
    {
        m_Buffer = new ByteArrayOutputStream();
        m_Writer = new DataOutputStream(m_Buffer);
    }

    public byte[] toArray()
    {
        // Returns a new array holding everything written so far; later writes do not change it.
        return m_Buffer.toByteArray();
    }

    public void write(byte[] b) throws IOException
    {
        m_Writer.write(b);
    }
    
    public void writeByte(byte b) throws IOException
    {
        m_Writer.writeByte(b);
    }

    public void writeBoolean(boolean b) throws IOException
    {
        m_Writer.writeBoolean(b);
    }

    public void writeInt(int v) throws IOException
    {
        m_Writer.writeInt(v);
    }

    public void writeFloat(float v) throws IOException
    {
        m_Writer.writeFloat(v);
    }

    public void writeString(String s) throws IOException
    {
        if (s == null)
        {
            // A zero length stands for null. An empty string also writes 0, so both read back as
            // null.
            m_Writer.writeInt(0);
        }
        else
        {
            // the reader expects the byte count, not the char count
            byte[] bytes = s.getBytes();
            m_Writer.writeInt(bytes.length);
            m_Writer.write(bytes);
        }
    }

    public void writeVector3f(float[] v) throws IOException
    {
        m_Writer.writeFloat(v[0]);
        m_Writer.writeFloat(v[1]);
        m_Writer.writeFloat(v[2]);
    }

    public void writeVector3f(Vector3f v) throws IOException
    {
        m_Writer.writeFloat(v.x);
        m_Writer.writeFloat(v.y);
        m_Writer.writeFloat(v.z);
    }

    public void writeMatrix4x3f(Matrix4f m) throws IOException
    {
        writeMatrix4x3f(m.getArray());
    }

    public void writeMatrix4x3f(float[] m) throws IOException
    {
        // Writes 12 floats, the first three of each 4-float block. It leaves out indices 3, 7, 11
        // and 15, which readMatrix4x3f refills with 0, 0, 0 and 1.
        for (int col = 0; col < 4; col += 1)
        {
            int index = col << 2;
            m_Writer.writeFloat(m[index++]);
            m_Writer.writeFloat(m[index++]);
            m_Writer.writeFloat(m[index++]);
        }
    }
}
