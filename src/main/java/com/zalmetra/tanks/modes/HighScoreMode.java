/*
 * Keeps a per-difficulty table of the top five named scores, saves it through the game's
 * high-score storage, and shows it as a paged screen. load() reads the saved table and builds
 * every window once. showPage() then refills the shared name and score windows for one difficulty
 * at a time, and the Prev/Next buttons step pages through changePage(). isHighScore() and
 * newScore() test and insert a result, and newScore() writes the whole table back each time.
 * onStart() either shows the screen at once or waits in onUpdate() for a camera move to finish
 * before adding it.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NumberWindow;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

import java.io.IOException;

public final class HighScoreMode extends Mode
{

public HighScoreMode(Game theGame)
{
	super(theGame);
	// Publishes this object through the static Instance field; constructing another one replaces
	// it.
	Instance = this;
}

///////////////////////////////////////////
//private class
///////////////////////////////////////////
static class SaveData
{
	/**
	 * The last name passed to newScore(); null until one is saved or loaded.
	 */
	String 				defaultName;
	/**
	 * One record per difficulty index, in the same order used by the showPage() pages and by the
	 * save format.
	 */
	DifficultyRecord[]	difficulty;

	SaveData()
	{
		difficulty = new DifficultyRecord[GameMode.DIFFICULTY_TOTAL];

		for( int index = 0 ; index<difficulty.length ; index++ )
			difficulty[index] = new DifficultyRecord();
	}
}

///////////////////////////////////////////
//public class
///////////////////////////////////////////
public static class DifficultyRecord
{

	/**
	 * newScore() keeps these ordered from highest to lowest score; an empty slot has a null name
	 * and score -1.
	 */
	ScoreRecord[]	scores;

	DifficultyRecord()
	{
		scores = new ScoreRecord[NUM_HIGHSCORE_ENTRIES];

		for( int index = 0 ; index<scores.length ; index++ )
			scores[index] = new ScoreRecord();

	} // DifficultyRecord

} // DifficultyRecord

public static class ScoreRecord
{
	String 	name;
	int	score;

	ScoreRecord()
	{
		// -1 marks an unused slot: any positive score beats it, so isHighScore() accepts while a
		// slot is free, and showPage() hides the slot because its name is null.
		score = -1;
	}

} // ScoreRecord

///////////////////////////////////////////
//private functions
///////////////////////////////////////////
private void saveData()
{
	try
	{
	    MemFileWriter memFile = new MemFileWriter();

	    // Writes the layout loadData() expects: the version int, the default name, then for each
	    // difficulty in index order each of the five slots as a name string followed by a score
	    // int.
	    memFile.writeInt( SAVEDATA_VERSION );

	    memFile.writeString(m_SaveData.defaultName);

	    for( int idxDifficulty=0 ; idxDifficulty<m_SaveData.difficulty.length ; idxDifficulty++ )
	    {
		DifficultyRecord 	difficulty = m_SaveData.difficulty[idxDifficulty];
		for( int idxScore=0 ; idxScore<difficulty.scores.length ; idxScore++ )
		{
		    ScoreRecord score = difficulty.scores[idxScore];

		    memFile.writeString(score.name);
		    memFile.writeInt(score.score);
		}
	    }

	    // Hands the buffer to the game for storage; an IOException from any write is swallowed, so
	    // a failed save leaves the in-memory table as it is and reports nothing.
	    m_TheGame.saveHighscores(memFile);
	}
	catch( IOException e )
	{
	}
} // saveData

private void loadData()
{
	// Starts from empty defaults so that a missing or other-version save still yields a usable
	// table.
	m_SaveData = new SaveData();

	try
	{
	    MemFileReader memFile = m_TheGame.loadHighscores();
	    // If there is no stored data, or the version differs from SAVEDATA_VERSION, the method
	    // returns with the empty defaults.
	    if( memFile == null || memFile.readInt()!=SAVEDATA_VERSION )
		return;

	    // Fields are read in exactly the order saveData() writes them; any exception stops
	    // reading, keeping the entries filled so far while the rest stay empty.
	    m_SaveData.defaultName = memFile.readString();
	    for( int idxDifficulty=0 ; idxDifficulty<m_SaveData.difficulty.length ; idxDifficulty++ )
	    {
		DifficultyRecord 	difficulty = m_SaveData.difficulty[idxDifficulty];
		for( int idxScore=0 ; idxScore<difficulty.scores.length ; idxScore++ )
		{
		    ScoreRecord score = difficulty.scores[idxScore];

		    score.name = memFile.readString();
		    score.score = memFile.readInt();
		}
	    }
	}
	catch( Exception e )
	{
	}

} // loadData

private void submitScores()
{
	// Passes the live difficulty array, not a copy, as the start argument of the pushed mode.
	m_TheGame.pushMode(new SubmitHighScoreMode(m_TheGame),m_SaveData.difficulty);

} // submitScores

