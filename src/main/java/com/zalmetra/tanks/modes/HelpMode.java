/*
 * Runs a paged help screen that goes through text pages and then through rotating 3D previews of
 * enemy units. load builds every page window under one background window and must run before
 * onStart, because the pages attach to that background and the unit page centers on it. onStart
 * makes the current camera travel to the "camera_help" world flag. onUpdate waits for that move to
 * finish, then switches to the preview camera, shows the first page, attaches the screen to the UI
 * and renders the UI scene into a texture on every tick after that. The Prev and Next buttons, or
 * navigation events, go through changePage, and onFinish detaches the screen and restores the
 * saved camera.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.EnemyPlane;
import com.zalmetra.tanks.world.EnemyTank;
import com.zalmetra.tanks.world.EnemyTower;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

public final class HelpMode extends Mode {

	//
	// Public Static Members
	//

	public static HelpMode Instance = null;


	//
	// Private Static Members
	//

	private static final int PAGE_OVERVIEW = 0;
	private static final int PAGE_CONTROLS = 1;
	private static final int PAGE_RADAR = 2;
	/**
	 * Page indices are contiguous: 0 to 2 are text pages, tanks use 3 to 6, planes 7 and 8, and
	 * towers 9 and 10. PAGE_TOTAL is one past the last index, so changePage keeps m_IdxPage within
	 * 0..10.
	 */
	private static final int PAGE_TANKS_START = 3;
	private static final int PAGE_PLANES_START = 7;
	private static final int PAGE_TOWERS_START = 9;
	private static final int PAGE_TOTAL = 11;

	private static String[] BODY_OVERVIEW = { "You're the Commander of a lone recon tank charged with a mission that will help end the 12 year war with the Hepion.  We have developed a new advanced tank, code named Alpha. It seems that the wretched Hepion has also managed to develop their own tank, code named Beta. The race is on to see who can field their tanks first." };

	/**
	 * Each string becomes its own TextWindow paragraph in makeTextPage, stacked below the one
	 * before it.
	 */
	private static String[] BODY_CONTROLS = { "Touch the green virtual game pad and drag to move your tank left, right, forward and backward.",
											"Touch the big red fire button to fire a regular shell.",
											"Fire a missile using the smaller blue button. The number on the missile button indicates how many missiles you have left.",
											"Hit the BACK key to pause the game and bring up the mission screen. View the mission map or the briefing.  You can also quit the game from here, at which point your game will be saved.  The next time you play the game you will have the option to resume." };

	private static String[] BODY_RADAR = { "Your radar covers the whole screen.  Objects of interest will appear as different color dots.  Use your radar to gauge just how far an enemy unit is." };
	/**
	 * RADAR_NAMES and RADAR_COLORS are parallel arrays, so row i of RADAR_COLORS is the swatch for
	 * name i. makeRadarPage loops over RADAR_NAMES.length, so RADAR_COLORS needs at least that
	 * many rows.
	 */
	private static String[] RADAR_NAMES = { "Buildings", "Pickups", "Guns", "Enemy vehicles", "Bullets" };
	/**
	 * The four bytes of a row are passed in order as the four arguments of setColor.
	 */
	private static byte[][] RADAR_COLORS =
	{
		{ (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff },
		{ (byte)0xff, (byte)0xff, (byte)0x00, (byte)0xff },
		{ (byte)0xff, (byte)0x00, (byte)0xff, (byte)0xff },
		{ (byte)0x00, (byte)0x00, (byte)0xff, (byte)0xff },
		{ (byte)0xff, (byte)0x00, (byte)0x00, (byte)0xff },
	};

	private static String[] BODY_TROUBLE = { "You can increase performance by disabling some graphical effects in the Options screen." };

	/**
	 * The help UI is only attached in STATE_SHOWING; during STATE_CAMERA_TRANSITION the menu world
	 * is rendered instead.
	 */
	private static final int STATE_CAMERA_TRANSITION = 0;
	private static final int STATE_SHOWING = 1;

	private static final int BODY_TEXT_VERTICAL_SPACING = 4;


	//
	// Members
	//

	private int m_IdxPage;
	private int m_State;

	/**
	 * The page window that is currently visible. It is null until the first changePage and is
	 * hidden before another page replaces it.
	 */
	private Window m_wCurPage;
	private Window m_wOverview;
	private Window m_wControls;
	private Window m_wRadar;
	/**
	 * One window serves every tank, plane and tower page, and showTank, showPlane or showTower
	 * refill it each time.
	 */
	private UnitInfoPage m_wUnitInfoPage;
	private Button m_wPrevButton;
	private Button m_wNextButton;
	/**
	 * Background window that parents every page and both navigation buttons. It is in the UI tree
	 * only from the end of the camera transition until onFinish.
	 */
	private SpriteWindow m_wScreen;


	//
	// UI Window classes
	//

	private class UnitInfoPage extends Window {

		/**
		 * Points at one of m_Tank, m_Plane or m_Tower. It is set by show, and onRender uses it to
		 * choose how the model spins.
		 */
		Entity m_CurEntity;

		//
		// Windows
		//

		SpriteWindow m_wFrame;
		SpriteWindow m_wImage;

		TextWindow m_wName;
		TextWindow m_wDesc;
		/**
		 * Gap between the bottom of the name and the top of the description; y grows upward, so
		 * show subtracts it.
		 */
		int m_DescPosY;


		//
		// Entities
		//

		EnemyTank m_Tank;
		/**
		 * One instance of each enemy kind is reused across pages, and onSpawn re-initialises it
		 * with the page's type.
		 */
		EnemyPlane m_Plane;
		EnemyTower m_Tower;


		//
		// Creation
		//

		UnitInfoPage() {

			super(null);

			m_Tank = new EnemyTank();
			m_Plane = new EnemyPlane();
			m_Tower = new EnemyTower();

			GameWindow gameWindow = m_TheGame.getGameWindow();

			Font fontName = m_TheGame.getFont(Game.FONT_H1);
			Font fontDesc = m_TheGame.getFont(Game.FONT_BODY_TEXT);

			int frameOffsetY = 0;
			int leftMargin = 0, rightMargin = 0;
			int imageFramePosX = 0;
			float fFrameScale = 0.0f;

			// Layout values for each display mode. A mode not listed keeps the zero defaults.
			switch (gameWindow.getDisplayMode()) {
				case GameWindow.MODE_320x240:
					frameOffsetY = 10;
					m_DescPosY = 5;
					leftMargin = 10;
					rightMargin = 10;
					imageFramePosX = 165;
					fFrameScale = 0.6f;
					break;

				case GameWindow.MODE_400x240:
				case GameWindow.MODE_432x240:
					frameOffsetY = 10;
					m_DescPosY = 5;
					leftMargin = 10;
					rightMargin = 10;
					imageFramePosX = 210;
					fFrameScale = 0.75f;
					break;

				case GameWindow.MODE_480x320:
					frameOffsetY = 10;
					m_DescPosY = 5;
					leftMargin = 10;
					rightMargin = 10;
					imageFramePosX = 210;
					fFrameScale = 1.0f;
					break;

				case GameWindow.MODE_480x360:
					frameOffsetY = 0;
					m_DescPosY = 5;
					leftMargin = 10;
					rightMargin = 10;
					imageFramePosX = 210;
					fFrameScale = 1.0f;
					break;

				case GameWindow.MODE_800x480:
				case GameWindow.MODE_854x480:
					frameOffsetY = 40;
					m_DescPosY = 10;
					leftMargin = 130;
					rightMargin = 30;
					imageFramePosX = 480;
					fFrameScale = 1.0f;
					break;
			}

			//
			// Frame
			//

			m_wFrame = new SpriteWindow("Frame", SpriteInfo.OBJECTIVE_FRAME);
			// The frame is scaled before centerTo so that centering uses the scaled size. Then
			// only x is replaced: on 800x480, x becomes 480 and y is the centred y plus 40.
			m_wFrame.scale(fFrameScale);
			m_wFrame.centerTo(m_wScreen);
			m_wFrame.setOffset(imageFramePosX, m_wFrame.getOffset().y + frameOffsetY);

			m_wImage = new SpriteWindow("Image");
			m_wImage.setTexture(GraphicsDevice.Scene3DTexture);
			// The offset of 2 and the size reduced by 4 leave a 2-pixel border of frame on every
			// side of the scene image.
			m_wImage.setOffset(2, 2);
			m_wImage.setSize(m_wFrame.getSize().x - 4, m_wFrame.getSize().y - 4);
			m_wFrame.addChild(m_wImage);


			//
			// Name and description
			//

			m_wName = new TextWindow();
			m_wName.setFont(fontName);
			m_wName.setColor((byte)0xff, (byte)50, (byte)50, (byte)0xff);
			m_wName.setOffset(leftMargin, 0);
			// The text wraps in the gap between the left margin and the frame's left edge, minus
			// the right margin. On 800x480 that is 480 - 130 - 30 = 320.
			m_wName.setLineBreak(m_wFrame.getOffset().x - m_wName.getOffset().x - rightMargin);

			m_wDesc = new TextWindow();
			m_wDesc.setFont(fontDesc);
			m_wDesc.setColor((byte)0, (byte)0, (byte)0, (byte)0xff);
			m_wDesc.setOffset(leftMargin, 0);
			m_wDesc.setLineBreak(m_wFrame.getOffset().x - m_wDesc.getOffset().x - rightMargin);
			m_wDesc.setVerticalSpacing(2);

			addChild(m_wName);
			addChild(m_wDesc);
			addChild(m_wFrame);
		}

		/**
		 * Each setOffset comes after its setText because the offset reads the window's size with
		 * the new text. The name's top is aligned with the frame's top (frame y + frame height -
		 * name height), and the description sits below it.
		 */
		void show(Entity entity, float fOffsetZ, float fFocusMod) {

			m_CurEntity = entity;

			m_wName.setText(m_CurEntity.getUnitName() + ":");
			m_wName.setOffset(m_wName.getOffset().x, m_wFrame.getOffset().y + m_wFrame.getSize().y - m_wName.getSize().y);
			m_wDesc.setText(m_CurEntity.getUnitDescription());
			m_wDesc.setOffset(m_wDesc.getOffset().x, m_wName.getOffset().y - m_wDesc.getSize().y - m_DescPosY);

			// The transform is reset from VehiclePreviewPos on every page, which discards the spin
			// that onRender built up on earlier pages. The model is then shifted along Z by
			// fOffsetZ.
			m_CurEntity.setLocal(VehiclePreviewPos.getTransform());
			m_CurEntity.getLocal().translate(0.0f, 0.0f, fOffsetZ);
			m_CurEntity.clearFlags(Entity.FLAG_RENDER_SHADOW);

			m_PreviewCamera.focusOn(m_CurEntity, fFocusMod);
		}

		void showTank(int type) {

			m_Tank.onSpawn(type);
			float fOffsetZ = 0.0f, fFocusMod = 0.0f;

			// Placement for each tank type. A type outside 0..3 keeps 0 for both values, and types
			// 1 and 3 keep a focus modifier of 0.
			switch (type) {
				case 0:
					fOffsetZ = 1.4f;
					fFocusMod = 0.5f;
					break;

				case 1:
					fOffsetZ = 1.6f;
					break;

				case 2:
					fOffsetZ = 0.2f;
					fFocusMod = 1.0f;
					break;

				case 3:
					fOffsetZ = 1.5f;
					break;
			}

			show(m_Tank, fOffsetZ, fFocusMod);
		}

		void showPlane(int type) {

			m_Plane.onSpawn(type);
			show(m_Plane, 0.0f, 0.5f);
		}

		void showTower(int type) {

			// The tower type comes from the current page index: page 10 gives 10 - 9 = 1, the same
			// value changePage passes in.
			m_Tower.onSpawn(m_IdxPage - PAGE_TOWERS_START);
			// The turret starts at heading 255 and onRender turns it by 0.2 each frame.
			m_Tower.setTurretHeading(255.0f);

			show(m_Tower, 0.0f, 0.0f);
		}

		@Override
		public void onRender(RenderJob rJob) {

			if (m_bVisible) {

				// A tower only turns its turret, wrapped by NormalizeHeading, while any other
				// entity turns its whole body 1 degree about Z per rendered frame.
				if (m_CurEntity == m_Tower) {
					m_Tower.setTurretHeading(MathUtils.NormalizeHeading(m_Tower.getTurretHeading() + 0.2f));
				} else {
					m_CurEntity.getLocal().rotateZ(MathUtils.ToRadians(1.0f));
				}

				// The entity is rendered into the job before super.onRender adds the frame and the
				// text.
				m_CurEntity.onRender(rJob);

				super.onRender(rJob);
			}
		}
	}


	//
	// Creation Methods
	//

	public HelpMode(Game theGame) {

		super(theGame);

		// The static Instance always points at the last HelpMode that was constructed.
		Instance = this;
	}

	/**
	 * Builds a hidden root window the size of the screen, holding a title near the top and the
	 * paragraphs laid out downward. It attaches the root to m_wScreen, so m_wScreen must already
	 * exist.
	 */
	private Window makeTextPage(String title, String[] bodyText) {

		GameWindow gameWindow = m_TheGame.getGameWindow();
		Vector2i vSize = gameWindow.getSize();

		Font fontTitle = m_TheGame.getFont(Game.FONT_H2);
		Font fontBody = m_TheGame.getFont(Game.FONT_BODY_TEXT);

		int topMargin = 0;
		int leftMargin = 0, rightMargin = 0;
		int paraMargin = 0;

		switch (gameWindow.getDisplayMode()) {

			case GameWindow.MODE_320x240:
				topMargin = 0;
				leftMargin = 5;
				rightMargin = 5;
				paraMargin = 8;
				break;

			case GameWindow.MODE_400x240:
				topMargin = 5;
				leftMargin = 15;
				rightMargin = 15;
				paraMargin = 5;
				break;

			case GameWindow.MODE_432x240:
				topMargin = 5;
				leftMargin = 30;
				rightMargin = 30;
				paraMargin = 10;
				break;

			case GameWindow.MODE_480x320:
				topMargin = 5;
				leftMargin = 20;
				rightMargin = 20;
				paraMargin = 10;
				break;

			case GameWindow.MODE_480x360:
				topMargin = 15;
				leftMargin = 50;
				rightMargin = 50;
				paraMargin = 12;
				break;

			case GameWindow.MODE_800x480:
			case GameWindow.MODE_854x480:
				topMargin = 25;
				leftMargin = 75;
				rightMargin = 75;
				paraMargin = 18;
				break;
		}

		Window wRoot = new Window(null);
		// The page stays hidden until changePage makes it current.
		wRoot.show(false);
		wRoot.setSize(vSize);


		//
		// Title
		//

		TextWindow wTitle = new TextWindow();
		wTitle.setText(title);
		wTitle.setFont(fontTitle);
		wTitle.setColor((byte)0x8d, (byte)0x97, (byte)0x75, (byte)0xff);
		// y grows upward, so the title goes one font height plus topMargin below the top edge. On
		// 800x480 that is 480 - height - 25.
		wTitle.centerTo(wRoot, vSize.y - wTitle.getFont().getHeight() - topMargin);
		wRoot.addChild(wTitle);


		//
		// Body paragraphs
		//

		Window wPrev = wTitle;

		for (int index = 0; index < bodyText.length; index++) {

			//
			// Body paragraph
			//

			TextWindow wBody = new TextWindow();
			wBody.setText(bodyText[index]);
			wBody.setFont(fontBody);
			wBody.setColor((byte)0, (byte)0, (byte)0, (byte)0xff);
			// On 800x480 the wrap width is 800 - 75 - 75 = 650.
			wBody.setLineBreak(vSize.x - leftMargin - rightMargin);
			wBody.setVerticalSpacing(BODY_TEXT_VERTICAL_SPACING);

			// Each paragraph sits paraMargin below the window before it, whether that is the title
			// or the previous paragraph.
			wBody.setOffset(leftMargin, wPrev.getOffset().y - wBody.getSize().y - paraMargin);

			wRoot.addChild(wBody);
			wPrev = wBody;
		}

		m_wScreen.addChild(wRoot);

		return wRoot;
	}

	/**
	 * Adds a swatch-and-label row for each radar category below the radar text, starting at yPos
	 * and moving down by colorsSpacingY. On 480x320 the rows sit at 180, 150, 120, 90 and 60.
	 */
	private Window makeRadarPage() {

		Window wRoot = makeTextPage("Radar", BODY_RADAR);

		GameWindow gameWindow = m_TheGame.getGameWindow();
		Font namesFont = m_TheGame.getFont(Game.FONT_BODY_TEXT);

		int colorSize = 0, colorBorder = 0;
		int leftMargin = 0, colorsSpacingY = 0;
		int yPos = 0;

		switch (gameWindow.getDisplayMode()) {
			case GameWindow.MODE_320x240:
				colorSize = 16;
				colorBorder = 1;
				leftMargin = 50;
				colorsSpacingY = 22;
				yPos = 135;
				break;

			case GameWindow.MODE_400x240:
			case GameWindow.MODE_432x240:
				colorSize = 16;
				colorBorder = 1;
				leftMargin = 100;
				colorsSpacingY = 22;
				yPos = 130;
				break;

			case GameWindow.MODE_480x320:
				colorSize = 20;
				colorBorder = 2;
				leftMargin = 110;
				colorsSpacingY = 30;
				yPos = 180;
				break;

			case GameWindow.MODE_480x360:
				colorSize = 20;
				colorBorder = 2;
				leftMargin = 110;
				colorsSpacingY = 32;
				yPos = 210;
				break;

			case GameWindow.MODE_800x480:
			case GameWindow.MODE_854x480:
				colorSize = 30;
				colorBorder = 3;
				leftMargin = 200;
				colorsSpacingY = 45;
				yPos = 280;
				break;
		}

		for (int index = 0; index < RADAR_NAMES.length; index++) {

			byte[] entityColor = RADAR_COLORS[index];
			String entityName = RADAR_NAMES[index];

			SpriteWindow wColorFrame = new SpriteWindow(null);
			wColorFrame.setSize(colorSize, colorSize);
			wColorFrame.setColor((byte)0, (byte)0, (byte)0, (byte)0xff);
			wColorFrame.setOffset(leftMargin, yPos);
			wRoot.addChild(wColorFrame);

			SpriteWindow wColor = new SpriteWindow(null);
			// colorBorder << 1 is twice the border. On 800x480 the inner swatch is 30 - 6 = 24
			// pixels, placed at offset 3 inside the black frame.
			wColor.setSize(colorSize - (colorBorder << 1), colorSize - (colorBorder << 1));
			wColor.setColor(entityColor[0], entityColor[1], entityColor[2], entityColor[3]);
			wColor.setOffset(colorBorder, colorBorder);
			wColorFrame.addChild(wColor);

			TextWindow wName = new TextWindow();
			wName.setFont(namesFont);
			wName.setText(entityName);
			wName.setColor((byte)0, (byte)0, (byte)0, (byte)0xff);
			// The label is right-aligned, with the same margin from the right edge as the swatch
			// has from the left.
			wName.setOffset(wRoot.getSize().x - wName.getSize().x - leftMargin, yPos);
			wRoot.addChild(wName);

			//
			// Next
			//

			yPos -= colorsSpacingY;
		}

		return wRoot;
	}


	//
	// Private Methods
	//

	private void changePage(int dir) {

		// If dir pushes the index out of range, it is clamped and the method returns without
		// changing the buttons or the page. Prev on page 0 therefore does nothing.
		m_IdxPage += dir;

		if (m_IdxPage < 0) {
			m_IdxPage = 0;
		} else if (m_IdxPage >= PAGE_TOTAL) {
			m_IdxPage = PAGE_TOTAL-1;
		} else {

			//
			// Update the navigation buttons
			//

			if (m_IdxPage == 0) {

				//
				// First page
				//

				m_wPrevButton.show(false);
				m_wNextButton.show(true);
				m_wPrevButton.changeState(Button.STATE_NORMAL);
				m_wNextButton.changeState(Button.STATE_FOCUS);

			} else if (m_IdxPage == PAGE_TOTAL-1) {

				//
				// Last page
				//

				m_wPrevButton.show(true);
				m_wNextButton.show(false);
				m_wPrevButton.changeState(Button.STATE_FOCUS);
				m_wNextButton.changeState(Button.STATE_NORMAL);

			} else {

				//
				// Middle
				//

				m_wPrevButton.show(true);
				m_wNextButton.show(true);
			}


			//
			// Show page
			//

			if (m_wCurPage != null) {
				// Moving between two unit pages hides the shared window here and shows it again
				// below, with new contents.
				m_wCurPage.show(false);
			}

			switch (m_IdxPage) {
				case PAGE_OVERVIEW:
					m_wCurPage = m_wOverview;
					break;

				case PAGE_CONTROLS:
					m_wCurPage = m_wControls;
					break;

				case PAGE_RADAR:
					m_wCurPage = m_wRadar;
					break;

				case PAGE_TANKS_START+0:
				case PAGE_TANKS_START+1:
				case PAGE_TANKS_START+2:
				case PAGE_TANKS_START+3:
					// The entity is set up before the window is shown, so the first render already
					// has the new unit.
					m_wUnitInfoPage.showTank(m_IdxPage - PAGE_TANKS_START);
					m_wCurPage = m_wUnitInfoPage;
					break;

				case PAGE_PLANES_START+0:
				case PAGE_PLANES_START+1:
					m_wUnitInfoPage.showPlane(m_IdxPage - PAGE_PLANES_START);
					m_wCurPage = m_wUnitInfoPage;
					break;

				case PAGE_TOWERS_START+0:
				case PAGE_TOWERS_START+1:
					m_wUnitInfoPage.showTower(m_IdxPage - PAGE_TOWERS_START);
					m_wCurPage = m_wUnitInfoPage;
					break;
			}

			if (m_wCurPage != null) {
				m_wCurPage.show(true);
			}
		}
	}

	/**
	 * Each call allocates one render job, sets the preview viewport, camera, clear color, sun
	 * direction and ambient light, and then renders the UI tree into it. The state is pushed first
	 * so that UnitInfoPage renders its entity under these settings.
	 */
	private void renderScene(int tick) {

		GraphicsDevice gd = m_TheGame.getGraphicsDevice();
		RenderJob rJob = gd.allocateJob();
		UI ui = UI.Get();

		//
		// Render scene to texture
		//

		rJob.begin(tick, true);

		rJob.enableEntities(true);
		rJob.enableEntityLighting(true);

		rJob.pushSceneToTexture(m_vPreviewViewport);
		rJob.pushCamera(m_PreviewCamera);
		rJob.pushClearColor(m_vPreviewClearColor);
		rJob.pushSunDir(m_vPreviewSunDir);
		rJob.pushSceneAmbient(m_vSceneAmbient);

		ui.onRender(rJob);

		gd.pushJob(rJob);
	}


	//
	// Mode interface
	//

	@Override
	public void load() {

		super.load();


		//
		// Create the help screen windows
		//

		GameWindow gameWindow = m_TheGame.getGameWindow();
		Vector2i vSize = gameWindow.getSize();

		// Vertical position of both navigation buttons for each display mode.
		int navButtonsPosY = 0;

		switch (gameWindow.getDisplayMode()) {

			case GameWindow.MODE_320x240:
				navButtonsPosY = 0;
				break;

			case GameWindow.MODE_400x240:
			case GameWindow.MODE_432x240:
				navButtonsPosY = 34;
				break;

			case GameWindow.MODE_480x320:
				navButtonsPosY = 45;
				break;

			case GameWindow.MODE_480x360:
				navButtonsPosY = 10;
				break;

			case GameWindow.MODE_800x480:
			case GameWindow.MODE_854x480:
				navButtonsPosY = 70;
				break;
		}

		// m_wScreen is created first because makeTextPage, makeRadarPage and UnitInfoPage all
		// attach to it or center on it.
		m_wScreen = new SpriteWindow("HelpScreen", SpriteInfo.SCREEN_BACKGROUND);
		m_wScreen.setSize(vSize);

		m_wOverview = makeTextPage("Overview", BODY_OVERVIEW);
		m_wControls = makeTextPage("Controls", BODY_CONTROLS);
		m_wRadar = makeRadarPage();

		m_wUnitInfoPage = new UnitInfoPage();
		m_wUnitInfoPage.show(false);
		m_wScreen.addChild(m_wUnitInfoPage);

		m_wPrevButton = new Button("Prev", SpriteInfo.HELP_SCREEN_PREV_ARROW) {

			@Override
			public void onClick() {

				changePage(-1);
			}
		};

		m_wPrevButton.setOffset(20, navButtonsPosY);
		m_wScreen.addChild(m_wPrevButton);

		m_wNextButton = new Button("Next", SpriteInfo.HELP_SCREEN_NEXT_ARROW) {

			@Override
			public void onClick() {

				changePage(+1);
			}
		};

		// Right-aligns Next with a 20-pixel margin, using Prev's width.
		m_wNextButton.setOffset(vSize.x - m_wPrevButton.getSize().x - 20, navButtonsPosY);
		m_wScreen.addChild(m_wNextButton);
	}

	@Override
	public void unload() {
	}

	@Override
	public void onStart(Object arg) {

		World world = World.Instance;
		// The flag is dereferenced without a check, so the world must contain "camera_help". The
		// page is reset so that every visit opens on the Overview.
		WorldFlag startFlag = world.findWorldFlag("camera_help");

		m_PreviousCamera = Camera.GetActive();
		m_PreviousCamera.setTransition(startFlag.getTransform());

		m_State = STATE_CAMERA_TRANSITION;
		m_IdxPage = PAGE_OVERVIEW;
	}

	@Override
	public void onFinish() {

		UI ui = UI.Get();
		ui.removeChild(m_wScreen);

		// Restores the camera that was active when onStart ran.
		Camera.MakeActive(m_PreviousCamera);
	}

	@Override
	public boolean onUpdate(int tick) {

		Camera camera = Camera.GetActive();
		// The active camera is updated every tick. During the transition this is the original
		// camera, and afterwards it is the preview camera.
		camera.onUpdate(tick);

		switch (m_State) {
			case STATE_CAMERA_TRANSITION:
				if (camera.isTransitioning()) {
					renderMenuWorld(tick);
				} else {

					m_State = STATE_SHOWING;

					//
					// Setup camera
					//

					m_PreviewCamera.setLocal(VehiclePreviewCamera.getTransform());
					Camera.MakeActive(m_PreviewCamera);


					//
					// Attach UI
					//

					UI ui = UI.Get();

					// onStart set m_IdxPage to 0, so changePage(0) adds nothing. It only sets up
					// the first-page buttons and shows the Overview before the screen joins the
					// UI.
					changePage(PAGE_OVERVIEW);
					ui.addChild(m_wScreen);

					renderScene(tick);
				}
				break;

			case STATE_SHOWING:

				//
				// Render
				//

				renderScene(tick);
				break;
		}

		// Always returns true, whatever the state.
		return true;
	}

	@Override
	public void onKeyEvent(KeyEvent event) {

		switch (event.keycode) {
			case KeyEvent.KEY_ESCAPE:
				m_TheGame.popMode();
				break;
		}
	}

	@Override
	public void onNavEvent(NavigationEvent event) {

		if (event.bClick) {
			// A click activates whichever button has focus. When Prev lacks focus, the click goes
			// to Next.
			if (m_wPrevButton.hasFocus()) {
				m_wPrevButton.onClick();
			} else {
				m_wNextButton.onClick();
			}
		} else {
			// Moving left focuses Prev if it is visible, otherwise focus stays on Next; moving
			// right mirrors this. A dx of zero changes nothing.
			if (event.dx < 0) {
				if (m_wPrevButton.isVisible()) {
					m_wPrevButton.changeState(Button.STATE_FOCUS);
					m_wNextButton.changeState(Button.STATE_NORMAL);
				} else {
					m_wPrevButton.changeState(Button.STATE_NORMAL);
					m_wNextButton.changeState(Button.STATE_FOCUS);
				}
			} else if (event.dx > 0) {
				if (m_wNextButton.isVisible()) {
					m_wNextButton.changeState(Button.STATE_FOCUS);
					m_wPrevButton.changeState(Button.STATE_NORMAL);
				} else {
					m_wNextButton.changeState(Button.STATE_NORMAL);
					m_wPrevButton.changeState(Button.STATE_FOCUS);
				}
			}
		}
	}
}
