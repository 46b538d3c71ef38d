package com.zalmetra.tanks.audio;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * A list of audio tracks that can be stepped through in order and shuffled.
 */
public final class AudioPlaylist
{
    private Vector m_Tracks;
    private Random m_Rand;
    private int m_NextIndex;
    private boolean m_bShuffle;

    final static int PLAYLIST_SHUFFLE_PASSES = 4;

    /**
     * Constructor.
     */
    public AudioPlaylist()
    {
        // Starts before the first slot, so the first nextTrack returns index 0.
        m_NextIndex = -1;
        m_Rand = new Random();
        m_Tracks = new Vector();
    }

    /**
     * Add an audio track to the playlist.
     * @param sAudioPath file name of the audio track
     * @param sAudioTag format of the audio track
     * @param bResource resource flag of the audio track
     */
    void addTrack(String sAudioPath, String sAudioTag, boolean bResource)
    {
        AudioTrack At = new AudioTrack();
        At.m_FileName = sAudioPath;
        At.m_Format = sAudioTag;
        At.m_bResource = bResource;
        m_Tracks.addElement(At);
    }

    public void loadM3U(String sAudioPath)
    {
    }

    /**
     * Shuffle the playlist.
     */
    void shuffle()
    {
        int iTotal = m_Tracks.size();
        // With zero or one track there is nothing to reorder.
        if (iTotal <= 1)
            return;

        for (int i = 0; i < PLAYLIST_SHUFFLE_PASSES; i++)
        {
            for (int x = 0; x < iTotal; x++)
            {
                // y may equal x. Each pass swaps every slot with a random one, four passes in all.
                int y = m_Rand.nextInt(iTotal);
                 Object oTemp1 = m_Tracks.elementAt(x);
                  Object oTemp2 = m_Tracks.elementAt(y);
                 m_Tracks.setElementAt(oTemp2, x);
                 m_Tracks.setElementAt(oTemp1, y);
            }
        }
    }

    /**
     * Return the total number of tracks in the playlist.
     * @return number of tracks
     */
    int getNumTracks()
    {
        return (m_Tracks.size());
    }

    AudioTrack nextTrack()
    {
        AudioTrack At = null;
        int iTotal = m_Tracks.size();
        if (iTotal > 0)
        {
            m_NextIndex++;
            // Wraps to the start, reshuffling at each wrap when shuffle is on. An empty list
            // returns null.
            if (m_NextIndex >= iTotal)
            {
                if (m_bShuffle)
                    shuffle();
                m_NextIndex = 0;
            }
            At = (AudioTrack) m_Tracks.elementAt(m_NextIndex);
        }
        return (At);
    }

    public void enableShuffle(boolean bShuffle)
    {
        // m_NextIndex is kept, so play goes on from the same position in the new order.
        m_bShuffle = bShuffle;
        //shuffle to start if enable
        if (m_bShuffle)
            shuffle();
    }

    /**
     * Read a single line of text from a stream.
     * @param IS stream to read from
     * @param TextBuffer temp memory
     * @return read line of text
     */
    static String ReadLine(InputStream IS, StringBuffer TextBuffer)
    {
        // Clears the buffer so it can be reused across calls.
        TextBuffer.delete(0, TextBuffer.length());
        String sResult = null;
        try
        {
            int c;
            while ((c = IS.read()) != -1)
            {
                if (c == '\n')
                    break;
                TextBuffer.append((char) c);
            }
            // A blank line, end of stream or a read error all return null. Only '\n' ends a line;
            // '\r' is kept.
            if (TextBuffer.length() > 0)
                sResult = TextBuffer.toString();
        }
        catch (Exception e)
        {}
        return (sResult);
    }
}