private void viewScores()
{
	// Builds the leaderboard address from the base URL plus os, device and pin query parameters
	// taken from the platform, then opens it as a web page.
	StringBuffer	sb = new StringBuffer(512);
	sb.append(DISPLAY_URL);
	sb.append("?os=");
	sb.append(com.zalmetra.tanks.Platform.Instance.getOSName());
	sb.append("&device=");
	sb.append(com.zalmetra.tanks.Platform.Instance.getDeviceName());
	sb.append("&pin=");
	sb.append(com.zalmetra.tanks.Platform.Instance.getPIN() );

	String URL = sb.toString();
	com.zalmetra.tanks.Platform.Instance.openWebpage(URL);

} // viewScores

private void showPage( int page )
{
	// Page 0 hides Prev and page 3 hides Next; the pages in between show both.
	if( page==0 )
	{
		m_wPrevButton.show(false);
		m_wNextButton.show(true);
	}
	else if( page==3 )
	{
		m_wPrevButton.show(true);
		m_wNextButton.show(false);
	}
	else
	{
		m_wPrevButton.show(true);
		m_wNextButton.show(true);
	}

	// Every difficulty banner is hidden first, so that only the chosen page's banner is shown
	// further down.
	for( int index=0 ; index<GameMode.DIFFICULTY_TOTAL ; index++ )
		m_wDifficulties[index].show(false);

	ScoreRecord[]	scores = m_SaveData.difficulty[page].scores;
	int		xPos = LEFT_MARGIN;
	int		yPos = m_ScorePosY;

	// The same five name/score windows are reused for every page, with rows laid out downward from
	// m_ScorePosY; at 320x240 with spacing 25 the rows sit at y 200, 175, 150, 125 and 100.
	for( int index=0 ; index<NUM_HIGHSCORE_ENTRIES ; index++ )
	{
		TextWindow	wName = m_wNames[index];
		NumberWindow	wScore = m_wScores[index];

		// A null name marks an unused slot; both windows are hidden but the row still takes its
		// space.
		if( scores[index].name == null )
		{
			wName.show(false);
			wScore.show(false);
		}
		else
		{
			wName.show(true);
			wScore.show(true);

			wName.setText(scores[index].name);
			wName.setOffset(xPos,yPos);

			wScore.setNumber(scores[index].score);
			// Right-aligns the score: x is the screen width minus the score window's width minus
			// RIGHT_MARGIN (50).
			wScore.setOffset(m_wScreen.getSize().x - wScore.getSize().x - RIGHT_MARGIN,yPos);
		}

		yPos -= LINE_SPACING;
	}

	// Records the current page so that changePage() can step from it.
	m_Difficulty = page;
	m_wDifficulties[page].show(true);

} // showPage

private void changePage( int dir )
{
	// Steps by dir (-1 or +1 from the buttons) and ignores any move that would leave the range
	// 0..DIFFICULTY_TOTAL-1.
	int page = m_Difficulty + dir;

	if( page>=0 && page<GameMode.DIFFICULTY_TOTAL )
		showPage(page);
}

///////////////////////////////////////////
//public functions
///////////////////////////////////////////
public boolean isHighScore( int difficulty, int score )
{
	boolean bHighScore = false;

	// A score of zero or below never qualifies.
	if( score > 0 )
	{
		DifficultyRecord record = m_SaveData.difficulty[difficulty];
		ScoreRecord[] scores = record.scores;

		for( int index=0 ; index<scores.length ; index++ )
		{
			// Returns true if any slot holds a strictly lower score; a score equal to every entry
			// does not qualify, which matches newScore(), where an equal score goes after the
			// existing ones.
			if( scores[index].score < score )
			{
				bHighScore = true;
				break;
			}
		}
	}

	return bHighScore;
}

public void newScore( String name, int difficulty, int score )
{
	// The name is remembered as the default even when the score does not make the table.
	m_SaveData.defaultName = name;

	DifficultyRecord record = m_SaveData.difficulty[difficulty];
	ScoreRecord[] scores = record.scores;

	int slot;
	// Finds the first slot with a strictly lower score; if there is none, slot ends at the array
	// length and nothing is inserted.
	for( slot=0 ; slot<scores.length ; slot++ )
	{
		if( score > scores[slot].score )
			break;
	}

	if( slot < scores.length )
	{
		// Shifts references down one place from the end, dropping the last entry; for example,
		// [500,300,-1,-1,-1] with 400 gives slot 1 and ends as [500,400,300,-1,-1].
		for( int index=scores.length-2 ; index>=slot ; index-- )
		{
			scores[index+1] = scores[index];
		}

		// A fresh record is needed because the old object at slot now also sits at slot+1.
		scores[slot] = new ScoreRecord();
		scores[slot].name = name;
		scores[slot].score = score;
	}

	// Saves on every call, including calls where nothing was inserted.
	saveData();
}

