package com.zalmetra.tanks.audio;

/**
 * Information about a playlist's audio track.
 */
final class AudioTrack
{
    String m_FileName;
    String m_Format;
    /**
     * Not set by AudioPlaylist.addTrack.
     */
    Object m_UserData;
    boolean m_bResource;
}
