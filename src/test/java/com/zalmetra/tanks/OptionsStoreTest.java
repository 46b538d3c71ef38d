/*
 * Checks that Options survive a save and a reload, using a game whose options store is a byte
 * array in memory. One Options sets every option and saves, and a second Options built from the
 * same game must read each value back. The stored bytes are then replaced by a file with a
 * different header, and a fresh Options must keep the vibrate default. The static Game.Instance is
 * cleared after each test.
 */
package com.zalmetra.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * The options file: every option comes back from what save wrote; a file of another version, or
 * none, leaves the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsStoreTest
{
	/** A game whose options store is a byte array. */
	private static final class StoreGame extends Game
	{
		/**
		 * Holds the last bytes handed to saveOptions. It stays null until the first save, which
		 * makes loadOptions return null as if no file existed.
		 */
		byte[] m_Stored;

		StoreGame()
		{
			super(null, null);
		}

		@Override
		public void saveOptions(MemFileWriter memFile)
		{
			m_Stored = memFile.toArray();
		}

		@Override
		public MemFileReader loadOptions()
		{
			try
			{
				// Makes a new reader over the stored array on each call, so each new Options reads
				// from the first byte.
				return m_Stored == null ? null : new MemFileReader(m_Stored);
			}
			catch (IOException e)
			{
				// MemFileReader's constructor declares IOException and this override cannot, so
				// the exception is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
	}

	@After
	public void tearDown()
	{
		// Game.Instance is static; clearing it keeps this game out of the next test.
		Game.Instance = null;
	}

	@Test
	public void savedOptionsReadBackAndOtherVersionsKeepDefaults() throws IOException
	{
		StoreGame game = new StoreGame();
		Options options = new Options(game);
		// Nothing is stored yet, so this checks a default: vibrate starts on.
		assertTrue(options.isVibrateEnabled());
		options.enableVibrate(false);
		options.enableDynamicLighting(false);
		options.enableAnimations(false);
		options.enableEffects(false);
		// The two volumes get different values, 11 and 22, so a mix-up between their slots would
		// fail.
		options.setEffectsVolume(11);
		options.enableMusic(true);
		options.setMusicVolume(22);
		options.enablePlaylist(true);
		options.setPlaylistName("tracks.m3u");
		options.enableShuffle(false);
		options.save();

		// This second Options over the same game reads the bytes that save() passed to
		// saveOptions.
		Options read = new Options(game);
		assertFalse(read.isVibrateEnabled());
		assertFalse(read.isDynamicLightingEnabled());
		assertFalse(read.areAnimationsEnabled());
		assertFalse(read.areEffectsEnabled());
		assertEquals(11, read.getEffectsVolume());
		assertTrue(read.isMusicEnabled());
		assertEquals(22, read.getMusicVolume());
		assertTrue(read.isPlaylistEnabled());
		assertEquals("tracks.m3u", read.getPlaylistName());
		assertFalse(read.isShuffleEnabled());

		// Writes a header of 4 and false straight through saveOptions, without going through
		// Options, so the store holds bytes that Options did not write.
		MemFileWriter other = new MemFileWriter();
		other.writeInt(4);
		other.writeBoolean(false);
		game.saveOptions(other);
		assertTrue(new Options(game).isVibrateEnabled());
	}
}
