/*
 * Keeps a fixed table of sprite regions, indexed by the int constants declared at the top; each
 * region is a texture, a pixel size and a rectangle of texture coordinates. Create allocates the
 * 80-slot table and fills the loading-screen and ui1 menu sprites. Load must run after Create,
 * because it writes the game-over, pause, play-menu, HUD and particle sprites into that same
 * table. Both look textures up by name through Game.Instance and then resize chosen entries by the
 * game's UI scale. GetFromID hands out the shared instances, and Destroy drops the table, so
 * lookups fail until Create runs again.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.utils.Debug;

public final class SpriteInfo {
	public static final int LOADING_START = 0;	
	/**
	 * Each constant is a slot in AllSprites, not a draw order, and offsets within a group need not
	 * follow declaration order. No two constants share a value across groups; a shared value would
	 * make the later assignment in Create or Load overwrite the earlier sprite.
	 */
	public static final int LOADING_SCREEN = LOADING_START + 0;
	public static final int LOADING_SCREEN_LOADING_BAR = LOADING_START + 5;
	public static final int LOADING_SCREEN_LOADING_TEXT = LOADING_START + 20;
	public static final int LOADING_SCREEN_LOADING_FRAME = LOADING_START + 7;
	public static final int HIGH_SCORE_VIEWSCORE = LOADING_START + 6;
	public static final int HIGH_SCORE_MENU_EXIT = LOADING_START + 22;
	public static final int HIGH_SCORE_SUBMITSCORE = LOADING_START + 11;
	public static final int HIGH_SCORE_HIGHSCORE = LOADING_START + 14;
	public static final int OBJECTIVE_FRAME = LOADING_START + 10;
	public static final int MAIN_MENU_TITLE = LOADING_START + 9;
	public static final int MAIN_MENU_PLAY = LOADING_START + 16;
	public static final int MAIN_MENU_HIGHSCORE = LOADING_START + 13;
	public static final int MAIN_MENU_OPTIONS = LOADING_START + 8;
	public static final int MAIN_MENU_HELP = LOADING_START + 17;
	public static final int MAIN_MENU_ABOUT = LOADING_START + 12;
	public static final int ABOUT_MENU_HOMEPAGE = LOADING_START + 18;
	public static final int QUIT_MENU_TITLE = LOADING_START + 19;
	public static final int QUIT_MENU_YES = LOADING_START + 21;
	public static final int QUIT_MENU_NO = LOADING_START + 28;
	public static final int LOADING_LEVEL_OBJECTIVES = LOADING_START + 15;
	public static final int LOADING_LEVEL_SKIP = LOADING_START + 23;	
	public static final int HELP_SCREEN_PREV_ARROW = LOADING_START + 24;
	public static final int HELP_SCREEN_NEXT_ARROW = LOADING_START + 25;
	public static final int MAIN_MENU_PREV_ARROW = LOADING_START + 26;
	public static final int MAIN_MENU_NEXT_ARROW = LOADING_START + 27;
	public static final int PARTICLES_START = 70;
	public static final int FIRE_PARTICLES = PARTICLES_START + 0;
	public static final int SMOKE_PARTICLES = PARTICLES_START + 1;
	/**
	 * The game-over, mission-complete and victory screens take slots 1, 2 and 3. These sit below
	 * the ui1 range, which starts at 5, so they don't collide with LOADING_SCREEN at 0.
	 */
	public static final int GAMEOVER_START = 1;
	public static final int GAMEOVER_SCREEN = GAMEOVER_START + 0;
	public static final int MISSION_COMPLETE_START = 2;
	public static final int MISSION_COMPLETE_SCREEN = MISSION_COMPLETE_START + 0;
	public static final int VICTORY_START = 3;
	public static final int VICTORY_SCREEN = VICTORY_START + 0;
	/**
	 * The ui1 sprites themselves are indexed off LOADING_START. Together they fill every slot from
	 * 5 through 28.
	 */
	public static final int UI1_START = 5;
	public static final int UI2_START = 30;	
	public static final int PAUSE_MENU_TOP_BAR = UI2_START + 0;
	public static final int PAUSE_MENU_BG = UI2_START + 1;
	public static final int PAUSE_MENU_BOTTOM_BAR = UI2_START + 2;
	public static final int PAUSE_MENU_TOP_BAR_TAB = UI2_START + 3;
	public static final int PAUSE_MENU_RESUME = UI2_START + 4;
	public static final int PAUSE_MENU_ARROW = UI2_START + 8;
	public static final int PAUSE_MENU_OBJECTIVES = UI2_START + 5;
	public static final int PAUSE_MENU_QUIT = UI2_START + 6;
	public static final int PAUSE_MENU_MAP = UI2_START + 7;
	/**
	 * Derived from the pause group rather than written as a number: 30 + 0 + 10 gives 40. That
	 * leaves slots 39 and below to the pause sprites, whose highest index is 38.
	 */
	public static final int UI3_START = PAUSE_MENU_TOP_BAR + 10;
	public static final int LOADING_LEVEL__SCREEN_TAB = UI3_START + 0;
	public static final int SCREEN_BACKGROUND = UI3_START + 1;
	public static final int PLAY_MENU_RESUMEGAME = UI3_START + 2;
	public static final int PLAY_MENU_NEWGAME = UI3_START + 3;
	public static final int PLAY_MENU_SURVIVAL = UI3_START + 4;
	public static final int PLAY_MENU_DIFFICULTY_NORMAL = UI3_START + 5;
	public static final int PLAY_MENU_MISSION = UI3_START + 7;
	public static final int PLAY_MENU_DIFFICULTY_MENTAL = UI3_START + 6;
	public static final int PLAY_MENU_DIFFICULTY_HARD = UI3_START + 8;
	public static final int PLAY_MENU_EXIT = UI3_START + 9;
	public static final int HUD_START = 50;
	public static final int UI_SHIELD_BAR_TICKER_V2 = HUD_START + 1;
	public static final int UI_LIFE_BAR = HUD_START + 2;
	public static final int UI_SHIELD_BAR = HUD_START + 4;
	public static final int UI_LIFE_BAR_TICKER_V2 = HUD_START + 3;
	public static final int UI_NAV_BAR_DIRECTIONS = HUD_START + 0;
	public static final int UI_NAV_BAR_FRAME = HUD_START + 5;
	public static final int UI_NAV_BAR_BG = HUD_START + 6;
	public static final int UI_GAMEPAD = HUD_START + 7;
	public static final int UI_THUMBSTICK = HUD_START + 11;
	public static final int UI_FIREBUTTON = HUD_START + 8;
	public static final int UI_MISSLE_V1_ON_BUTTON = HUD_START + 10;
	public static final int UI_MISSLE_V1_OFF_BUTTON = HUD_START + 9;
	public static final int UI_CROSSHAIRS = HUD_START + 12; 
	/**
	 * Length of the AllSprites array. Every constant must stay below it; the highest one used is
	 * SMOKE_PARTICLES at 71. Slots with no constant, such as 4, stay null.
	 */
	public static final int TOTAL = 80;

	// The texture
	private final Texture m_Texture;

	// Size of item in pixels
	private int m_Width;
	private int m_Height;

	// Texture coordinates
	private final float[] m_vTexCoords;

	// Creates a sprite from a region of a texture
	public SpriteInfo(final Texture texture, final int w, final int h,
			final float s0, final float t0, final float s1, final float t1) {
		m_Texture = texture;

		m_Width = w;
		m_Height = h;

		// The coordinates are stored in the order s0, t0, s1, t1, which gives one corner of the
		// region and then the opposite corner. Callers read them by those positions.
		m_vTexCoords = new float[4];

		m_vTexCoords[0] = s0;
		m_vTexCoords[1] = t0;
		m_vTexCoords[2] = s1;
		m_vTexCoords[3] = t1;
	}


	// Returns the texture
	public final Texture getTexture() {
		return m_Texture;
	}

	// Returns the texture coords
	public final float[] getTexCoords() {
		// This returns the sprite's own array, so a caller that writes into it changes the region
		// for every later user of this sprite.
		return m_vTexCoords;
	}

	// Returns the width
	public final int getWidth() {
		return m_Width;
	}

	// Returns the height
	public final int getHeight() {
		return m_Height;
	}

	// Scales the size in pixels by the given factor
	public final void scale(final float fFactor) {
		// Compound assignment multiplies the int by the float, then narrows the result back to
		// int, truncating toward zero. For example, a height of 25 at factor 1.5 becomes 37, and
		// 44 becomes 66. A factor below 1 shrinks the size: 25 at 0.5 gives 12.
		m_Width *= fFactor;
		m_Height *= fFactor;
	}

	/**
	 * The static registry shared by Create, Load, Destroy, GetFromID and ScaleID. It is null until
	 * Create runs and again after Destroy.
	 */
	private static SpriteInfo[] AllSprites;

	/**
	 * Textures come from Game.Instance, while the UI scale is read from the theGame argument.
	 */
	public static final void Create(final Game theGame) {
		final Game game = Game.Instance;
		Texture texture;

		// A fresh array on every call. Calling Create again discards everything Load put in the
		// old table, so Load has to run again after it.
		AllSprites = new SpriteInfo[TOTAL];

		// Each sprite built before the next findTexture call holds this same Texture reference.
		// Sprites from one atlas therefore share a single texture object.
		texture = game.findTexture("loading");
		AllSprites[LOADING_SCREEN] = new SpriteInfo(texture, 480, 360, 0.001953125F, 0.29492188F, 0.9394531F, 0.9980469F);

		texture = game.findTexture("ui1");
		AllSprites[LOADING_SCREEN_LOADING_BAR] = new SpriteInfo(texture, 295, 27, 0.001953125F, 0.9453125F, 0.578125F, 0.9980469F);
		AllSprites[HIGH_SCORE_HIGHSCORE] = new SpriteInfo(texture, 209, 25, 0.58203125F, 0.94921875F, 0.9902344F, 0.9980469F);
		AllSprites[HIGH_SCORE_VIEWSCORE] = new SpriteInfo(texture, 290, 25, 0.001953125F, 0.8925781F, 0.5683594F, 0.94140625F);
		AllSprites[LOADING_LEVEL_OBJECTIVES] = new SpriteInfo(texture, 192, 25, 0.5722656F, 0.8925781F, 0.9472656F, 0.94140625F);
		AllSprites[LOADING_SCREEN_LOADING_FRAME] = new SpriteInfo(texture, 285, 19, 0.001953125F, 0.8515625F, 0.55859375F, 0.8886719F);
		AllSprites[MAIN_MENU_OPTIONS] = new SpriteInfo(texture, 280, 44, 0.001953125F, 0.76171875F, 0.5488281F, 0.84765625F);
		AllSprites[MAIN_MENU_ABOUT] = new SpriteInfo(texture, 227, 44, 0.5527344F, 0.76171875F, 0.99609375F, 0.84765625F);
		AllSprites[MAIN_MENU_TITLE] = new SpriteInfo(texture, 268, 67, 0.001953125F, 0.6269531F, 0.5253906F, 0.7578125F);
		AllSprites[HIGH_SCORE_SUBMITSCORE] = new SpriteInfo(texture, 238, 25, 0.5292969F, 0.7089844F, 0.9941406F, 0.7578125F);
		AllSprites[ABOUT_MENU_HOMEPAGE] = new SpriteInfo(texture, 128, 32, 0.5292969F, 0.6425781F, 0.7792969F, 0.7050781F);
		AllSprites[LOADING_SCREEN_LOADING_TEXT] = new SpriteInfo(texture, 99, 20, 0.7832031F, 0.6660156F, 0.9765625F, 0.7050781F);
		AllSprites[OBJECTIVE_FRAME] = new SpriteInfo(texture, 243, 236, 0.001953125F, 0.16210938F, 0.4765625F, 0.6230469F);
		AllSprites[MAIN_MENU_PLAY] = new SpriteInfo(texture, 185, 44, 0.001953125F, 0.072265625F, 0.36328125F, 0.15820312F);
		AllSprites[QUIT_MENU_YES] = new SpriteInfo(texture, 112, 32, 0.001953125F, 0.005859375F, 0.22070312F, 0.068359375F);
		AllSprites[MAIN_MENU_HIGHSCORE] = new SpriteInfo(texture, 222, 88, 0.48046875F, 0.45117188F, 0.9140625F, 0.6230469F);
		AllSprites[QUIT_MENU_TITLE] = new SpriteInfo(texture, 177, 41, 0.48046875F, 0.3671875F, 0.8261719F, 0.44726562F);
		AllSprites[HIGH_SCORE_MENU_EXIT] = new SpriteInfo(texture, 81, 25, 0.8300781F, 0.3984375F, 0.98828125F, 0.44726562F);
		AllSprites[MAIN_MENU_HELP] = new SpriteInfo(texture, 165, 44, 0.48046875F, 0.27734375F, 0.8027344F, 0.36328125F);
		AllSprites[QUIT_MENU_NO] = new SpriteInfo(texture, 79, 32, 0.8066406F, 0.30078125F, 0.9609375F, 0.36328125F);
		AllSprites[LOADING_LEVEL_SKIP] = new SpriteInfo(texture, 78, 24, 0.48046875F, 0.2265625F, 0.6328125F, 0.2734375F);
		AllSprites[HELP_SCREEN_NEXT_ARROW] = new SpriteInfo(texture, 74, 45, 0.48046875F, 0.13476562F, 0.625F, 0.22265625F);
		AllSprites[HELP_SCREEN_PREV_ARROW] = new SpriteInfo(texture, 74, 45, 0.48046875F, 0.04296875F, 0.625F, 0.13085938F);
		AllSprites[MAIN_MENU_NEXT_ARROW] = new SpriteInfo(texture, 69, 69, 0.63671875F, 0.13867188F, 0.7714844F, 0.2734375F);
		AllSprites[MAIN_MENU_PREV_ARROW] = new SpriteInfo(texture, 69, 69, 0.7753906F, 0.13867188F, 0.91015625F, 0.2734375F);

		// Scaling runs only after every entry has been created, since ScaleID on an empty slot
		// would throw a NullPointerException. The sprites not listed here keep their pixel size:
		// the loading screen, loading bar, frame and text, the objective frame, the homepage
		// button and the high-score exit.
		final float fUIScale = theGame.getUIScale();
		ScaleID(MAIN_MENU_TITLE, fUIScale);
		ScaleID(MAIN_MENU_PLAY, fUIScale);
		ScaleID(MAIN_MENU_HIGHSCORE, fUIScale);
		ScaleID(MAIN_MENU_OPTIONS, fUIScale);
		ScaleID(MAIN_MENU_HELP, fUIScale);
		ScaleID(MAIN_MENU_ABOUT, fUIScale);
		ScaleID(MAIN_MENU_PREV_ARROW, fUIScale);
		ScaleID(MAIN_MENU_NEXT_ARROW, fUIScale);
		ScaleID(HIGH_SCORE_HIGHSCORE, fUIScale);
		ScaleID(HIGH_SCORE_VIEWSCORE, fUIScale);
		ScaleID(HIGH_SCORE_SUBMITSCORE, fUIScale);
		ScaleID(HELP_SCREEN_NEXT_ARROW, fUIScale);
		ScaleID(HELP_SCREEN_PREV_ARROW, fUIScale);
		ScaleID(QUIT_MENU_TITLE, fUIScale);
		ScaleID(QUIT_MENU_YES, fUIScale);
		ScaleID(QUIT_MENU_NO, fUIScale);
		ScaleID(LOADING_LEVEL_OBJECTIVES, fUIScale);
		ScaleID(LOADING_LEVEL_SKIP, fUIScale);

	}

	/**
	 * This drops only the table reference. SpriteInfo objects already handed out keep their
	 * texture and size, and no Texture is released here. Afterwards GetFromID and ScaleID throw a
	 * NullPointerException until Create runs again.
	 */
	public static final void Destroy() {
		Debug.Println("SpriteInfo.Destroy:");
		AllSprites = null;
	}

	/**
	 * Requires the table from Create. Called before Create or after Destroy, the first assignment
	 * throws a NullPointerException. Each call builds new SpriteInfo objects, so running Load
	 * again replaces the entries and scales them once more from their base size rather than
	 * compounding the scale.
	 */
	public static final void Load(final Game theGame) {
		final Game game = Game.Instance;
		Texture texture;

		texture = game.findTexture("gameover");
		// The three end screens reuse the loading screen's 480 by 360 size and coordinates, each
		// on its own texture, so their art must sit in the same region of each atlas.
		AllSprites[GAMEOVER_SCREEN] = new SpriteInfo(texture, 480, 360, 0.001953125F, 0.29492188F, 0.9394531F, 0.9980469F);

		texture = game.findTexture("mission_complete");
		AllSprites[MISSION_COMPLETE_SCREEN] = new SpriteInfo(texture, 480, 360, 0.001953125F, 0.29492188F, 0.9394531F, 0.9980469F);
		
		texture = game.findTexture("victory");
		AllSprites[VICTORY_SCREEN] = new SpriteInfo(texture, 480, 360, 0.001953125F, 0.29492188F, 0.9394531F, 0.9980469F);

		texture = game.findTexture("ui2");
		AllSprites[PAUSE_MENU_TOP_BAR] = new SpriteInfo(texture, 480, 40, 0.001953125F, 0.95996094F, 0.9394531F, 0.99902344F);
		AllSprites[PAUSE_MENU_BG] = new SpriteInfo(texture, 480, 360, 0.001953125F, 0.6064453F, 0.9394531F, 0.9580078F);
		AllSprites[PAUSE_MENU_BOTTOM_BAR] = new SpriteInfo(texture, 480, 40, 0.001953125F, 0.5654297F, 0.9394531F, 0.6044922F);
		AllSprites[PAUSE_MENU_TOP_BAR_TAB] = new SpriteInfo(texture, 240, 40, 0.001953125F, 0.52441406F, 0.47070312F, 0.56347656F);
		AllSprites[PAUSE_MENU_RESUME] = new SpriteInfo(texture, 220, 25, 0.47460938F, 0.5390625F, 0.9042969F, 0.56347656F);
		AllSprites[PAUSE_MENU_ARROW] = new SpriteInfo(texture, 40, 40, 0.9082031F, 0.52441406F, 0.9863281F, 0.56347656F);
		AllSprites[PAUSE_MENU_OBJECTIVES] = new SpriteInfo(texture, 185, 25, 0.001953125F, 0.49804688F, 0.36328125F, 0.52246094F);
		AllSprites[PAUSE_MENU_QUIT] = new SpriteInfo(texture, 168, 25, 0.3671875F, 0.49804688F, 0.6953125F, 0.52246094F);
		AllSprites[PAUSE_MENU_MAP] = new SpriteInfo(texture, 78, 25, 0.69921875F, 0.49804688F, 0.8515625F, 0.52246094F);

		texture = game.findTexture("ui3");
		AllSprites[LOADING_LEVEL__SCREEN_TAB] = new SpriteInfo(texture, 480, 49, 0.001953125F, 0.90234375F, 0.9394531F, 0.9980469F);
		AllSprites[SCREEN_BACKGROUND] = new SpriteInfo(texture, 480, 360, 0.001953125F, 0.1953125F, 0.9394531F, 0.8984375F);
		AllSprites[PLAY_MENU_RESUMEGAME] = new SpriteInfo(texture, 233, 25, 0.001953125F, 0.14257812F, 0.45703125F, 0.19140625F);
		AllSprites[PLAY_MENU_NEWGAME] = new SpriteInfo(texture, 175, 25, 0.001953125F, 0.08984375F, 0.34375F, 0.13867188F);
		AllSprites[PLAY_MENU_SURVIVAL] = new SpriteInfo(texture, 153, 22, 0.001953125F, 0.04296875F, 0.30078125F, 0.0859375F);
		AllSprites[PLAY_MENU_DIFFICULTY_NORMAL] = new SpriteInfo(texture, 134, 25, 0.4609375F, 0.14257812F, 0.72265625F, 0.19140625F);
		AllSprites[PLAY_MENU_MISSION] = new SpriteInfo(texture, 128, 22, 0.4609375F, 0.095703125F, 0.7109375F, 0.13867188F);
		AllSprites[PLAY_MENU_DIFFICULTY_MENTAL] = new SpriteInfo(texture, 125, 25, 0.4609375F, 0.04296875F, 0.7050781F, 0.091796875F);
		AllSprites[PLAY_MENU_DIFFICULTY_HARD] = new SpriteInfo(texture, 96, 25, 0.7265625F, 0.14257812F, 0.9140625F, 0.19140625F);
		AllSprites[PLAY_MENU_EXIT] = new SpriteInfo(texture, 81, 25, 0.7265625F, 0.08984375F, 0.8847656F, 0.13867188F);

		texture = game.findTexture("hud");
		AllSprites[UI_NAV_BAR_DIRECTIONS] = new SpriteInfo(texture, 352, 16, 0.001953125F, 0.93359375F, 0.6894531F, 0.99609375F);
		AllSprites[UI_SHIELD_BAR_TICKER_V2] = new SpriteInfo(texture, 202, 10, 0.001953125F, 0.88671875F, 0.39648438F, 0.92578125F);
		AllSprites[UI_LIFE_BAR] = new SpriteInfo(texture, 202, 10, 0.001953125F, 0.83984375F, 0.39648438F, 0.87890625F);
		AllSprites[UI_LIFE_BAR_TICKER_V2] = new SpriteInfo(texture, 202, 10, 0.001953125F, 0.79296875F, 0.39648438F, 0.83203125F);
		AllSprites[UI_SHIELD_BAR] = new SpriteInfo(texture, 202, 10, 0.001953125F, 0.74609375F, 0.39648438F, 0.78515625F);
		AllSprites[UI_NAV_BAR_FRAME] = new SpriteInfo(texture, 190, 16, 0.001953125F, 0.67578125F, 0.37304688F, 0.73828125F);
		AllSprites[UI_NAV_BAR_BG] = new SpriteInfo(texture, 190, 16, 0.001953125F, 0.60546875F, 0.37304688F, 0.66796875F);
		AllSprites[UI_GAMEPAD] = new SpriteInfo(texture, 114, 114, 0.001953125F, 0.15234375F, 0.22460938F, 0.59765625F);
		AllSprites[UI_MISSLE_V1_OFF_BUTTON] = new SpriteInfo(texture, 76, 76, 0.22851562F, 0.30078125F, 0.37695312F, 0.59765625F);
		AllSprites[UI_THUMBSTICK] = new SpriteInfo(texture, 72, 72, 0.22851562F, 0.01171875F, 0.36914062F, 0.29296875F);
		AllSprites[UI_FIREBUTTON] = new SpriteInfo(texture, 114, 114, 0.40039062F, 0.48046875F, 0.6230469F, 0.92578125F);
		AllSprites[UI_MISSLE_V1_ON_BUTTON] = new SpriteInfo(texture, 76, 76, 0.40039062F, 0.17578125F, 0.5488281F, 0.47265625F);
		AllSprites[UI_CROSSHAIRS] = new SpriteInfo(texture, 64, 64, 0.6269531F, 0.67578125F, 0.7519531F, 0.92578125F);

		texture = game.findTexture("particles");
		AllSprites[FIRE_PARTICLES] = new SpriteInfo(texture, 64, 64, 0.0078125F, 0.74609375F, 0.5078125F, 0.99609375F);
		AllSprites[SMOKE_PARTICLES] = new SpriteInfo(texture, 64, 64, 0.0078125F, 0.48828125F, 0.5078125F, 0.73828125F);

		// The scale is read again here, so if the game's UI scale changes between Create and Load,
		// the two groups end up scaled by different factors. The full-screen images, the pause
		// background and arrow, the screen background, the play-menu exit, the crosshairs and the
		// particles are left unscaled.
		final float fUIScale = theGame.getUIScale();
		ScaleID(PLAY_MENU_DIFFICULTY_NORMAL, fUIScale);
		ScaleID(PLAY_MENU_DIFFICULTY_HARD, fUIScale);
		ScaleID(PLAY_MENU_DIFFICULTY_MENTAL, fUIScale);
		ScaleID(PLAY_MENU_SURVIVAL, fUIScale);
		ScaleID(PLAY_MENU_MISSION, fUIScale);
		ScaleID(PLAY_MENU_NEWGAME, fUIScale);
		ScaleID(PLAY_MENU_RESUMEGAME, fUIScale);

		ScaleID(LOADING_LEVEL__SCREEN_TAB, fUIScale);

		ScaleID(PAUSE_MENU_TOP_BAR, fUIScale);
		ScaleID(PAUSE_MENU_TOP_BAR_TAB, fUIScale);
		ScaleID(PAUSE_MENU_MAP, fUIScale);
		ScaleID(PAUSE_MENU_OBJECTIVES, fUIScale);
		ScaleID(PAUSE_MENU_BOTTOM_BAR, fUIScale);
		ScaleID(PAUSE_MENU_RESUME, fUIScale);
		ScaleID(PAUSE_MENU_QUIT, fUIScale);

		ScaleID(UI_LIFE_BAR, fUIScale);
		ScaleID(UI_LIFE_BAR_TICKER_V2, fUIScale);
		ScaleID(UI_SHIELD_BAR, fUIScale);
		ScaleID(UI_SHIELD_BAR_TICKER_V2, fUIScale);

		ScaleID(UI_NAV_BAR_BG, fUIScale);
		ScaleID(UI_NAV_BAR_DIRECTIONS, fUIScale);
		ScaleID(UI_NAV_BAR_FRAME, fUIScale);

		ScaleID(UI_GAMEPAD, fUIScale);
		ScaleID(UI_THUMBSTICK, fUIScale);
		ScaleID(UI_FIREBUTTON, fUIScale);
		ScaleID(UI_MISSLE_V1_ON_BUTTON, fUIScale);
		ScaleID(UI_MISSLE_V1_OFF_BUTTON, fUIScale);

	}

	// Returns a sprite 
	public static final SpriteInfo GetFromID(final int index) {
		// An index outside 0 to 79 throws ArrayIndexOutOfBoundsException. A slot no constant fills
		// returns null. The returned object is the shared instance, so scaling it or editing its
		// coordinates affects every caller.
		return AllSprites[index];
	}

	/**
	 * Scales the stored instance in place, so repeated calls on one id compound. For example, 185
	 * at 1.5 becomes 277, and a second call makes it 415.
	 */
	public static final void ScaleID(final int index, final float fFactor) {
		AllSprites[index].scale(fFactor);
	}
}