public String getDefaultName()
{
	return m_SaveData.defaultName;
}

///////////////////////////////////////////
//Mode functions
///////////////////////////////////////////
public void load()
{
	// The table must be loaded before the screen is built; this call is what first creates
	// m_SaveData.
	loadData();

	GameWindow gWindow = m_TheGame.getGameWindow();
	Vector2i	vSize = gWindow.getSize();
	Font fontScores = m_TheGame.getFont(Game.FONT_H2);
	int difficultyOffY = 0;
	int navButtonsPosY = 0;
	int submitButtonPosY = 0;
	int viewButtonPosY = 0;


	// Picks layout heights for each display mode; a mode not listed leaves every position at zero.
	switch( gWindow.getDisplayMode() )
	{
	case GameWindow.MODE_320x240:
		m_ScorePosY = 200;
		difficultyOffY = 10;
		navButtonsPosY = 5;
		submitButtonPosY = 70;
		viewButtonPosY = 40;
		break;

	case GameWindow.MODE_400x240:
	case GameWindow.MODE_432x240:
		// LINE_SPACING is static, so this value of 22 stays in effect for every later showPage()
		// call.
		LINE_SPACING = 22;
		m_ScorePosY = 185;
		submitButtonPosY = 75;
		viewButtonPosY = 45;
		difficultyOffY = 10;
		navButtonsPosY = 5;
		break;

	case GameWindow.MODE_480x320:
	case GameWindow.MODE_480x360:
		m_ScorePosY = 250;
		submitButtonPosY = 110;
		viewButtonPosY = 60;
		difficultyOffY = 50;
		navButtonsPosY = 10;
		break;

	case GameWindow.MODE_800x480:
	case GameWindow.MODE_854x480:
		m_ScorePosY = 360;
		submitButtonPosY = 180;
		viewButtonPosY = 110;
		difficultyOffY = 50;
		navButtonsPosY = 20;
		break;
	}

	m_wScreen = new SpriteWindow("HighscoreScreen",SpriteInfo.SCREEN_BACKGROUND);
	m_wScreen.setSize(vSize);

	SpriteWindow wTitle = new SpriteWindow("title",SpriteInfo.HIGH_SCORE_HIGHSCORE);
	wTitle.centerTo(m_wScreen,m_wScreen.getSize().y - wTitle.getSize().y - 10);
	m_wScreen.addChild(wTitle);

	// The banner index order must match the difficulty indices; index 3 is the page that onStart()
	// opens.
	m_wDifficulties = new SpriteWindow[GameMode.DIFFICULTY_TOTAL];
	m_wDifficulties[0] = new SpriteWindow(null,SpriteInfo.PLAY_MENU_DIFFICULTY_NORMAL);
	m_wDifficulties[1] = new SpriteWindow(null,SpriteInfo.PLAY_MENU_DIFFICULTY_HARD);
	m_wDifficulties[2] = new SpriteWindow(null,SpriteInfo.PLAY_MENU_DIFFICULTY_MENTAL);
	m_wDifficulties[3] = new SpriteWindow(null,SpriteInfo.PLAY_MENU_SURVIVAL);

	for( int index=0 ; index<GameMode.DIFFICULTY_TOTAL ; index++ )
	{
		SpriteWindow w = m_wDifficulties[index];

		w.show(false);
		// Pins each banner to the top-right corner, lowered by difficultyOffY.
		w.setOffset( m_wScreen.getSize().x - w.getSize().x, m_wScreen.getSize().y - w.getSize().y - difficultyOffY );
		m_wScreen.addChild(w);
	}

	m_wNames = new TextWindow[NUM_HIGHSCORE_ENTRIES];
	m_wScores = new NumberWindow[NUM_HIGHSCORE_ENTRIES];

	for( int index=0 ; index<NUM_HIGHSCORE_ENTRIES ; index++ )
	{
		TextWindow	wName = new TextWindow();
		wName.show(false);
		wName.setFont(fontScores);
		// (byte)-1 is 0xFF, so the text is black with full alpha.
		wName.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
		m_wScreen.addChild(wName);

		NumberWindow wNumber = new NumberWindow(null, 0, 6);
		wNumber.show(false);
		wNumber.setFont(fontScores);
		wNumber.setColor((byte)0,(byte)0,(byte)0,(byte)-1);
		m_wScreen.addChild(wNumber);

		m_wNames[index] = wName;
		m_wScores[index] = wNumber;
	}

	// Each button calls back into this mode from its anonymous subclass's onClick().
	m_wPrevButton = new Button( "Prev", SpriteInfo.HELP_SCREEN_PREV_ARROW )
	{
		public void onClick()
		{
			HighScoreMode.this.changePage(-1);
		}
	};
	m_wPrevButton.setOffset(20,navButtonsPosY);
	m_wScreen.addChild(m_wPrevButton);

	m_wNextButton = new Button( "Next", SpriteInfo.HELP_SCREEN_NEXT_ARROW )
	{
		public void onClick()
		{
			HighScoreMode.this.changePage(1);
		}
	};
	m_wNextButton.setOffset(m_wScreen.getSize().x - m_wPrevButton.getSize().x - 20,navButtonsPosY);
	m_wScreen.addChild(m_wNextButton);

	Button btSubmit = new Button( "Submit", SpriteInfo.HIGH_SCORE_SUBMITSCORE )
	{
		public void onClick()
		{
			HighScoreMode.this.submitScores();
		}
	};
	btSubmit.centerTo(m_wScreen,submitButtonPosY);
	m_wScreen.addChild(btSubmit);

	Button btLeader = new Button( "Leaderboard", SpriteInfo.HIGH_SCORE_VIEWSCORE )
	{
		public void onClick()
		{
			HighScoreMode.this.viewScores();
		}
	};
	btLeader.centerTo(m_wScreen,viewButtonPosY);
	m_wScreen.addChild(btLeader);

} // load

