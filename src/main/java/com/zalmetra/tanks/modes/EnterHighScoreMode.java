/*
 * Reads the player's score and the difficulty from GameMode and, if the score qualifies for the
 * high score table, opens the entry screen; onEnterScore records a non-empty name and onCancel
 * aborts. Unless cancelled, onFinish then pushes HighScoreMode.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;

public final class EnterHighScoreMode
	extends Mode
{
	public static EnterHighScoreMode Instance;
	private int m_Difficulty;
	private int m_Score;
	private boolean m_bExit;
	private boolean m_bCancelled;

	public EnterHighScoreMode(Game theGame)
	{
		super(theGame);

		Instance = this;
	}

	// Mode Transitioning
	@Override
	public void load()
	{
	}
	@Override
	public void unload()
	{
	}
	@Override
	public void onStart(Object arg)
	{
		final GameMode gameMode = GameMode.Instance;
		m_Difficulty = gameMode.getDifficulty();
		m_Score = gameMode.getPlayer().getScore();
		m_bCancelled = false;

		// If we got a high score?  Prompt to enter the name
		final HighScoreMode highScore = HighScoreMode.Instance;
		if (highScore.isHighScore(m_Difficulty,m_Score))
		{
			m_TheGame.pushScreen(Game.SCREEN_ENTER_HIGHSCORE);
			m_bExit = false;
		}
		else
			m_bExit = true;
	}
	@Override
	public void onFinish()
	{
		if (!m_bCancelled)
			m_TheGame.pushMode(HighScoreMode.Instance,this);
	}
	@Override
	public boolean onUpdate(int tick)
	{
		return !m_bExit;
	}

	// UI Callbacks
	public boolean onEnterScore(String name)
	{
		// Null or empty names are rejected with false, and the mode keeps running.
		if ((name != null) && (name.length() > 0))
		{
			final HighScoreMode highScore = HighScoreMode.Instance;
			highScore.newScore(name,m_Difficulty,m_Score);
			m_bExit = true;
			m_bCancelled = false;
			return true;
		}
		return false;
	}
	public void onCancel()
	{
		m_bExit = true;
		m_bCancelled = true;
	}

}
