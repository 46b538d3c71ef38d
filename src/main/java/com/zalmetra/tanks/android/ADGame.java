/*
 * Android game that keeps the save game, options and highscores in separate private app files,
 * each written or read as one whole buffer. The constructor expects an ADPlatform and a GameView,
 * and binds a new graphics device to the view. pushScreen shows screens as activity dialogs posted
 * to the UI thread, and close ends the activity after the base game closes.
 */
package com.zalmetra.tanks.android;

import android.content.Context;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.android.graphics.GraphicsDeviceImp;
import com.zalmetra.tanks.android.ui.GameView;
import com.zalmetra.tanks.android.ui.TweaksView;
import com.zalmetra.tanks.utils.BufferUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ADGame extends Game {
   
   private static String HIGHSCORE_STORE_KEY = "Highscores";
   private static String OPTIONS_STORE_KEY   = "Options";
   private static String SAVE_GAME_STORE_KEY = "SaveGame";
   
   private ADPlatform  m_Platform;
   private GameView    m_GameView;
   private TweaksView  m_Tweaks;
   
   public ADGame(Platform platform,GameWindow gameWindow) {
      super(platform,gameWindow);

      // These casts throw ClassCastException if another platform or window type is passed.
      m_Platform = (ADPlatform)platform;
      m_GameView = (GameView)gameWindow;
      
      m_Tweaks = new TweaksView();

      m_GraphicsDevice = new GraphicsDeviceImp();
      m_GraphicsDevice.create(m_GameView);
   }


   private void writeStore(String fileName,MemFileWriter memFile) {
      // MODE_PRIVATE replaces any previous contents, and try-with-resources closes the stream.
      // Write errors are dropped, so a failed save leaves the old file or none.
      try (FileOutputStream fon = m_Platform.getActivity().openFileOutput(fileName,Context.MODE_PRIVATE)) {
         fon.write(memFile.toArray());
      }
      catch(IOException e) {
         return;
      }
   }
   
   private MemFileReader readStore(String fileName) {
      MemFileReader reader = null;
      
      try {
         // A missing file raises an IOException, so null is returned; Options treats null as
         // "nothing stored, keep defaults".
         FileInputStream fin = m_Platform.getActivity().openFileInput(fileName);

         byte[] buffer = BufferUtils.StreamToBytes(fin);
         reader = new MemFileReader(buffer);
      }
      catch(IOException e) {
         return null;
      }

      return reader;
   }
   
	@Override
	public void pushScreen(final int id) {
      // showDialog has to run on the UI thread, and the id then reaches
      // TanksActivity.onCreateDialog, which hands it to GameView.
      m_Platform.getActivity().runOnUiThread(new Runnable() {
         public void run() {
            m_Platform.getActivity().showDialog(id);
         }
      });
   }
	
	@Override
	public void close() {
	   super.close();
	   m_Platform.getActivity().finish();
	}
	
	@Override
   public boolean hasSaveGame() {
      try {
         FileInputStream instr = m_Platform.getActivity().openFileInput(SAVE_GAME_STORE_KEY);
         instr.close();
         
         return true;
      }
      catch(IOException e) {
         return false;
      }
   }
   @Override
   public void clearSaveGame() {
      m_Platform.getActivity().deleteFile(SAVE_GAME_STORE_KEY);
   }
   @Override
   public void writeSaveGame(MemFileWriter memFile) {
      writeStore(SAVE_GAME_STORE_KEY,memFile);
   }
   @Override
   public MemFileReader readSaveGame() {
      return readStore(SAVE_GAME_STORE_KEY);
   }
   
   
   @Override
   public void saveOptions(MemFileWriter memFile) {
      writeStore(OPTIONS_STORE_KEY,memFile);
   }
   @Override
   public MemFileReader loadOptions() {
      return readStore(OPTIONS_STORE_KEY);
   }

   @Override
   public void saveHighscores(MemFileWriter memFile) {
      writeStore(HIGHSCORE_STORE_KEY, memFile);      
   }
   @Override
   public MemFileReader loadHighscores() {
      return readStore(HIGHSCORE_STORE_KEY);
   }
   
}
