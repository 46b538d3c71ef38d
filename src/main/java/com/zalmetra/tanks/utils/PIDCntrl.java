/*
 * PID controller over a sliding window. The integral term sums only the last 2^queueShift errors,
 * held in a ring buffer, and the derivative is the change from the previous error.
 */
package com.zalmetra.tanks.utils;

import java.io.IOException;

public class PIDCntrl
{
    private int m_QueueSize;
    private int m_QueueMask;
    private float[] m_fQueue;

    private float m_fIntegral;
    private int m_Index;

    private float m_fP;
    private float m_fI;
    private float m_fD;

    public PIDCntrl(int queueShift)
    {
        // A queueShift of 3 gives 8 slots and mask 7, so indexes wrap without a modulo.
        m_QueueSize = 1 << queueShift;
        m_QueueMask = m_QueueSize - 1;
        m_fQueue = new float[m_QueueSize];
        m_fIntegral = 0.0f;
        m_Index = 0;
    }

    public void tune(float fP, float fI, float fD)
    {
        this.m_fP = fP;
        this.m_fI = fI;
        this.m_fD = fD;
    }

    public float update(float fCurError)
    {
        float fDerivative = fCurError - m_fQueue[m_Index];
        m_Index = (m_Index + 1) & m_QueueMask;
        // Drops the oldest error as its slot is overwritten: with 2 slots, errors 1, 2 and 3 give
        // integrals of 1, 3 and then 5.
        m_fIntegral -= m_fQueue[m_Index];
        m_fIntegral += fCurError;
        m_fQueue[m_Index] = fCurError;
        return m_fP * fCurError + m_fI * m_fIntegral + m_fD * fDerivative;
    }

    public void clear()
    {
        for (int index = 0; index < m_QueueSize; index += 1)
        {
            m_fQueue[index] = 0.0f;
        }
        m_Index = 0;
        m_fIntegral = 0.0f;
    }

    public void onSaveGame(MemFileWriter memFile) throws IOException
    {
        memFile.writeFloat(m_fP);
        memFile.writeFloat(m_fI);
        memFile.writeFloat(m_fD);
    }

    public void onLoadGame(MemFileReader memFile) throws IOException
    {
        // Only the gains are saved, so a loaded controller starts with an empty history.
        clear();
        m_fP = memFile.readFloat();
        m_fI = memFile.readFloat();
        m_fD = memFile.readFloat();
    }
}
