/*
 * Runs a tank game. start builds the UI and the list of modes, pushes the splash, loading and
 * main-menu modes, and launches an update thread that executes run. load, which iterates the modes
 * that start creates and so must follow it, fills the texture, model and font caches, sets up
 * audio, sprites and the world, then loads every listed mode. The UI thread queues touch, key and
 * navigation events; once per tick run hands touch events to the UI and key and navigation events
 * to the mode on top of a fixed-size stack, then starts or refocuses that mode and updates it,
 * popping it when its update returns false. pause, close and unload steer the thread through the
 * object's monitor and the kill and pause flags.
 */
package com.zalmetra.tanks;

import com.zalmetra.tanks.audio.AudioEngine;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.Model;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.graphics.jobs.TankJob;
import com.zalmetra.tanks.modes.AboutMode;
import com.zalmetra.tanks.modes.EnterHighScoreMode;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.modes.GameOverMode;
import com.zalmetra.tanks.modes.HelpMode;
import com.zalmetra.tanks.modes.HighScoreMode;
import com.zalmetra.tanks.modes.LoadLevelMode;
import com.zalmetra.tanks.modes.LoadingMode;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.modes.MissionCompleteMode;
import com.zalmetra.tanks.modes.Mode;
import com.zalmetra.tanks.modes.OptionsMode;
import com.zalmetra.tanks.modes.PausedMode;
import com.zalmetra.tanks.modes.PlayGameMode;
import com.zalmetra.tanks.modes.ResumeGameMode;
import com.zalmetra.tanks.modes.SplashScreenMode;
import com.zalmetra.tanks.modes.VictoryMode;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.TouchEvent;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.utils.ObjectQueue;
import com.zalmetra.tanks.utils.Profiler;
import com.zalmetra.tanks.world.World;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class
Game
	implements
		Runnable
{
	//
	// consts
	//
	
	public static final int TICKS_PER_SEC = 30;

	/**
	 * Written first in every save; resumeGame restores only when the stored value equals this one,
	 * so changing it makes older saves fall back to the play-game mode.
	 */
	public static final int         SAVEGAME_VERSION = 15;
	
	/**
	 * Integer division gives 1000 / 30 = 33 ms, so ticks actually run at about 30.3 per second
	 * rather than exactly 30.
	 */
	public static final int         TICK_LENGTH_MS = 1000 / TICKS_PER_SEC;

	/**
	 * Capacity of m_ModeStack; pushMode indexes the array without a bound check, so at most five
	 * modes may be stacked at once.
	 */
	public static final int         MODES_STACK_SIZE = 5;

	/**
	 * Ids for pushScreen.
	 */
	public static final int
		SCREEN_OPTIONS = 0,
		SCREEN_ENTER_HIGHSCORE = 1,
		SCREEN_TWEAK = 2;

	
	/**
	 * Assigned at the end of the constructor and cleared at the end of unload.
	 */
	public static Game
		Instance;
		

	//
	// member vars.
	//
	
	protected Platform
		m_Platform;

	/**
	 * Supplies the display mode read by getUIScale and getFont, and the size given to the root UI
	 * window in start.
	 */
	protected GameWindow
		m_GameWindow;

	protected GraphicsDevice
		m_GraphicsDevice;

	protected AudioEngine
		m_Audio;
	
	protected Options
		m_Options;
	
	/**
	 * Filled by start; load and unload each walk it in insertion order, calling load or unload on
	 * every mode in it.
	 */
	private Vector
		m_Modes;

		/**
		 * Runs run; unload joins it and onForceSaveGame interrupts it and waits for it to park.
		 */
		private Thread
			m_UpdateThread;
		
		/**
		 * Ends the loop in run once seen; set by close and unload.
		 */
		private boolean
			m_bKill = false;
		
		/**
		 * While set, run parks in wait() on this object. start sets it before the thread exists,
		 * so nothing ticks until pause(false) is called.
		 */
		private boolean
			m_bPause = false;
		
		/**
		 * Flipped by toggleUpdate. While set, input is still drained and mode states still change,
		 * but onUpdate is skipped and m_Tick does not advance.
		 */
		private boolean
			m_bPauseUpdate = false;
		
		/**
		 * Scheduled time of the last tick, advanced in fixed steps by run and reset to the current
		 * time by pause(false).
		 */
		private long
			m_LastTickTime = System.currentTimeMillis();
				
		/**
		 * Starts at -1 so the pre-increment in run hands 0 to the first onUpdate; saveGame writes
		 * it and resumeGame restores it.
		 */
		private int
			m_Tick = -1;
		
		/**
		 * Filled on the UI thread by onTouchEvent and drained on the update thread by run, which
		 * calls flip after each drain.
		 */
		private ObjectQueue
			m_TouchEventQueue;

		private ObjectQueue
			m_KeyEventQueue;

		private ObjectQueue
			m_NavEventQueue;
		
		/**
		 * Records are allocated once and reused; m_ModeTop indexes the top record and is -1 when
		 * the stack is empty.
		 */
		private ModeRec[]
			m_ModeStack;
		
		private int
			m_ModeTop;
		
		
		/**
		 * Textures are keyed by file name without extension, models and fonts by the name passed
		 * to loadModel and loadFont.
		 */
		private Hashtable
			m_MapTextures;

		private Hashtable
			m_MapModels;

		private Hashtable
			m_MapFonts;
		
	
	
	public
	Game(
		Platform		platform,
		GameWindow		gameWindow
	)
	{	
	    m_Platform = platform;
	    m_GameWindow = gameWindow;
	    	    	    	    	    	    
        //
        // create event queues.
        //

        m_TouchEventQueue = new ObjectQueue(10);
        m_KeyEventQueue = new ObjectQueue(10);
        m_NavEventQueue = new ObjectQueue(10);
        
        //
        // create modes stack.
        //
        
        m_ModeStack = new ModeRec[MODES_STACK_SIZE];
        for(int i=0; i<m_ModeStack.length; i++)
        {
            m_ModeStack[i] = new ModeRec();
        }
        // -1 marks an empty stack; pushMode pre-increments, so the first push lands in slot 0.
        m_ModeTop = -1;

        //
        // create caches.
        //

        m_MapTextures = new Hashtable();        
        m_MapModels = new Hashtable();
        m_MapFonts = new Hashtable();                
        
        //
        // set me as instance.
        //
        
        Instance = this;
	}

	
	public void  
		load()
			throws
				IOException
	{
	    //
	    // audio.
	    //
	    
		LoadingMode.Instance.progress(1);
		
        m_Audio = new AudioEngine(m_Platform, this);
        // Passes the music-track and effect counts (0 and 6) before the six loadEffect calls
        // register ids 0 through 5.
        m_Audio.load(MUSIC_TRACK_TOTAL, EFFECT_TOTAL);
        m_Audio.loadEffect(EFFECT_FIRE_SHELL, "GunPlain.mp3", "audio/mp3");
        m_Audio.loadEffect(EFFECT_FIRE_MISSILE, "FlipDown1.mp3", "audio/mp3");
        m_Audio.loadEffect(EFFECT_EXPLODE_SMALL, "GenLong1.mp3", "audio/mp3");
        m_Audio.loadEffect(EFFECT_EXPLODE_LARGE, "ArtillerySuperFar.mp3", "audio/mp3");
        m_Audio.loadEffect(EFFECT_EXPLODE_PLAYER, "Atombomb4.mp3", "audio/mp3");
        m_Audio.loadEffect(EFFECT_PICKUP, "Brickout1.mp3", "audio/mp3");
        Debug.Println("Game.load: audio created.");

        //
        // options.
        //

        m_Options = new Options(this);
        m_Options.applyAudio();

		//
		// ui textures. 
		//

        LoadingMode.Instance.progress(2);
        // The textures loaded here are cached as "white", "ui2", "ui3" and "gameover": the key is
        // the file name up to its first dot.
        loadTexture("white.png", GL10.GL_NEAREST, GL10.GL_NEAREST, GL10.GL_REPEAT);
        loadTexture("ui2.png", GL10.GL_NEAREST, GL10.GL_LINEAR, GL10.GL_REPEAT);
        loadTexture("ui3.png", GL10.GL_NEAREST, GL10.GL_LINEAR, GL10.GL_REPEAT);
        loadTexture("gameover.png", GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_REPEAT);

        LoadingMode.Instance.progress(3);
		loadTexture("mission_complete.png", GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_REPEAT);
		loadTexture("victory.png", GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_REPEAT);

		loadTexture("hud.png", GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_REPEAT);
		loadTexture("particles.png", GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_REPEAT);


        LoadingMode.Instance.progress(4);
				
        // The one-argument overload uses linear min and mag filtering with repeat wrap; this one
        // is cached as "bld-mt".
        loadTexture("bld-mt.jpg");
        loadTexture("m3-2.jpg");
        loadTexture("metl3.jpg");
        loadTexture("metl4.jpg");

        LoadingMode.Instance.progress(5);

		loadTexture("metl5.jpg");        
        loadTexture("oil_tank_v6.jpg");
        loadTexture("shield-03.jpg");
        loadTexture("shadow.png", GL10.GL_LINEAR, GL10.GL_LINEAR,GL10.GL_REPEAT);

        LoadingMode.Instance.progress(6);

        loadTexture("stone.jpg");
        loadTexture("stones3.jpg");               
        loadTexture("tex.jpg");                        
        loadTexture("track.jpg");                        
        
        LoadingMode.Instance.progress(7);
                
        // findTexture("shadow") succeeds only because "shadow.png" was loaded above; placed
        // earlier, its assertion would fire.
        TankJob.ShadowTexture = findTexture("shadow");
        
        Debug.Println("Game.load: textures loaded.");
        
        //
        // models and fonts.
        //
		
        String[] strModelNames = new String[] {
          "aa-gun-04",
	      "airtransport",
  	      "apc-03",            
  	      "artiler-gun-01",
	      "bomber-03",
	      "gunship-01",
	      "missile-01",
	      "oiltank",
	      "pickup_shield",
	      "pickup_missile",
	      "rock-01",
	      "rock-02",
	      "shell-01",
	      "shell-02",	                  
	      "shield-01",
	      "tank-02",
	      "tank-05",
	      "tank-07",
  	      "tank-09",
  	      "tank-10",        
	    };
	    // Each model is cached under its listed name; a name given twice would replace the first
	    // entry.
	    for(int i=0; i<strModelNames.length; i++)
	        loadModel(strModelNames[i]);

        LoadingMode.Instance.progress(8);
	        
        Debug.Println("Game.load: models loaded.");

        String[] strFontNames = new String[] {
            "arial12",
            "ariali10",
            "ariali12",
            "ariali14",
            "ariali16",
            
            "arialbd12",
            "arialbd14",
            "arialbd16",
            "arialbd20",

            "ethnocentric16",
            "ethnocentric20",
            "ethnocentric24",
            "ethnocentric28",
            
            "q005000m24",
            "q005000m32"            
        };
        // Each font also loads "<name>.png" as a texture with nearest filtering, so "arial12" adds
        // both a font and a texture named "arial12".
        for(int i=0; i<strFontNames.length; i++)
            loadFont(strFontNames[i]);

        Debug.Println("Game.load: fonts loaded.");

        //
        // sprites and world.
        //
        
        LoadingMode.Instance.progress(9);
        
        // SpriteInfo and World are static instances; unload releases them through
        // SpriteInfo.Destroy and World.Destroy.
        SpriteInfo.Load(this);
        
        Debug.Println("Game.load: sprites loaded.");

        World.Create(this);

        Debug.Println("Game.load: World created.");

        //
        // modes.
        //
        
        for(int i=0; i<m_Modes.size(); i++)
        {
            Mode mode = (Mode) m_Modes.elementAt(i);
            // Every cache is filled before any mode's load runs, so lookups through findTexture,
            // findModel and findFont made there can find their entries.
            mode.load();
        }

        Debug.Println("Game.load: modes loaded.");        
        Debug.Println("Game.load: finished.");

        //
        // init profiler.
        //
        
        Profiler.Create();
	}

	/**
	 * Setting the kill flag and then calling pause(false) wakes an update thread parked in wait(),
	 * so it can see the flag and leave run. join waits until it has left, before what it uses is
	 * released.
	 */
	public void
		unload()
	{
        Debug.Println("Game.unload:");

        // Instance is cleared at the end of this method, so a second call trips this assertion.
        Assert.AssertNotNull(Instance, "Game.unload: not loaded!");

        //
        // stop the update thread and release graphics device.
        //
		
        m_bKill = true;
        pause(false);

        try
        {
            m_UpdateThread.join();
        }
        catch(InterruptedException ex)
        {
            // ignore...
        }
        
        // Destroyed only after join returns, so no tick can still be using the device.
        if(m_GraphicsDevice != null)
        {
            m_GraphicsDevice.destroy();
            m_GraphicsDevice = null;
        }
                
        //
        // release modes.
        //

        Debug.Println("Game.unload: modes");
        for(int i=0; i<m_Modes.size(); i++)
        {
            Mode mode = (Mode) m_Modes.elementAt(i);
            mode.unload();
        }
        // The stack and mode list are dropped, so pushMode and popMode cannot be used after this.
        m_ModeTop = -1;
        m_ModeStack = null;        
        m_Modes = null;
                                
        //
        // unload hashes.
        //

        m_MapTextures = null;
        m_MapModels = null;
        m_MapFonts = null;
        
        //
        // unload audio engine.
        //
        
        if(m_Audio != null)
        {
            m_Audio.unload();
            m_Audio = null;
        }

        //
        // release static instances.
        //
        
        World.Destroy();
        SpriteInfo.Destroy();
        UI.Destory();        
        
        //
        // release event queues.
        //

        m_TouchEventQueue = null; 
        m_KeyEventQueue = null;
        
        Instance = null;
                        
        Debug.Println("Game.unload: done");		
	}
	
    /**
     * Loads a texture, with both min/mag filters defaulted.
     */
    public void
        loadTexture(
            String      fileName
        )
    {
        loadTexture(
            fileName, 
            GL10.GL_LINEAR, GL10.GL_LINEAR,
            GL10.GL_REPEAT
        );
    }

    /**
     * Loads a texture from file.
     * 
     * @param   fileName    file to load
     * @param   minFilter    texture filter mode (min)
     * @param   magFilter    texture filter mode (mag)
     * @param   wrap        texture wrap mode
     */
    public Texture
        loadTexture(
            String      fileName,
            int         minFilter,
            int         magFilter,
            int         wrap
        )
    {
        Debug.Println("loadTexture: " + fileName);

        //
        // load texture cache.
        //

        String name = fileName.substring(0, fileName.indexOf('.'));
        
        // A second load of the same name reuses the cached Texture, updates its filter and wrap
        // settings and queues another load job. A file name with no dot makes indexOf return -1
        // and substring throw StringIndexOutOfBoundsException.
        Texture tex = (Texture) m_MapTextures.get(name);
        if(tex == null)
        {
            tex = new Texture();
            tex.name = name;
            tex.fileName = fileName;
            
            m_MapTextures.put(name, tex);
        }

        //
        // update params.
        //
        
        tex.minFilter = minFilter;
        tex.magFilter = magFilter;
        tex.wrap = wrap;
        
        //
        // invoke texture load commands in render job.
        //

        RenderJob rJob = m_GraphicsDevice.allocateJob();
        rJob.begin(0, false);
        rJob.loadTexture(tex);
        m_GraphicsDevice.pushJob(rJob);
        
        return tex;
    }

    public Texture
        findTexture(
            String      strName
        )
    {
        // Looks up the extension-less name, e.g. "stone" for "stone.jpg"; an unknown name trips
        // AssertNotNull.
        Texture tex = (Texture) m_MapTextures.get(strName);
        Assert.AssertNotNull(tex, "GraphicsDevice.findTexture: not found ", strName);
        return tex;
    }

    public Model
        loadModel(
            String      strName
        )
            throws
                IOException
    {
        Debug.Println("loadModel: " + strName);        
        // Unlike loadTexture, a new Model is always created, so loading an existing name replaces
        // the cached one.
        Model m = new Model();
        m.load(strName);
        m_MapModels.put(strName, m);
        return m;
    }

    public Model
        findModel(
            String      strName
        )
    {
        // A null name yields null with no assertion; any other unknown name trips the assertion.
        if(strName == null)
            return null;

        Model m = (Model) m_MapModels.get(strName);            
        Assert.AssertNotNull(m, "Game.findModel: not found", strName);
        
        return m;
    }    

    public Font
        loadFont(
            String      strName
        )
            throws 
                IOException
    {
        Debug.Println("loadFont: " + strName);        

        //
        // load texture
        //

        loadTexture(
            strName + ".png",
            GL10.GL_NEAREST, GL10.GL_NEAREST, 
            GL10.GL_REPEAT
        );

        //
        // load font.
        //
        
        Font reg = new Font();
        reg.load(strName);

        // Cached under the bare name, e.g. "ethnocentric24", which is the key getFont asks for.
        m_MapFonts.put(strName, reg);
        
        return reg;
    }

    public Font
        findFont(
            String      strName
        )
    {
        Font reg = (Font) m_MapFonts.get(strName);
        Assert.AssertNotNull(reg, "Game.findFont: not found", strName);
        return reg;
    }    
    
    public GameWindow
        getGameWindow()
    {
        return m_GameWindow;
    }

    public GraphicsDevice
        getGraphicsDevice()
    {
        return m_GraphicsDevice;
    }

    public AudioEngine
        getAudioEngine()
    {
        return m_Audio;
    }
    
    public Options
        getOptions()
    {
        return m_Options;
    }

    public int
        getTick()
    {
        return m_Tick;
    }
    
    //
    // mode control.
    //

    /**
     * starts a new game. pushes game and level modes on the stack.
     * 
     * @param   gameMode    mode of the game.
     */
	public void
		newGame(
			int 	gameMode
		)
	{
	    int levelIndex;
	    
	    // Survival starts at level 10, every other difficulty at level 1.
	    if(gameMode == GameMode.DIFFICULTY_SURVIVAL)
	    {
	        levelIndex = 10;
	    }
	    else
	    {
	        levelIndex = 1;
	    }
	    
		// GameMode goes below LoadLevelMode, so the level loader ticks first and GameMode becomes
		// top once the loader is popped; each receives its boxed Integer as the onStart argument.
		pushMode(GameMode.Instance, new Integer(gameMode));
        pushMode(LoadLevelMode.Instance, new Integer(levelIndex));
        Platform.Instance.showAdMob(false);
	}

	/**
	 * saves the game.
	 * 
	 * The save game blob contains
	 * <pre>
	 * - version int
	 * - tick int
	 * - GameMode data
	 * </pre>
	 */
	        
	public void
		saveGame()
	{
	    try
	    {
	        //
	        // write data.
	        //

	        MemFileWriter mfw = new MemFileWriter();

	        // The order of version, tick, then GameMode data must match what resumeGame reads
	        // back.
	        mfw.writeInt(SAVEGAME_VERSION);
	        mfw.writeInt(m_Tick);	        
	        
	        GameMode.Instance.saveGame(mfw);

	        writeSaveGame(mfw);
	    }
	    catch(IOException ex)
	    {
	        // An IOException is only logged; the failed save is dropped and play continues.
	        Debug.Println("Game.saveGame: " + ex.getMessage());
	    }
	}

    /**
     * resumes a saved game. pushes the game, and resume game modes on the stack.
     * if no game is saved, then pushes the play game mode on the stack.
     */
	                
    public void        
        resumeGame()
    {
        try
        {
            //
            // read save data.
            //
            
            MemFileReader mfr = readSaveGame();
            // The save is cleared as soon as it has been read, before the version check, so a
            // version mismatch or a read error discards it.
            if(mfr != null)
            {
                //
                // clear save game data.
                //
                
                clearSaveGame();

                //
                // load data.
                //
                
                int version = mfr.readInt();
                if(version == SAVEGAME_VERSION)
                {
                    // Restoring the tick lets the tick sequence carry on from the saved value.
                    m_Tick = mfr.readInt();
                    
                    // GameMode gets a null argument and sits below ResumeGameMode, which receives
                    // the reader positioned after the version and tick.
                    pushMode(GameMode.Instance, null);
                    pushMode(ResumeGameMode.Instance, mfr);
                    return;
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception, runtime ones included, ends here and leads to the fallback below.
            Debug.Println("Game.resumeGame: " + ex.getMessage());
        }

        //
        // failed to load/restore save game. fall back to play game mode.
        //

        pushMode(PlayGameMode.Instance, null);
        // Reached when no save was read, its version differed or reading threw.
        Platform.Instance.showAdMob(false);
    }

	/**
	 * pushes a new mode on the mode stack.
	 * 
	 * @param	newMode		mode to push
	 */
	public final void
		pushMode(
			Mode 		newMode,
			Object		arg
		)
	{
		//
		// lose focus on existing mode (if any).
		// 
		
		if(m_ModeTop >= 0)
		{
	        // Only a Running mode is told it lost focus. A mode pushed but never ticked stays
	        // Stopped and later gets onStart: start pushes three modes in a row, and the two
	        // covered ones run onStart only when exposed.
	        Mode curMode = m_ModeStack[m_ModeTop].mode;
	        if(curMode.getModeState() == Mode.Running)
	        {
	            curMode.onLooseFocus();
	            curMode.setModeState(Mode.LostFocus);
	        }
		}
		
		//
		// insert new mode at top.
		//
		
		ModeRec newModeRec = m_ModeStack[++m_ModeTop];
		// The new mode's state is not touched here; on the next tick run calls onStart with arg if
		// it is Stopped, or onGainFocus if it is LostFocus.
		newModeRec.mode = newMode;
		newModeRec.arg = arg;
	}

	/**
	 * pops the current state from the stack.
	 */
	public final void
		popMode()
	{
        Assert.AssertTrue(m_ModeTop >= 0, "Game.popMode: stack empty!");

        //
        // pop mode.
        //
        
        Mode curMode = m_ModeStack[m_ModeTop].mode;
        // Clearing the slot lets the stack drop its reference to the popped mode; the mode beneath
        // is not notified here but gets onGainFocus or onStart when run next ticks.
        m_ModeStack[m_ModeTop--].mode = null;
        
        // A mode popped while still Stopped, i.e. before its first tick, gets no onFinish.
        if(curMode.getModeState() != Mode.Stopped)
        {
    	    curMode.onFinish();
        	curMode.setModeState(Mode.Stopped);
        }
	}

	/**
	 * placeholder; does nothing.
	 * 
	 * @param	id		screen id ( SCREEN_* )
	 */
	public void
		pushScreen(
			int		id
		)
	{
	}

	//
	// helper methods
	//

	
	/**
	 * gets the scaling used by all ui elements.
	 */
	public float
	    getUIScale()
	{
	    float scale;
	    
	    // default shares the 1.0 branch, so any unrecognised value, including -1 from
	    // GetDisplayMode, scales by 1.0; 800x480 gives 1.5.
	    switch(m_GameWindow.getDisplayMode())
	    {
	    case GameWindow.MODE_320x240:
	    case GameWindow.MODE_400x240:
	    case GameWindow.MODE_432x240:
	        scale = 0.75f;
	        break;

	    default:
	    case GameWindow.MODE_480x320:
	    case GameWindow.MODE_480x360:
	        scale = 1.0f;
	        break;
	        
	    case GameWindow.MODE_800x480:
	    case GameWindow.MODE_854x480:
	        scale = 1.5f;
	        break;
	    }
	    
	    return scale;
	}
	
	public final static int
	    FONT_BODY_TEXT = 0,
	    FONT_COPYRIGHT = 1,	    
	    FONT_SCORE = 2,
	    FONT_MISSILE_AMMO = 3,
	    FONT_H1 = 4,
	    FONT_H2 = 5;    	    

	public Font
	    getFont(
	        int     font
	    )
	{
	    // An unknown font id or display mode reaches the final return null. Example: FONT_SCORE at
	    // 854x480 returns "q005000m32".
	    switch(m_GameWindow.getDisplayMode())
	    {
	    case GameWindow.MODE_320x240:
	    case GameWindow.MODE_400x240:
	    case GameWindow.MODE_432x240:
	        switch(font)
	        {
	        case FONT_BODY_TEXT : return findFont("arial12");
	        case FONT_COPYRIGHT : return findFont("ariali10");
	        case FONT_SCORE : return findFont("q005000m24");
	        case FONT_MISSILE_AMMO : return findFont("arialbd14");
	        case FONT_H1 : return findFont("ethnocentric20");
	        case FONT_H2 : return findFont("ethnocentric16");
	        }
	        break;

	    case GameWindow.MODE_480x320:
	        switch(font)
	        {
	        case FONT_BODY_TEXT : return findFont("arialbd14");
	        case FONT_COPYRIGHT : return findFont("ariali14");
	        case FONT_SCORE : return findFont("q005000m24");
	        case FONT_MISSILE_AMMO : return findFont("arialbd16");
	        case FONT_H1 : return findFont("ethnocentric24");
	        case FONT_H2 : return findFont("ethnocentric20");
	        }
	        break;

	    case GameWindow.MODE_480x360:
	        switch(font)
	        {
	        case FONT_BODY_TEXT : return findFont("arialbd16");
	        case FONT_COPYRIGHT : return findFont("ariali14");
	        case FONT_SCORE : return findFont("q005000m24");
	        case FONT_MISSILE_AMMO : return findFont("arialbd16");
	        case FONT_H1 : return findFont("ethnocentric24");
	        case FONT_H2 : return findFont("ethnocentric20");
	        }
	        break;
	        
	    case GameWindow.MODE_800x480:
	    case GameWindow.MODE_854x480:
	        switch(font)
	        {
	        case FONT_BODY_TEXT : return findFont("arialbd20");
	        case FONT_COPYRIGHT : return findFont("ariali16");
	        case FONT_SCORE : return findFont("q005000m32");
	        case FONT_MISSILE_AMMO : return findFont("arialbd20");
	        case FONT_H1 : return findFont("ethnocentric28");
	        case FONT_H2 : return findFont("ethnocentric24");
	        }
	    }
	    
	    return null;
	}

	/**
	 * if vibe is enabled in Options, vibrates the phone for the given duration.
	 */
	
    public void
        startVibrate(
            int         msDuration
        )
    {
        // The option is read on every call, so a change in Options takes effect at once.
        if(m_Options.isVibrateEnabled())
            m_Platform.startVibrate(msDuration);
    }
        		
	//
	// game setup and activities.
	//
    	
	/**
	 * creates the UI and the modes, pushes the initial modes on the stack,
	 * and starts the update thread.
	 */
	public synchronized void
		start()
	{
	    //
	    // if no license then bail.
	    //
	    
		m_bPause = true;

		// The process exits with status 1 before any UI or mode is created.
		if(!m_Platform.hasLicense())
			System.exit(1);
		
	    //
		// init UI.
		//

		Window root = UI.Create();
		root.setSize(m_GameWindow.getSize());		
    
	    //
	    // create modes.
	    //

		m_Modes = new Vector();
		// The order here is the order in which load and unload visit the modes.
		m_Modes.addElement(new LoadingMode(this));
		m_Modes.addElement(new MainMenuMode(this));
		m_Modes.addElement(new HighScoreMode(this));
		m_Modes.addElement(new OptionsMode(this));
		m_Modes.addElement(new HelpMode(this));
		m_Modes.addElement(new AboutMode(this));
		m_Modes.addElement(new PlayGameMode(this));
		m_Modes.addElement(new GameMode(this));
        m_Modes.addElement(new LoadLevelMode(this));
		m_Modes.addElement(new ResumeGameMode(this));
		m_Modes.addElement(new PausedMode(this));
		m_Modes.addElement(new MissionCompleteMode(this));
		m_Modes.addElement(new GameOverMode(this));
		m_Modes.addElement(new EnterHighScoreMode(this));
		m_Modes.addElement(new VictoryMode(this));        

	    //
	    // push initial modes.
	    //

		pushMode(MainMenuMode.Instance, null);		
		// Pushed bottom to top, so the splash screen ticks first, then loading, then the main
		// menu, each becoming top as the one above is popped.
		pushMode(LoadingMode.Instance, null);
		// A fresh instance kept out of m_Modes, so load and unload never reach it.
		pushMode(new SplashScreenMode(this), null);		
		
	    //
	    // create the update thread.
	    //

		m_UpdateThread = new Thread(this);
		// m_bPause is already true, so the thread's first pass parks in wait() until pause(false).
		m_UpdateThread.start();
	}

	public void
		run()
	{
	    Debug.Println("Game.run: start");
		
		while(m_bKill == false)
		{		    
			//
			// thread wait.
			//
			
			synchronized(this)
			{
				// After waking, m_bPause is tested again below, so a wakeup that leaves the game
				// paused or sets the kill flag runs no tick.
				if(m_bPause)
				{
					try
					{
						wait();
					}
					catch(InterruptedException ex)
					{
						// ignore...
					}
				}
			}
			
			if(m_bPause != true)
			{
				long time = System.currentTimeMillis();
				long deltaTime = time - m_LastTickTime;
				// Fixed-step timing: with m_LastTickTime 1000 and time 1040, delta 40 is at least
				// 33, so one tick runs and m_LastTickTime becomes 1033; the next tick waits until
				// time reaches 1066.
				if(deltaTime >= TICK_LENGTH_MS)  
				{
					//
					// process queued input events before.
					//
					
					TouchEvent te;
					
					UI ui = UI.Get();
					// Touch events go to the UI whatever mode is on top, and before key and
					// navigation events; release balances the acquire in onTouchEvent.
					while(!m_TouchEventQueue.isEmpty())
					{
						te = (TouchEvent) m_TouchEventQueue.pop();
						ui.injectTouchEvent(te);
						
						te.release();
					}
					
					m_TouchEventQueue.flip();

					
					//
					// update top mode.
					//

					KeyEvent ke;
					NavigationEvent ne;

					Mode curMode;				
					// Every key and navigation event this tick goes to this one captured mode.
					if(this.m_ModeTop >= 0)
					{
						ModeRec curModeRec = m_ModeStack[m_ModeTop];
						curMode = curModeRec.mode;
					}
					else
						curMode = null;
						
					// With no mode on the stack, queued key events are popped and discarded.
					while(!m_KeyEventQueue.isEmpty())
					{
					    if(curMode != null)
					    {
					        ke = (KeyEvent) m_KeyEventQueue.pop();
					        curMode.onKeyEvent(ke);

					        ke.release();
					    }
					    else
					    {
					        m_KeyEventQueue.pop();
					    }
					}
					
					m_KeyEventQueue.flip();

					while(!m_NavEventQueue.isEmpty())
					{
		                if(curMode != null)
		                {

		                    Debug.Println("Game: m_NavEventQueue.pop");
		                    
		                    ne = (NavigationEvent) m_NavEventQueue.pop();
		                    curMode.onNavEvent(ne);

		                    ne.release();
		                }
		                else
		                {
		                    m_NavEventQueue.pop();
		                }
					}
					
					m_NavEventQueue.flip();					
					
					//
					// update current mode. if none, then bail.
					//
					
					if(this.m_ModeTop >= 0)
					{
					    // Re-read, since event handlers can push or pop modes.
					    ModeRec curModeRec = m_ModeStack[m_ModeTop];
						curMode = curModeRec.mode;
						
						//
						// initialize mode state. A mode can either transition to running
						// state from an initial state, or a suspended state.
						//

			            switch(curMode.getModeState())
						{
						// A Running mode falls through with no transition.
						case Mode.Stopped:
							curMode.onStart(curModeRec.arg);
							curMode.setModeState(Mode.Running);
							break;

						case Mode.LostFocus:
							curMode.onGainFocus();
							curMode.setModeState(Mode.Running);							
							break;
						}

			            //
						// execute update method.
			            //
						
						if(!m_bPauseUpdate)
						{					
							// A false return pops the mode; the one beneath becomes top and is
							// started or refocused on the next tick.
							if(!curMode.onUpdate(++m_Tick))
								popMode();
						}
					}
					else
						close();
					
                    // More than 66 ms late (two ticks) resets the schedule to now and drops missed
                    // ticks; otherwise it advances by exactly 33 ms. Delta 50 moves it on 33, so
                    // the next tick may come about 16 ms later; delta 100 resets it.
                    if(deltaTime > TICK_LENGTH_MS * 2)
                        m_LastTickTime = time;
                    else
                        m_LastTickTime += TICK_LENGTH_MS;
				}
				else
				{
					// Between ticks the loop spins, yielding the processor on each pass.
					Thread.yield();
				}
			}
		}
		
        Debug.Println("Game.run: exit");		
	}

	/**
	 * sets the pause flag, wakes the update thread and pauses/resumes audio.
	 */
	public synchronized void
		pause(
			boolean		bPause
		)
	{
		if(bPause)
			m_bPause = true;
		else
		{
			// Resetting to now keeps time spent paused from counting as lag; the first tick after
			// resuming comes one tick length later.
			m_LastTickTime = System.currentTimeMillis();
			m_bPause = false;
		}

		// Wakes run whether pausing or resuming; when pausing, it rechecks the flag and parks
		// again.
		notifyAll();

		// m_Audio is null until load creates it.
		if(this.m_Audio != null)
		    this.m_Audio.pauseAll(bPause);
	}

    /**
     * toggles the update pause flag. while set, the current mode is not updated.
     */
    public synchronized void
        toggleUpdate()
    {
        m_bPauseUpdate = !m_bPauseUpdate;
    }
        
	/**
	 * kills the update thread.
	 */
	public synchronized void
		close()
	{
		// run exits the loop at its next check; run itself calls this when the mode stack is
		// empty.
		m_bKill = true;
		notifyAll();
	}

	// placeholders.
	public boolean
		hasSaveGame()
	{
		return false;
	}
	
	public void
		clearSaveGame()
	{
	}
	
	public void
		writeSaveGame(
			MemFileWriter	mfw
		)
	{
	}

	public MemFileReader
		readSaveGame()
	{
		return null;
	}

	public void
	    saveOptions(
	        MemFileWriter   memFile
	    )
	{
	}

	public MemFileReader
	    loadOptions()
	{
	    return null;
	}

	public void
	    saveHighscores(
	        MemFileWriter   memFile
	    )
	{
	}

	public MemFileReader
	    loadHighscores()
	{
	    return null;
	}
	
	//
	// event handlers.
	//
	
	/**
	 * called by the UI thread. pushes a touch event on the input buffer. 
	 */
	public void
		onTouchEvent(
			TouchEvent		te
		)
	{
		// Acquired here on the UI thread and released by run after dispatch.
		te.acquire();
		m_TouchEventQueue.push(te);
	}

    /**
     * called by the UI thread. pushes a key event on the input buffer. 
     */
    public void
        onKeyEvent(
            KeyEvent    ke
        )
    {
        ke.acquire();
        m_KeyEventQueue.push(ke);
    }

    /**
     * called by the UI thread. pushes a navigation event on the input buffer. 
     */
    public void
        onNavigationEvent(
            NavigationEvent  ne
        )
    {
        Debug.Println("Game.onNavigationEvent:");
        ne.acquire();
        m_NavEventQueue.push(ne);        
    }
    
	//
	// lifecycle.
	//

	public boolean
	    onForceSaveGame()
	{
        //
        // force suspends everything
        //
	    
        pause(true);

        // Interrupting a thread that is mid-tick makes its next wait() throw at once; run catches
        // it, rechecks m_bPause and waits again.
        m_UpdateThread.interrupt();

        // Spins until the update thread is parked in wait(), so saveGame reads mode state that no
        // tick is changing.
        while(m_UpdateThread.getState() != Thread.State.WAITING)
        {
            Thread.yield();
        }
        
        
        boolean bSaved = false;
        
        //
        // possibly save the game.
        //
        
        if(GameMode.Instance.getModeState() != Mode.Stopped)
        {
            // The result tells whether saveGame was called, not whether writing succeeded, since
            // saveGame swallows IOException.
            saveGame();
            bSaved = true;
        }

        //
        // return result.
        //
        
        return bSaved;
	}
	
	//
	// utils
	//
	        
    /**
     * Returns a random number of ticks, between the passed values.
     * 
     * @param   fMinSeconds     min range
     * @param   fMaxSeconds     max range
     * 
     * @return  a random number in ticks, in the given range
     */
    public static final int
        RandSecondsInTicks(
            float     fMinSeconds,
            float     fMaxSeconds
        )
    {
        // Seconds are scaled by 30 and truncated: 1.5 to 2.5 seconds becomes RandRange(45, 75).
        return MathUtils.RandRange(
            (int)(fMinSeconds * (float) TICKS_PER_SEC), 
            (int)(fMaxSeconds * (float) TICKS_PER_SEC)
        );
    }
    
    /**
     * converts seconds to ticks.
     */
    public static final int
        Seconds2Ticks(
            float    fSeconds
        )
    {
        // Truncates toward zero: 0.05 s gives 1.5, then 1 tick.
        return (int)(fSeconds * (float) TICKS_PER_SEC);
    }
                
    /**
     * converts a per second value to a per tick value.
     */
    public static final float
        PerSecond(
            float    fValue
        )
    {
        // Example: 90 units per second becomes 3 per tick.
        return fValue / (float) TICKS_PER_SEC;
    }    
    
	//
	// display modes.
	//
	
    public static final int
    	GetDisplayMode(
    		int		iWidth,
    		int		iHeight
    	)
    {
    	// Only exact width and height pairs match; any other size returns -1.
    	if(iWidth == 400 && iHeight == 240)			return GameWindow.MODE_400x240;
    	else if(iWidth == 432 && iHeight == 240)	return GameWindow.MODE_432x240;
    	else if(iWidth == 320 && iHeight == 240)	return GameWindow.MODE_320x240;    		

    	else if(iWidth == 480 && iHeight == 320)	return GameWindow.MODE_480x320;
    	else if(iWidth == 480 && iHeight == 360)	return GameWindow.MODE_480x360;    	    	

    	else if(iWidth == 800 && iHeight == 480)	return GameWindow.MODE_800x480;
    	else if(iWidth == 854 && iHeight == 480)	return GameWindow.MODE_854x480;
    	
    	return -1;
    }

    //
    // mode stack rec.
    //
    
    private static final class
        ModeRec
    {
        /**
         * The mode at this stack slot and the argument later handed to its onStart.
         */
        Mode            mode;
        Object          arg;
    }
    
	// sound effects ids.
    public final static int
		EFFECT_FIRE_SHELL = 0,
		EFFECT_FIRE_MISSILE = 1,        
		EFFECT_EXPLODE_SMALL = 2,
		EFFECT_EXPLODE_LARGE = 3,
		EFFECT_EXPLODE_PLAYER = 4,        
		EFFECT_PICKUP = 5,
		EFFECT_TOTAL = 6;
    
	
	//
	// music tracks ids.
	//
	
    public final static int
		MUSIC_TRACK_TOTAL = 0;
}
