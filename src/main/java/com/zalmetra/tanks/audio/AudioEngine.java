/*
 * Plays short sound effects from app assets through an Android SoundPool. Only the effects channel
 * changes any state, and requests for other channels are ignored. load must run before the other
 * calls because it creates the pool and the arrays they read, and unload stops streams and
 * releases the pool. loadEffect maps a caller's effect index to a pool sound ID. playEffect looks
 * that ID up and records the returned stream ID in a two-slot ring, which pause, resume and stop
 * then act on. Playback volume is the setVolume percentage scaled by the device's music stream
 * volume.
 */
package com.zalmetra.tanks.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.android.ADGame;
import com.zalmetra.tanks.android.ADPlatform;
import com.zalmetra.tanks.utils.Debug;

/**
 * An audio engine that plays sound effects through a <code>SoundPool</code>.
 */
public final class AudioEngine
{
    /**
     * These channel indices are accepted by enable, pause, stop and setVolume, but only
     * CHAN_EFFECTS alters state.
     */
    public static final int CHAN_TOTAL = 2;
    public static final int CHAN_MUSIC = 0;
    public static final int CHAN_EFFECTS = 1;

    /**
     * Holds the effects volume as a 0..1 fraction; it stays 0 until setVolume is called for
     * CHAN_EFFECTS, so effects play silent before then.
     */
    private float m_fVolume;

    /**
     * When false, playEffect plays nothing and pause(false) resumes nothing.
     */
    private boolean m_bEffects;

    /**
     * Holds the sound ID that SoundPool.load returned, indexed by the caller's effect index; slots
     * never loaded stay 0.
     */
    private int [] m_EffectIDs;

    /**
     * Stream IDs of the last plays, one slot per stream the pool can sound at once; pause, resume
     * and stop act on these.
     */
    private int [] m_StreamIDs;
    /**
     * Holds the slot playEffect writes next, wrapping modulo the array length: plays fill slots 0,
     * 1, 0, so a third play overwrites the first stream ID.
     */
    private int m_NextStream;

    private SoundPool m_EffectsPool;

    private ADPlatform m_Platform;
    private ADGame m_Game;

    public AudioEngine(Platform Platform, Game Game)
    {
        m_Platform = (ADPlatform) Platform;
        m_Game = (ADGame) Game;
    }

    public void load(int iNumChannels, int iNumEffects)
    {
        m_bEffects = true;
        // Allows at most two simultaneous streams on the music stream type, matching the two
        // stream ID slots below.
        m_EffectsPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        m_EffectIDs = new int[iNumEffects];
        m_StreamIDs = new int[2];
    }

    public void unload()
    {
        // Stops the tracked streams before release; this needs a prior load, since stop reads the
        // pool and the stream array.
        stopAll();
        if (m_EffectsPool != null)
        {
            m_EffectsPool.release();
            m_EffectsPool = null;
        }
        m_EffectIDs = null;
    }

    public void loadEffect(int iIndex, String sPath, String sTag)
    {
        try
        {
            // effects are always loaded as .ogg assets, whatever the given extension
            sPath = sPath.substring(0, sPath.lastIndexOf("."));
            sPath += ".ogg";
            // For example, "Sfx/Boom.WAV" becomes "Sfx/Boom.ogg" and then "sfx/boom.ogg"; a path
            // with no dot makes substring throw, which is caught below.
            AssetFileDescriptor afd = m_Platform.getAssetManager().openFd(sPath.toLowerCase());
            m_EffectIDs[iIndex] = m_EffectsPool.load(afd, 1);
            afd.close();
        }
        catch (Exception e)
        {
            // Any failure, such as a missing asset or a bad index, is only logged, and the slot
            // keeps its previous ID.
            Debug.Println("++ AudioChannel.loadEffect: " + e.toString());
        }
    }

    public void enable(int iChannel, boolean bEnable)
    {
        if (iChannel == CHAN_EFFECTS)
        {
            // Disabling also stops the tracked streams, while re-enabling restarts nothing.
            m_bEffects = bEnable;
            if (!bEnable)
                stop(iChannel); 
        }
    }

    public void pause(int iChannel, boolean bPause)
    {
        if (iChannel == CHAN_EFFECTS)
        {
            if (bPause)
            {
                // Acts on both recorded stream IDs, including ones whose sound has already
                // finished.
                for (int i = 0; i < m_StreamIDs.length; i++)
                    m_EffectsPool.pause(m_StreamIDs[i]);
            }
            else
            if (m_bEffects)
            {
                for (int i = 0; i < m_StreamIDs.length; i++)
                    m_EffectsPool.resume(m_StreamIDs[i]);
            }
        }
    }

    public void stop(int iChannel)
    {
        if (iChannel == CHAN_EFFECTS)
        {
            for (int i = 0; i < m_StreamIDs.length; i++)
                m_EffectsPool.stop(m_StreamIDs[i]);
        }
    }

    public void pauseAll(boolean bPause)
    {
        pause(CHAN_EFFECTS, bPause);
    }

    public void stopAll()
    {
        stop(CHAN_EFFECTS);
    }

    public void play(AudioPlaylist Playlist)
    {
    }

    public void playEffect(int iTrackID, int iRepeat, int iVolume, boolean bFadeOut)
    {
        // -1 means no effect is assigned, so nothing plays.
        if (iTrackID == -1)
            return;

        if (m_bEffects)
        {
            float fVolume = makeVolume(m_fVolume);
            // SoundPool's loop count plays the sound loop+1 times, with -1 looping forever, so
            // iRepeat 3 plays three times and iRepeat 0 loops forever.
            m_StreamIDs[m_NextStream] = m_EffectsPool.play(m_EffectIDs[iTrackID], fVolume, fVolume, 1, iRepeat - 1, 1.0f);
            m_NextStream = (m_NextStream + 1) % m_StreamIDs.length;
        }
    }

    public void setVolume(int iChannel, int iVolume)
    {
        if (iChannel == CHAN_EFFECTS)
            m_fVolume = iVolume / 100.0f;
    }

    public float makeVolume(float fRelVolume)
    {
        // scale by the device music stream volume (0..15)
        AudioManager audioManager = (AudioManager) m_Platform.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // For example, a stream volume of 9 and a relative volume of 0.5 give 9 / 15 * 0.5 = 0.3.
        return ((streamVolume / 15.0f) * fRelVolume);
    }

}