public void unload()
{
}

public void onStart( Object arg )
{
	// Coming from EnterHighScoreMode, the menu level is loaded and the screen shown at once;
	// otherwise the camera first moves to the camera_highscore world flag, and onUpdate() adds the
	// screen when the move ends.
	if( arg instanceof EnterHighScoreMode )
	{
		loadMenuLevel();

		UI ui = UI.Get();
		ui.addChild(m_wScreen);
		m_State = STATE_SHOWING;
		showPage(3);
	}
	else
	{
		WorldFlag startFlag = World.Instance.findWorldFlag("camera_highscore");
		Camera camera = Camera.GetActive();
		camera.setTransition( startFlag.getTransform() );
		m_State = STATE_CAMERA_TRANSITION;
		showPage(3);
	}

	// Turns on the platform's ad display while this mode runs.
	com.zalmetra.tanks.Platform.Instance.showAdMob(true);
}

public void onFinish()
{
	UI ui = UI.Get();
	ui.removeChild(m_wScreen);
}

public boolean onUpdate( int tick )
{
	// The camera is updated every tick in both states so that a transition can progress.
	Camera camera = Camera.GetActive();
	camera.onUpdate( tick );

	switch( m_State )
	{
		case STATE_CAMERA_TRANSITION:
			// While the camera is still moving, only the world is rendered; the first tick after
			// it stops adds the screen and switches to STATE_SHOWING.
			if( camera.isTransitioning() )
			{
				renderMenuWorld( tick );
			}
			else
			{
				UI ui = UI.Get();
				ui.addChild(m_wScreen);
				m_State = STATE_SHOWING;
				renderMenu(tick);
			}
			break;

		case STATE_SHOWING:
			renderMenu(tick);
			break;
	}

	// Always returns true; the mode is left through Escape, which pops it.
	return true;
}

public void onKeyEvent( KeyEvent event )
{
	switch( event.keycode )
	{
	default:
		break;

	case KeyEvent.KEY_ESCAPE:
		m_TheGame.popMode();
		break;
	}
}

///////////////////////////////////////////
//member variables
///////////////////////////////////////////
private static final int STATE_CAMERA_TRANSITION 	= 0;
private static final int STATE_SHOWING		 	= 1;

/**
 * Stored as the first int of the save; loadData() rejects data with any other value.
 */
private static final int SAVEDATA_VERSION	 	= 1;
/**
 * The number of slots per difficulty fixes the save layout, so changing it without changing
 * SAVEDATA_VERSION would make loadData() misread an older save.
 */
private static final int NUM_HIGHSCORE_ENTRIES 		= 5;
private static final int RIGHT_MARGIN			= 50;
private static final int LEFT_MARGIN			= 50;
/**
 * Not final, because load() lowers it to 22 for the 400x240 and 432x240 modes.
 */
private static 	   int LINE_SPACING 			= 25;
private static 	   String DISPLAY_URL			= "http://www.tankgame.example/TankRecon/highscores.php";

public static HighScoreMode Instance;

private SaveData 	m_SaveData;
private SpriteWindow 	m_wScreen;
private Button 		m_wPrevButton;
private Button 		m_wNextButton;
private SpriteWindow[] 	m_wDifficulties;
private TextWindow[] 	m_wNames;
private NumberWindow[]	m_wScores;
/**
 * Index of the page currently shown.
 */
private int		m_Difficulty;
private int		m_ScorePosY;
/**
 * Holds either STATE_CAMERA_TRANSITION or STATE_SHOWING.
 */
private int		m_State;

}
