/*
 * Holds one game's user settings (vibration, dynamic lighting, animations, sound effects and music
 * switches and volumes, playlist use, playlist name and shuffle), loaded from the game's options
 * store when constructed and written back by save. The constructor and save walk the same fields
 * in the same order behind a version number, so the two must change together. Setters only change
 * memory, and nothing is stored until save is called. applyAudio pushes the audio settings into
 * the shared audio engine and builds the playlist that getPlaylist returns, which is null until
 * applyAudio has run.
 */
package com.zalmetra.tanks;

import com.zalmetra.tanks.audio.AudioEngine;
import com.zalmetra.tanks.audio.AudioPlaylist;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

//
// Game options
//
public final class Options {

   /**
    * Written first by save and checked first on load, so a stored record with any other number is
    * ignored and every field keeps its default; bump it whenever the field layout changes.
    */
   private static final int VERSION = 5;

   private boolean m_bVibrate      = true;
   private boolean m_bDynamicLighting = true;
   private boolean m_bAnimations   = true;
   private boolean m_bEffects      = true;
   /**
    * No range check is done here; the value goes to the audio engine exactly as set or loaded.
    */
   private int     m_EffectsVolume = 70;
   private boolean m_bMusic        = false;
   private int     m_MusicVolume   = 70;
   private boolean m_bPlaylist     = false;
   private String  m_PlaylistName  = null;
   private boolean m_bShuffle      = true;
   
   private Game           m_TheGame;
   /**
    * Created by applyAudio; each call replaces it with a fresh playlist.
    */
   private AudioPlaylist  m_Playlist = null;

   //
   // each game has it's own options
   //
   public Options(Game theGame) {
      m_TheGame = theGame;

      // Null when the game has nothing stored, in which case every default above stays.
      MemFileReader memFile = m_TheGame.loadOptions();
      if(memFile == null)
         return;
      
      try {
         // The remaining reads must follow exactly the order save writes them in, or values land
         // in the wrong fields.
         if(memFile.readInt() != VERSION)
            return;
         
         // If a read fails partway, the fields already assigned keep their loaded values and the
         // rest keep defaults: a record cut off after the effects volume loads vibrate through
         // volume but leaves music off.
         m_bVibrate         = memFile.readBoolean();
         m_bDynamicLighting = memFile.readBoolean();
         
         m_bAnimations      = memFile.readBoolean();
         m_bEffects         = memFile.readBoolean();
         m_EffectsVolume    = memFile.readInt();
         m_bMusic           = memFile.readBoolean();
         m_MusicVolume      = memFile.readInt();
         m_bPlaylist        = memFile.readBoolean();
         
         m_PlaylistName     = memFile.readString();
         m_bShuffle         = memFile.readBoolean();
      }
      catch(Exception e) {
         // Ignore - invalid option file
      }
   }

   /**
    * Applies settings through the global game instance's audio engine rather than m_TheGame, so
    * that engine must already exist.
    */
   public final void applyAudio() {
      //
      // Immediately apply the sound/music options (1 = effects, 0 = music)
      //
      AudioEngine audio = Game.Instance.getAudioEngine();
      audio.enable(AudioEngine.CHAN_EFFECTS, m_bEffects);
      audio.setVolume(AudioEngine.CHAN_EFFECTS, m_EffectsVolume);
      audio.enable(AudioEngine.CHAN_MUSIC, m_bMusic);
      audio.setVolume(AudioEngine.CHAN_MUSIC, m_MusicVolume); 

      // Load the play list
      m_Playlist = new AudioPlaylist();

      // With the playlist switch off the new playlist is left as constructed, but shuffle is still
      // applied below.
      if(m_bPlaylist) {
         // Read the current M3U file
         m_Playlist.loadM3U(m_PlaylistName);
      }
      
      m_Playlist.enableShuffle(m_bShuffle);
   }

   //
   // Save all options
   //
   public final void save() {

      // All fields are gathered in memory and handed to the game's store in one call.
      MemFileWriter memFile = new MemFileWriter();

      try {
         memFile.writeInt(VERSION);
         memFile.writeBoolean(m_bVibrate);
         memFile.writeBoolean(m_bDynamicLighting);

         memFile.writeBoolean(m_bAnimations);
         memFile.writeBoolean(m_bEffects);
         memFile.writeInt(m_EffectsVolume);
         memFile.writeBoolean(m_bMusic);
         memFile.writeInt(m_MusicVolume);
         memFile.writeBoolean(m_bPlaylist);
         memFile.writeString(m_PlaylistName);
         memFile.writeBoolean(m_bShuffle);
         
         m_TheGame.saveOptions(memFile);
      }
      catch(IOException e) {
         // A write error drops the save silently; the in-memory options are unchanged and nothing
         // is stored.
         return;
      }

   }

   public final void enableVibrate(boolean bEnable) {
      m_bVibrate = bEnable;     
   }
   public final boolean isVibrateEnabled() {
      return m_bVibrate;
   }

   
   public final void enableDynamicLighting(boolean bEnable) {
      m_bDynamicLighting = bEnable;     
   }
   public final boolean isDynamicLightingEnabled() {
      return m_bDynamicLighting;
   }

   public final void enableAnimations(boolean bEnable) {
      m_bAnimations = bEnable;     
   }   
   public final boolean areAnimationsEnabled() {
      return m_bAnimations;
   }

      
   //
   // Audio/Music
   //
   public final void enableEffects(boolean bEnable) {
      m_bEffects = bEnable;
   }
   public final boolean areEffectsEnabled() {
      return m_bEffects;
   }
   
   public final void setEffectsVolume(int volume) {
      m_EffectsVolume = volume;
   }
   public final int getEffectsVolume() {
      return m_EffectsVolume;
   }

   public final void enableMusic(boolean bEnable) {
      m_bMusic = bEnable;
   }
   public final boolean isMusicEnabled() {
      return m_bMusic;
   }

   public final void setMusicVolume(int volume) {
      m_MusicVolume = volume;
   }
   public final int getMusicVolume() {
      return m_MusicVolume;
   }
   
   public final void enablePlaylist(boolean bEnable) {
      m_bPlaylist = bEnable;
   }
   public final boolean isPlaylistEnabled() {
      return m_bPlaylist;
   }

   public final void setPlaylistName(String name) {
      m_PlaylistName = name;
   }
   public final String getPlaylistName() {
      return m_PlaylistName;
   }

   public final void enableShuffle(boolean bEnable) {
      m_bShuffle = bEnable;
   }
   public final boolean isShuffleEnabled() {
      return m_bShuffle;
   }
   
   
   public final AudioPlaylist getPlaylist() {
      return m_Playlist;
   }
   
   
}
