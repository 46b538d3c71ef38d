/*
 * Runs active play: load builds the camera, the player, a HUD laid out for the current display
 * mode, and a table of level scripts, and loadLevel or loadGame then picks a level and fills
 * World. Each onUpdate reads the touch controls, ticks the level script and the world, builds and
 * submits one render job, refreshes the HUD from the player, and finally checks for death or level
 * completion to push the next mode. m_LevelNumber indexes m_Levels and is read by every event
 * forwarder, so it must name a filled slot before onUpdate or any callback runs. saveGame and
 * loadGame handle the same fields in the same order.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.Options;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.missions.Level;
import com.zalmetra.tanks.missions.Level1;
import com.zalmetra.tanks.missions.Level10;
import com.zalmetra.tanks.missions.Level2;
import com.zalmetra.tanks.missions.Level3;
import com.zalmetra.tanks.missions.Level4;
import com.zalmetra.tanks.ui.FireButton;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.GamePad;
import com.zalmetra.tanks.ui.HealthBar;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavBar;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.NumberWindow;
import com.zalmetra.tanks.ui.Radar;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

import java.io.IOException;

//-----------------------------------------------------------------------------
// GameMode
public final class GameMode extends Mode 
{
   // Types
   public static final int DIFFICULTY_NORMAL = 0x00;
   public static final int DIFFICULTY_HARD = 0x01;
   public static final int DIFFICULTY_METAL = 0x02;
   public static final int DIFFICULTY_SURVIVAL = 0x03;
   /**
    * Count of the difficulty values above, not a difficulty itself.
    */
   public static final int DIFFICULTY_TOTAL = 0x04;
   
   // Statics
   public static GameMode Instance = null;

   // Members
   private Camera m_Camera;
   private Player m_Player;
   /**
    * Indexed directly by level number, so slot 0 is never filled.
    */
   private Level[] m_Levels;
   /**
    * Stays -1 until onStart gets a difficulty argument or loadGame reads one; it is passed to the
    * level's completion bonus and to Player.onEndLevel.
    */
   private int m_Difficulty;
   private int m_LevelNumber;
   
   /**
    * Parent of every in-game overlay; load attaches it to the UI root and the focus and start
    * handlers only toggle whether it is shown.
    */
   private Window m_wHUD;
   private GamePad m_GamePad;
   private FireButton m_FireButton;
   private FireButton m_FireMissileButton;
   private NumberWindow m_MissileAmmo;
   private SpriteWindow m_wCrosshairs;
   private NavBar m_wNavBar;
   private NumberWindow m_ScoreValue;
   private HealthBar m_HealthBar;
   private HealthBar m_ShieldsBar;
   private NumberWindow m_FPS;
   private Radar m_Radar;
   
	/**
	 * Hold the latest non-click navigation deltas written by onNavEvent, with the vertical sign
	 * already flipped.
	 */
	int dx;
	int dy;
	
   //--------------------------------------------------------------------------
   // GameMode()
   public GameMode(Game theGame) { super(theGame); Instance = this; }

   //--------------------------------------------------------------------------
   // load()
   public void load()
   {
      // Runs once per load; the display mode chosen here drives every layout value below.
      GameWindow gw = m_TheGame.getGameWindow();
      Vector2i vSize = gw.getSize();
      Font fontScore = m_TheGame.getFont(Game.FONT_SCORE);
      Font fontAmmo = m_TheGame.getFont(Game.FONT_MISSILE_AMMO);
      
      // Adjust Layout
      int padOffX = 0, padOffY = 0;
      int fireOffX = 0, fireOffY = 0;
      int rocketOffX = 0, rocketOffY = 0;
      int ammoOffX = 0, ammoOffY = 0;
      float fFOV = 0;
      // Per-resolution offsets for the pad, the two fire buttons and the ammo counter, plus the
      // camera FOV; a display mode not listed leaves all of them, FOV included, at 0.
      switch (gw.getDisplayMode()) {
         case GameWindow.MODE_320x240: 
         case GameWindow.MODE_400x240:
         case GameWindow.MODE_432x240:
            padOffX = 10; padOffY = 10; 
            fireOffX = 10; fireOffY = 10;
            rocketOffX = 10; rocketOffY = 100;
            fFOV = 50;
            ammoOffX = 25; ammoOffY = 10;
            break;
         case GameWindow.MODE_480x320:  
            padOffX = 20; padOffY = 10; 
            fireOffX = 20; fireOffY = 10;
            rocketOffX = 20; rocketOffY = 140;
            ammoOffX = 34; ammoOffY = 15;
            fFOV = 50;
            break;
         case GameWindow.MODE_480x360:  
            padOffX = 20; padOffY = 18; 
            fireOffX = 20; fireOffY = 20;
            rocketOffX = 20; rocketOffY = 150;
            ammoOffX = 34; ammoOffY = 15;
            fFOV = 50;
            break;
         case GameWindow.MODE_800x480: 
         case GameWindow.MODE_854x480: 
            padOffX = 20; padOffY = 18; 
            fireOffX = 30; fireOffY = 20;
            rocketOffX = 30; rocketOffY = 220;
            ammoOffX = 52; ammoOffY = 24;
            fFOV = 60;
            break;
      }
      
      // Create camera
      m_Camera = new Camera();
      m_Camera.setFOV(fFOV);
      // Aspect comes from the real window size, e.g. 800/480 gives about 1.667.
      m_Camera.setAspect((float)vSize.x / (float)vSize.y);
      m_Camera.setNear(0.25f);
      m_Camera.setFar(2800.0f);
      Debug.Println("Game.load: camera created.");
      
      // Create player
      m_Player = new Player();
      
      // HUD
      m_wHUD = new Window("HUD");
      m_wHUD.setSize(vSize); UI.Get().addChild(m_wHUD);
      // Baseline 4 pixels in from the window's far vertical edge; bottom widgets subtract their
      // own height from it so their far edge sits on this line.
      int offY = vSize.y-4;
      
      // Score Value
      m_ScoreValue = new NumberWindow("Score", 6, 6); 
      m_ScoreValue.setFont(fontScore);
      m_ScoreValue.setNumber(0);
      // Score Border
      SpriteWindow wScoreBorder = new SpriteWindow(null);
      // The border is 8 wider and 4 taller than the number and sits 2 pixels from the right edge;
      // the back is 2 smaller and offset by 1, leaving a 1-pixel frame where the two alpha-96
      // black layers do not overlap.
      wScoreBorder.setSize(m_ScoreValue.getSize().x+8, m_ScoreValue.getSize().y + 4);
      wScoreBorder.setOffset(vSize.x - wScoreBorder.getSize().x - 2, offY - wScoreBorder.getSize().y);
      wScoreBorder.setColor((byte) 0, (byte) 0, (byte) 0, (byte) 96);
      m_wHUD.addChild(wScoreBorder);
      // Score Background
      SpriteWindow wScoreBack = new SpriteWindow(null);
      wScoreBack.setSize(wScoreBorder.getSize().x - 2, wScoreBorder.getSize().y - 2);
      wScoreBack.setOffset(1, 1);
      wScoreBack.setColor((byte) 0, (byte) 0, (byte) 0, (byte) 96);
      wScoreBorder.addChild(wScoreBack);
      // Score number
      m_ScoreValue.centerTo(wScoreBack);
      wScoreBack.addChild(m_ScoreValue);
      
      // HeathBar 
      m_HealthBar = new HealthBar(SpriteInfo.UI_LIFE_BAR, SpriteInfo.UI_LIFE_BAR_TICKER_V2);
      m_HealthBar.setOffset(2, offY - m_HealthBar.getSize().y);
      m_wHUD.addChild(m_HealthBar);

      // Shield Bar
      m_ShieldsBar = new HealthBar(SpriteInfo.UI_SHIELD_BAR, SpriteInfo.UI_SHIELD_BAR_TICKER_V2);
      // Shield bar stacks on the health bar's offset with a 3-pixel gap, so it must be placed
      // after the health bar.
      m_ShieldsBar.setOffset(2, m_HealthBar.getOffset().y - m_ShieldsBar.getSize().y - 3);
      m_wHUD.addChild(m_ShieldsBar);
      
      // NavBar 
      m_wNavBar = new NavBar();
      // Nav bar starts 2 pixels past the health bar's right edge.
      m_wNavBar.setOffset(m_HealthBar.getOffset().x + m_HealthBar.getSize().x + 2, offY - m_wNavBar.getSize().y);
      m_wHUD.addChild(m_wNavBar);

      // Custom layout case
      switch (gw.getDisplayMode()) {
         // At 320x240 the nav bar is centred instead, and both bars are restacked off it with
         // 1-pixel gaps, so they no longer share its row.
         case GameWindow.MODE_320x240:
            m_wNavBar.centerTo(m_wHUD, offY - m_wNavBar.getSize().y);
            m_HealthBar.setOffset(m_HealthBar.getOffset().x, m_wNavBar.getOffset().y - m_HealthBar.getSize().y - 1);
            m_ShieldsBar.setOffset(2, m_HealthBar.getOffset().y - m_ShieldsBar.getSize().y - 1);
            break;
         default:
            break;
      }
      
      // GamePad
      m_GamePad = new GamePad(m_Player);
      m_GamePad.setSpriteInfo(SpriteInfo.UI_GAMEPAD);
      m_GamePad.setOffset(padOffX, padOffY);
      m_GamePad.setColor((byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff);
      // Touch controls are always created and updated each tick, but attached to the HUD only on
      // touch screens.
      if (Platform.Instance.isTouchScreen()) {
         m_wHUD.addChild(m_GamePad);
      }
      
      // Main FireButton
      m_FireButton = new FireButton(m_Player, 0);
      SpriteWindow spNormal = new SpriteWindow(null, SpriteInfo.UI_FIREBUTTON);
      // The disabled state reuses the normal sprite at half alpha (0x80).
      SpriteWindow spDisable = new SpriteWindow(null, SpriteInfo.UI_FIREBUTTON);
      spDisable.setColor((byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0x80);
      m_FireButton.setStateWindow(FireButton.STATE_NORMAL, spNormal);
      m_FireButton.setStateWindow(FireButton.STATE_DISABLED, spDisable);
      m_FireButton.setOffset(vSize.x - m_FireButton.getSize().x - fireOffX, fireOffY);
      if (Platform.Instance.isTouchScreen()) {
         m_wHUD.addChild(m_FireButton);
      }

      // FireMissile Button
      m_FireMissileButton = new FireButton(m_Player, 1);
      SpriteWindow spMissileNormal = new SpriteWindow(null, SpriteInfo.UI_MISSLE_V1_ON_BUTTON);
      SpriteWindow spMissileDisable = new SpriteWindow(null, SpriteInfo.UI_MISSLE_V1_OFF_BUTTON);
      m_FireMissileButton.setStateWindow(FireButton.STATE_NORMAL, spMissileNormal);
      m_FireMissileButton.setStateWindow(FireButton.STATE_DISABLED, spMissileDisable);
      m_FireMissileButton.setOffset(vSize.x - m_FireMissileButton.getSize().x - rocketOffX, rocketOffY);

      // Missile Ammo
      m_MissileAmmo = new NumberWindow("MissileAmmo", 1, 1);
      m_MissileAmmo.setOffset(ammoOffX, ammoOffY);
      m_MissileAmmo.setFont(fontAmmo);
      // Ammo counter is a child of the missile button, so its offsets are relative to the button,
      // and it is shown only when the button is attached.
      m_FireMissileButton.addChild(m_MissileAmmo);

      if (Platform.Instance.isTouchScreen()) {
         m_wHUD.addChild(m_FireMissileButton);
      }
      
      // Radar
      m_Radar = new Radar();
      m_Radar.load();
      // Radar origin is the screen centre; >>1 halves, so 800x480 gives (400, 240).
      m_Radar.setOrigin(vSize.x>>1, vSize.y>>1);
  
      // Crosshars
      m_wCrosshairs = new SpriteWindow("Corsshairs", SpriteInfo.UI_CROSSHAIRS);
      m_wCrosshairs.setSize(64, 32);
      m_wCrosshairs.setColor((byte) 0x32, (byte) 0xCC, (byte) 0x66, (byte) 0x80);
      // Centred crosshairs: at 800x480 the 64x32 sprite lands at (400-32, 240-16) = (368, 224).
      m_wCrosshairs.setOffset((vSize.x>>1) - (m_wCrosshairs.getSize().x>>1), (vSize.y>>1) - (m_wCrosshairs.getSize().y>>1));
      m_wHUD.addChild(m_wCrosshairs);

      // FPS
      m_FPS = new NumberWindow("FPS", 2, 2);
      // FPS counter starts hidden and sits directly on the shield bar's offset, so it must follow
      // the shield bar layout.
      m_FPS.show(false);
      m_FPS.setFont(fontAmmo);
      m_FPS.setNumber(0);
      m_FPS.setOffset(0, m_ShieldsBar.getOffset().y - m_FPS.getSize().y);
      m_wHUD.addChild(m_FPS);

      // HUD stays hidden until onStart or onGainFocus shows it.
      m_wHUD.show(false);
      
      // Create levels
      m_Levels = new Level[11];
      m_Levels[1] = new Level1(m_TheGame);
      m_Levels[2] = new Level2(m_TheGame);
      m_Levels[3] = new Level3(m_TheGame);
      m_Levels[4] = new Level4(m_TheGame);
      m_Levels[10] = new Level10(m_TheGame);
      
      // -1 marks no difficulty and no level chosen yet.
      m_Difficulty = -1;
      m_LevelNumber = -1;
   }

   //--------------------------------------------------------------------------
   // unload()
   public void unload()
   {
      m_Levels = null;
      m_HealthBar = null;
      m_ShieldsBar = null;
      // Clears the static active camera so it no longer refers to the camera being dropped.
      Camera.MakeActive(null);
      m_Camera = null;
      m_Player = null;
      
      // The null check lets unload run even when load never created a radar.
      if (m_Radar != null) {
         m_Radar.unload();
         m_Radar = null;
      }
   }
   
   //--------------------------------------------------------------------------
   // saveGame()
   public void saveGame(MemFileWriter memFile) throws IOException
   {
      // Write game mode data
      memFile.writeInt(m_Difficulty);
      memFile.writeInt(m_LevelNumber);
      
      // Save game components
      m_Camera.onSaveGame(memFile);
      m_Player.onSaveGame(memFile);
      World.Instance.saveGame(memFile);
      
      // Finally save level
      Level level = m_Levels[m_LevelNumber];
      level.onSaveGame(memFile);
   }
   
   //--------------------------------------------------------------------------
   // loadGame()
   public void loadGame(MemFileReader memFile, ProgressListener listener) throws IOException
   {
      // Read game mode data
      m_Difficulty = memFile.readInt();
      m_LevelNumber = memFile.readInt();
      
      // Load level base world
      World.Instance.loadLevel(m_LevelNumber, listener);

      // Load World
      m_Camera.onLoadGame(memFile);
      m_Player.onLoadGame(memFile);
      World.Instance.loadGame(memFile);
      
      // Finally load level scripts
      Level level = m_Levels[m_LevelNumber];
      level.onLoadGame(memFile);
   }
   
   //--------------------------------------------------------------------------
   // loadLevel()
   public void loadLevel(int levelNumber, ProgressListener listener) throws IOException
   {
      // The number is stored before the world loads, so callbacks fired during loading already see
      // the new level.
      m_LevelNumber = levelNumber;
      World.Instance.loadLevel(levelNumber, listener);
      
      // Call level script
      Level level = m_Levels[m_LevelNumber];
      level.onStart();
   }

   //--------------------------------------------------------------------------
   // getCamera()
   public Camera getCamera() {
      return m_Camera;
   }

   //--------------------------------------------------------------------------
   // getPlayer()
   public Player getPlayer() {
      return m_Player;
   }
   
   //--------------------------------------------------------------------------
   // getDifficulty()
   public int getDifficulty() {
      return m_Difficulty;
   }
   
   //--------------------------------------------------------------------------
   // setLevelNumber()
   void setLevelNumber(int Index) {
      m_LevelNumber = Index;
   }

   //--------------------------------------------------------------------------
   // getLevel()
   Level getLevel(int Index) {
      return m_Levels[Index];
   }

   //--------------------------------------------------------------------------
   // onArrivedWorldFlag()
   public final void onArrivedWorldFlag(Entity entity, WorldFlag flag) 
   {
      // Forwards to whichever level m_LevelNumber currently selects.
      Level level = m_Levels[m_LevelNumber];
      level.onArrivedWorldFlag(entity, flag);
   }
   
   //--------------------------------------------------------------------------
   // onEntityExplode()
   public final void onEntityExplode(Entity entity)
   {
      // Broadcast event to world first
      World.Instance.onEntityExplode(entity);

      // Broadcast to level
      Level level = m_Levels[m_LevelNumber];
      // The level hears of the explosion only after World has handled it.
      level.onEntityExplode(entity);
   }
   
   //--------------------------------------------------------------------------
   // onStart()
   public void onStart(Object arg)
   {
      // The argument is a boxed difficulty; null keeps the current value, as when the mode is
      // resumed after loadGame.
      if (arg != null) {
         m_Difficulty = ((Integer) arg).intValue();
      }
      
      Camera.MakeActive(m_Camera);
      // The camera's world matrix is only rebuilt by an update, and a resumed game has not had
      // one yet; LODs measured from a stale camera would despawn far-flagged enemies.
      m_Camera.onUpdate(m_TheGame.getTick());
      World.Instance.assignLODs();
      m_wHUD.show(true);
      
      m_TheGame.getAudioEngine().play(m_TheGame.getOptions().getPlaylist());
      
      // Ads are hidden for the whole of play.
      Platform.Instance.showAdMob(false);
   }

   //--------------------------------------------------------------------------
   // onFinish()
   public void onFinish()
   {
      // Unlike onLooseFocus, finishing also resets the camera and stops all audio rather than just
      // hiding the HUD.
      m_Camera.reset();
      m_wHUD.show(false);
      
      m_TheGame.getAudioEngine().stopAll();
   }

   //--------------------------------------------------------------------------
   // onGainFocus()
   public void onGainFocus() 
   {
      Camera.MakeActive(m_Camera);
      m_wHUD.show(true);
      
      // Resumes paused audio; no method in this class pauses it.
      m_TheGame.getAudioEngine().pauseAll(false);
   }
   
   //--------------------------------------------------------------------------
   // onLooseFocus()
   public void onLooseFocus() 
   {
      m_wHUD.show(false);
   }

   //--------------------------------------------------------------------------
   // update()
   public boolean onUpdate(int tickStamp)
   {
      // Pre tick
      World world = World.Instance;
      
      // Update player controls 
      m_GamePad.onUpdate(tickStamp);
      m_FireButton.onUpdate(tickStamp);
      m_FireMissileButton.onUpdate(tickStamp);
      // The missile counter mirrors weapon slot 1 ammo every tick.
      m_MissileAmmo.setNumber(m_Player.getAmmo(1));
      
      // Tick Level
      Level level = m_Levels[m_LevelNumber];
      level.onUpdate(tickStamp);
      
      // Tick World
      world.onUpdate(tickStamp);
      
      // Assemble render job
      GraphicsDevice gd = m_TheGame.getGraphicsDevice();
      Options options = m_TheGame.getOptions();
      
      // A fresh job each tick is filled in a fixed order: flags, camera, world, level extras,
      // radar, then the UI tree, and only then submitted.
      RenderJob rJob = gd.allocateJob();
      rJob.begin(tickStamp, true);
      rJob.enableSkybox(true);
      rJob.enableEntityLighting(options.isDynamicLightingEnabled());
      rJob.enableAnimations(options.areAnimationsEnabled());
      rJob.enableWorldMeshes(true);
      rJob.enableEntities(true); 
      rJob.enableEffects(true);
      rJob.enableRadar(true);
      // Active camera
      rJob.pushCamera(m_Camera);
      // World to render
      world.onRender(rJob);
      // Level post rendering items
      level.onRender(rJob);
      // HUD updates
      m_wNavBar.setHeading(m_Player.getHeading());
      // Integer percentages round down and need a non-zero maximum, e.g. health 37 of 50 gives
      // 3700/50 = 74.
      m_HealthBar.setPercentage(m_Player.getHealth() * 100 / m_Player.getMaxHealth());
      m_ShieldsBar.setPercentage(m_Player.getShields() * 100 / m_Player.getMaxShields());
      m_ScoreValue.setNumber(m_Player.getScore());
      // HUD items
      m_Radar.onRender(rJob);
      UI.Get().onRender(rJob);
      // Submit the job
      gd.pushJob(rJob);
      
      // Check game status
      if(!m_Player.isFlagEnabled(Entity.FLAG_ALIVE)) {
         m_TheGame.pushMode(GameOverMode.Instance, null);
      }
      else
      {
         // Check if level is over
         boolean bLevelOver = level.isOver();
         if (bLevelOver) {
            // Add bonus and do a stats
            m_Player.addScore(level.getCompletionBonus(m_Difficulty));
            m_Player.onEndLevel(m_Difficulty);
            // See if there is any more levels
            if (m_LevelNumber < 4) {               
               m_TheGame.pushMode(LoadLevelMode.Instance, new Integer(m_LevelNumber + 1));
               m_TheGame.pushMode(MissionCompleteMode.Instance, null);
            }
            else {
               m_TheGame.pushMode(VictoryMode.Instance, null);
            }
         }
      }

      // Done
      return true;
   }

   //--------------------------------------------------------------------------
   // onKeyEvent()
   public void onKeyEvent(KeyEvent event)
   {
      // asciicode -1 marks a non-character key; character keys act only on the simulator, where
      // space fires slot 0 and 'm' fires slot 1.
      if (event.asciicode != -1) {
         if (Platform.Instance.isSimulator()) {
            switch (event.asciicode) {
               case ' ': m_Player.doFire(0); break;
               case 'm': m_Player.doFire(1); break;
            }
         }
      }
      else {
         switch (event.keycode) {
            case KeyEvent.KEY_ESCAPE: 
               // The current Level object is passed as the pause mode's argument.
               m_TheGame.pushMode(PausedMode.Instance, m_Levels[m_LevelNumber]); 
               break;
         }
      }
   }
   
   //--------------------------------------------------------------------------
   // onNavEvent()
   public void onNavEvent(NavigationEvent event)
   {
      // A click fires the main weapon
      if (event.bClick) {
         // A click fires the main gun; any other event only stores its deltas, with dy negated,
         // e.g. dy 5 becomes -5.
         m_Player.doFire(0);
      }
      else{
	      dx = event.dx;
	      dy = - event.dy;
      }
   }
};

//-----------------------------------------------------------------------------
// End Of File
//-----------------------------------------------------------------------------
