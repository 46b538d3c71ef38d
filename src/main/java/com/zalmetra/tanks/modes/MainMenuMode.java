/*
 * Runs the main menu: it sets up a camera over menu level 0, builds a carousel of five sub-menu
 * buttons flanked by previous and next arrows, and adds a quit dialog on top. onStart must run
 * before the focus, update and input hooks, since they all use the windows and camera it creates;
 * onFinish removes the screen and clears the camera again. Navigation input moves a focus index
 * across three slots (previous arrow, visible sub-menu button, next arrow), and a click fires
 * whichever slot holds focus. Escape toggles the quit dialog, and while it is visible navigation
 * goes to its Yes and No buttons. Each update renders the world and the UI through one render job.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

public final class MainMenuMode extends Mode
{
	/**
	 * Set by the constructor so button callbacks in other modes can reach this mode; it holds the
	 * most recently constructed instance.
	 */
	public static MainMenuMode		Instance;

	/**
	 * Focus slot: 0 is the previous arrow, 1 is the visible sub-menu button, 2 is the next arrow;
	 * tabMenu clamps it to this range.
	 */
	private int						m_IdxTab;
	/**
	 * Index into m_ListSubMenus of the single sub-menu button currently shown; cycleMenu keeps it
	 * in 0..NUM_SUB_MENUS-1.
	 */
	private int						m_IdxSubMenu;
	private Window					m_wScreen;
	private Window					m_wMainMenu;
	/**
	 * Carousel order, which is not the order the buttons are built in: Play, Highscore, Options,
	 * Help, About.
	 */
	private Button[]				m_ListSubMenus;

	private Button					m_wNext;
	private Button					m_wPrev;

	/**
	 * Full-screen dimmed overlay that holds the quit title and the Yes/No buttons; its visibility
	 * decides where onNavEvent sends input.
	 */
	private SpriteWindow 			m_wQuitMenu;
	private Button 					m_wQuitYes;
	private Button 					m_wQuitNo;

	//------------------------------------------------------------------------
	// constants
	//------------------------------------------------------------------------
	private final static int		NUM_SUB_MENUS		= 5;

	//------------------------------------------------------------------------
	// cycleMenu
	//------------------------------------------------------------------------
	private void cycleMenu( int dir )
	{
		// The current button is hidden before the index moves, because all five buttons sit at the
		// same spot and only one may be visible.
		m_ListSubMenus[m_IdxSubMenu].show( false );

		m_IdxSubMenu += dir;

		// Wraps one step past either end, which is enough for the -1/+1 the arrow buttons pass:
		// from 0 with -1 it goes to 4 (About), and from 4 with +1 it goes to 0 (Play).
		if ( m_IdxSubMenu < 0 )
		{
			m_IdxSubMenu	= NUM_SUB_MENUS - 1;
		}
		else if ( m_IdxSubMenu >= NUM_SUB_MENUS )
		{
			m_IdxSubMenu	= 0;
		}

		m_ListSubMenus[m_IdxSubMenu].show( true );
	}

	//------------------------------------------------------------------------
	// tabMenu
	//------------------------------------------------------------------------
	private void tabMenu( int dir )
	{
		// Drops focus from the old slot before moving, so at most one of the three slots shows the
		// focus state.
		switch ( m_IdxTab )
		{
		case 0:		m_wPrev.changeState( Button.STATE_NORMAL );		break;
		case 1:		m_ListSubMenus[m_IdxSubMenu].changeState( Button.STATE_NORMAL );		break;
		case 2:		m_wNext.changeState( Button.STATE_NORMAL );		break;
		}
		
		// The step is added and then clamped rather than wrapped: from slot 0 with -1 it stays at
		// 0, and from slot 1 with +5 it stops at 2. A step of 0 simply re-focuses the same slot.
		m_IdxTab	+= dir;

		if ( m_IdxTab < 0 )
		{
			m_IdxTab	= 0;
		}
		else if ( m_IdxTab > 2 )
		{
			m_IdxTab	= 2;
		}

		switch ( m_IdxTab )
		{
		case 0:		m_wPrev.changeState( Button.STATE_FOCUS );		break;
		case 1:		m_ListSubMenus[m_IdxSubMenu].changeState( Button.STATE_FOCUS );		break;
		case 2:		m_wNext.changeState( Button.STATE_FOCUS );		break;
		}
	}

	//------------------------------------------------------------------------
	// clickMenu
	//------------------------------------------------------------------------
	private void clickMenu()
	{
		// Fires the focused slot's onClick directly, so navigation clicks behave the same as
		// pointer clicks on those buttons.
		switch ( m_IdxTab )
		{
		case 0:		m_wPrev.onClick();		break;
		case 1:		m_ListSubMenus[m_IdxSubMenu].onClick();		break;
		case 2:		m_wNext.onClick();		break;
		}
	}

	//------------------------------------------------------------------------
	// MainMenuMode
	//------------------------------------------------------------------------
	public MainMenuMode( Game theGame )
	{
		super( theGame );

		Instance	= this;
	}

	//------------------------------------------------------------------------
	// onStart
	//------------------------------------------------------------------------
	public void onStart( Object arg )
	{
		// All windows built below hang under one screen window added to the UI root, so onFinish
		// can remove the whole menu with a single removeChild.
		UI				ui			= UI.Get();
		GameWindow		gameWindow	= m_TheGame.getGameWindow();
		Vector2i		vSize		= gameWindow.getSize();
		Window			wScreen		= null;
		Window			wMainMenu	= null;
		Button			wPlayButton			= null;
		Button			wOptionsButton	= null;
		Button			wHighscoreButton		= null;
		Button			wHelpButton			= null;
		Button			wAboutButton		= null;

		//------------------
		// Layout per display mode
		//------------------
		int			cycleControls_PosX			= 0;
		// Each value stays 0 for a display mode the switch does not list, which would place the
		// arrows at the screen edges and the buttons on the baseline.
		int			subMenuList_PosY			= 0;
		int			quitTitlePosY			= 0;
		int			quitSpacingY			= 0;
		

		int displayMode = gameWindow.getDisplayMode();
		switch( displayMode )
		{
		case GameWindow.MODE_320x240:
			cycleControls_PosX			= 10;
			subMenuList_PosY			= 60;
			quitTitlePosY			= 170;
			quitSpacingY			= 30;
			break;

		case GameWindow.MODE_400x240:
		case GameWindow.MODE_432x240:
			cycleControls_PosX			= 40;
			subMenuList_PosY			= 70;
			quitTitlePosY			= 170;
			quitSpacingY			= 30;
			break;

		case GameWindow.MODE_480x320:
		case GameWindow.MODE_480x360:
			cycleControls_PosX			= 25;
			subMenuList_PosY			= 100;
			quitTitlePosY			= 230;
			quitSpacingY			= 30;
			break;

		case GameWindow.MODE_800x480:
		case GameWindow.MODE_854x480:
			cycleControls_PosX			= 100;
			subMenuList_PosY			= 150;
			quitTitlePosY			= 310;
			quitSpacingY			= 60;
			break;
		}

		//------------------
		// Setup our camera
		//------------------
		m_Camera	= new Camera();
		m_Camera.setFOV( 50.0f );
		// The camera aspect follows the window, for example 800/480 gives about 1.667.
		m_Camera.setAspect( (float)(vSize.x) / (float)(vSize.y) );
		m_Camera.setNear( 0.1f );
		m_Camera.setFar( 10000.0f );
		Camera.MakeActive( m_Camera );

		//------------------
		// Load the level
		//------------------
		loadMenuLevel();

		//------------------
		// Cache preview flags
		//------------------
		World					theWorld			= World.Instance;

		// These flags come from menu level 0, so loadMenuLevel must have run first. They are
		// cached in Mode's shared static fields for preview rendering by other modes.
		VehiclePreviewPos		= theWorld.findWorldFlag( "vehicle_preview_pos" ).clone();
		VehiclePreviewCamera	= theWorld.findWorldFlag( "camera_vehicle_preview" ).clone();
		BuildingPreviewPos		= theWorld.findWorldFlag( "building_preview_pos" ).clone();
		BuildingPreviewCamera	= theWorld.findWorldFlag( "camera_building_preview" ).clone();

		//------------------
		// Create screen
		//------------------
		m_wScreen	= wScreen	= new Window( "MenuWindows" );
		wScreen.setSize( vSize );
		ui.addChild( wScreen );

		//------------------
		// Main menu
		//------------------
		m_wMainMenu	= wMainMenu	= new Window( "MainMenu" );
		wScreen.addChild( wMainMenu );

		//------------------
		// Title
		//------------------
		SpriteWindow	wTitle	= new SpriteWindow( "Title", SpriteInfo.MAIN_MENU_TITLE );
		// The title is placed 20 units in from the screen's far edge on the y axis, measured from
		// its own size.
		wTitle.centerTo( wScreen, vSize.y - wTitle.getSize().y - 20 );
		wMainMenu.addChild( wTitle );

		//------------------
		// Sub menu buttons
		//------------------
		wPlayButton = new Button( "Play", SpriteInfo.MAIN_MENU_PLAY )
		{
										// Each sub-menu button pushes another mode on top of this
										// one; that mode's static Instance must already be
										// constructed, or null is pushed.
										public void onClick() {	m_TheGame.pushMode( PlayGameMode.Instance, null );	};
		};

		wPlayButton.show( false );
		wPlayButton.centerTo( wScreen, subMenuList_PosY - (wPlayButton.getSize().y>>1) );
		wMainMenu.addChild( wPlayButton );

		wOptionsButton	= new Button( "Options", SpriteInfo.MAIN_MENU_OPTIONS )
		{
										public void onClick() { m_TheGame.pushMode( OptionsMode.Instance, null ); };
		};

		wOptionsButton.show( false );
		wOptionsButton.centerTo( wScreen, subMenuList_PosY - (wOptionsButton.getSize().y>>1) );
		wMainMenu.addChild( wOptionsButton );

		wHighscoreButton = new Button( "Highscore",	SpriteInfo.MAIN_MENU_HIGHSCORE )
		{
										public void onClick() { m_TheGame.pushMode( HighScoreMode.Instance, null ); };
		};

		wHighscoreButton.show( false );
		wHighscoreButton.centerTo( wScreen, subMenuList_PosY - (wHighscoreButton.getSize().y>>1) );
		wMainMenu.addChild( wHighscoreButton );

		wHelpButton = new Button( "Help",				SpriteInfo.MAIN_MENU_HELP )
		{
										public void onClick() {	m_TheGame.pushMode( HelpMode.Instance, null ); };
		};

		wHelpButton.show( false );
		wHelpButton.centerTo( wScreen, subMenuList_PosY - (wHelpButton.getSize().y>>1) );
		wMainMenu.addChild( wHelpButton );

		wAboutButton = new Button( "About",			SpriteInfo.MAIN_MENU_ABOUT )
		{
										public void onClick() {	m_TheGame.pushMode( AboutMode.Instance, null ); };
		};
		wAboutButton.show( false );
		wAboutButton.centerTo( wScreen, subMenuList_PosY - (wAboutButton.getSize().y>>1) );
		wMainMenu.addChild( wAboutButton );

		//--------------
		// Sub menu list
		//--------------
		m_ListSubMenus	= new Button [NUM_SUB_MENUS];
		// Both indices start at 0. The tabMenu(1) call at the end of onStart then moves focus from
		// the previous arrow to slot 1, so the menu opens with Play focused.
		m_IdxSubMenu	= 0;
		m_IdxTab	= 0;
		m_ListSubMenus[0]	= wPlayButton;
		m_ListSubMenus[1]	= wHighscoreButton;
		m_ListSubMenus[2]	= wOptionsButton;
		m_ListSubMenus[3]	= wHelpButton;
		m_ListSubMenus[4]	= wAboutButton;

		// Every button was created hidden, so only the entry at index 0 is visible at start.
		wPlayButton.show( true );

		//------------------
		// Arrow buttons
		//------------------
		m_wPrev	= new Button( "Prev", SpriteInfo.MAIN_MENU_PREV_ARROW )
		{
			public void onClick() { cycleMenu( -1 ); };
		};
		// The previous arrow sits cycleControls_PosX in from the left edge, level with the
		// carousel line.
		m_wPrev.setOffset( cycleControls_PosX, subMenuList_PosY - (m_wPrev.getSize().y>>1) );
		wMainMenu.addChild( m_wPrev );

		m_wNext	= new Button( "Next", SpriteInfo.MAIN_MENU_NEXT_ARROW )
		{
			public void onClick() { cycleMenu( 1 ); };
		};
		// The next arrow mirrors the previous one from the right edge: with an 800 wide window, a
		// 40 wide arrow and a 100 inset, it lands at x 660.
		m_wNext.setOffset( vSize.x-m_wNext.getSize().x-cycleControls_PosX, subMenuList_PosY - (m_wNext.getSize().y>>1) );
		wMainMenu.addChild( m_wNext );

		//------------------
		// Place camera at start flag
		//------------------
		WorldFlag	startFlag	= World.Instance.findWorldFlag( "camera_main" );
		// setLocal places the camera at the main-menu flag at once; onGainFocus uses setTransition
		// for the return from another mode instead.
		m_Camera.setLocal( startFlag.getTransform() );

		//------------------
		// Quit menu
		//------------------
		m_wQuitMenu	= new SpriteWindow( "QUIT" );
		m_wQuitMenu.show( false );
		// The quit overlay spans the whole screen, tinted black with alpha 0xD0 (208 of 255), so
		// the menu behind it shows through dimmed.
		m_wQuitMenu.setSize( m_wScreen.getSize().x, m_wScreen.getSize().y );
		m_wQuitMenu.setColor( (byte)0x0, (byte)0x0, (byte)0x0, (byte)0xD0 );
		m_wQuitMenu.centerTo( m_wScreen );
		wScreen.addChild( m_wQuitMenu );

		SpriteWindow	wQuitTitle	= new SpriteWindow( SpriteInfo.QUIT_MENU_TITLE );
		wQuitTitle.centerTo( m_wQuitMenu, quitTitlePosY );
		m_wQuitMenu.addChild( wQuitTitle );

		m_wQuitYes	= new Button( null, SpriteInfo.QUIT_MENU_YES )
		{
			public void onClick()	{ m_TheGame.popMode();	};
		};
		// Yes is stacked past the title by its own height plus quitSpacingY, and No is stacked
		// past Yes the same way, so the three pieces never overlap.
		m_wQuitYes.centerTo( m_wQuitMenu, wQuitTitle.getOffset().y - m_wQuitYes.getSize().y - quitSpacingY );
		m_wQuitMenu.addChild( m_wQuitYes );

		m_wQuitNo	= new Button( null, SpriteInfo.QUIT_MENU_NO )
		{
			public void onClick()	{ m_wQuitMenu.show( false );	};
		};
		m_wQuitNo.centerTo( m_wQuitMenu, m_wQuitYes.getOffset().y - m_wQuitNo.getSize().y - quitSpacingY );
		m_wQuitMenu.addChild( m_wQuitNo );

		//------------------
		// Highlight the sub menu entry
		//------------------
		tabMenu( 1 );

		//------------------
		// Show AdMob
		//------------------
		Platform.Instance.showAdMob( true );
	}
	
	//------------------------------------------------------------------------
	// onFinish
	//------------------------------------------------------------------------
	public void onFinish()
	{
		// Removing the root screen window detaches every menu window built in onStart in one call;
		// the fields are cleared so a later onStart rebuilds them.
		UI.Get().removeChild( m_wScreen );

		m_Camera	= null;
		m_wScreen	= null;
	}

	//------------------------------------------------------------------------
	// onGainFocus
	//------------------------------------------------------------------------
	public void onGainFocus()
	{
		//------------------
		// Show screen and reload level
		//------------------
		m_wScreen.show( true );
		// Another mode may have loaded a different level while this one lacked focus;
		// loadMenuLevel returns early when level 0 is still loaded.
		loadMenuLevel();

		//------------------
		// Back to menu camera
		//------------------
		WorldFlag	startFlag	= World.Instance.findWorldFlag( "camera_main" );
		
		// The menu camera is made active again because the mode that had focus may have activated
		// its own.
		Camera.MakeActive( m_Camera );

		// setTransition moves the camera back to the main-menu flag, unlike the immediate
		// placement in onStart.
		m_Camera.setTransition( startFlag.getTransform() );

		//------------------
		// Show AdMob
		//------------------
		Platform.Instance.showAdMob( true );
	}

	//------------------------------------------------------------------------
	// onLooseFocus
	//------------------------------------------------------------------------
	public void onLooseFocus()
	{
		//------------------
		// Hide screen
		//------------------
		m_wScreen.show( false );
	}

	//------------------------------------------------------------------------
	// onUpdate
	//------------------------------------------------------------------------
	public boolean onUpdate( int tick )
	{
		//------------------
		// Render world
		//------------------
		GraphicsDevice	gd		= m_TheGame.getGraphicsDevice();
		// The camera is updated before it is pushed into the job, so a running transition advances
		// by this tick before the frame is drawn.
		RenderJob		rJob	= gd.allocateJob();

		m_Camera.onUpdate( tick );
		rJob.begin( tick, true );
		rJob.enableWorldMeshes( true );
		rJob.pushCamera( m_Camera );
		World.Instance.onRender( rJob );
		UI.Get().onRender( rJob );
		gd.pushJob( rJob );

		//------------------
		// Done
		//------------------
		return true;
	}

	//------------------------------------------------------------------------
	// onKeyEvent
	//------------------------------------------------------------------------
	public void onKeyEvent( KeyEvent event )
	{
		// Escape toggles the quit dialog. Opening it focuses Yes, and closing it resets both
		// buttons so the next opening starts from a known state.
		switch ( event.keycode )
		{
		case KeyEvent.KEY_ESCAPE:
			if ( m_wQuitMenu.isVisible() )
			{
				m_wQuitMenu.show( false );
				m_wQuitYes.changeState( Button.STATE_NORMAL );
				m_wQuitNo.changeState( Button.STATE_NORMAL );
			}
			else
			{
				m_wQuitMenu.show( true );
				m_wQuitYes.changeState( Button.STATE_FOCUS );
				m_wQuitNo.changeState( Button.STATE_NORMAL );
			}
			break;
		}
	}

	//------------------------------------------------------------------------
	// onNavEvent
	//------------------------------------------------------------------------
	public void onNavEvent( NavigationEvent event )
	{
		// While the quit dialog is visible it takes all navigation, so the carousel behind it
		// cannot be moved or clicked.
		if ( m_wQuitMenu.isVisible() )
		{
			if ( event.bClick )
			{
				// A click picks No only when No holds focus; in any other state it picks Yes,
				// which pops this mode.
				if ( m_wQuitNo.getState() == Button.STATE_FOCUS )
				{
					m_wQuitNo.onClick();
				}
				else
				{
					m_wQuitYes.onClick();
				}
			}
			else
			{
				// Vertical movement selects Yes for negative dy and No for positive dy; a dy of 0
				// leaves the focus unchanged.
				if ( event.dy < 0 )
				{
					m_wQuitYes.changeState( Button.STATE_FOCUS );
					m_wQuitNo.changeState( Button.STATE_NORMAL );
				}
				else if ( event.dy > 0 )
				{
					m_wQuitYes.changeState( Button.STATE_NORMAL );
					m_wQuitNo.changeState( Button.STATE_FOCUS );
				}
			}
		}
		else
		{
			if ( event.bClick )
			{
				clickMenu();
			}
			else
			{
				// Horizontal movement moves focus between the three slots; tabMenu clamps the
				// result, so a large dx stops at the nearest end.
				tabMenu( event.dx );
			}
		}
	}
}
