/*
 * Runs a mission won by destroying the building of type TYPE_RESEARCH, tracked in
 * m_bFactoryDestroyed. The flag is saved and loaded after the base class data, isOver waits
 * LEVEL_OVER_DELAY further calls once it is set, and finishing pays a bonus that depends on
 * difficulty.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Building;
import com.zalmetra.tanks.world.Entity;

import java.io.IOException;

public class Level4
	extends Level
{
	private Building m_UnitBuilding;
	private boolean m_bFactoryDestroyed;

	public Level4(Game theGame)
	{
		super(theGame);
	}

	// Simulation
	@Override
	public void onSaveGame(MemFileWriter memFile) throws IOException
	{
		super.onSaveGame(memFile);
		
		memFile.writeBoolean(m_bFactoryDestroyed);
	}
	@Override
	public void onLoadGame(MemFileReader memFile) throws IOException
	{
		super.onLoadGame(memFile);
		
		m_bFactoryDestroyed = memFile.readBoolean();
	}
	@Override
	public Entity getObjectiveEntity(int objectiveIndex)
	{
		return m_UnitBuilding;
	}
	@Override
	public int getCompletionBonus(int difficulty)
	{
		// Bonuses are 10000, 25000 and 50000 for normal, hard and metal; any other difficulty
		// value gets 0.
		switch (difficulty)
		{
			case GameMode.DIFFICULTY_NORMAL:
				return 10000;
			case GameMode.DIFFICULTY_HARD:
				return 25000;
			case GameMode.DIFFICULTY_METAL:
				return 50000;
		}
		return 0;
	}
	@Override
	public boolean isOver()
	{
		// The counter only advances once the flag is true, and the level ends when its old value
		// exceeds LEVEL_OVER_DELAY.
		return m_bFactoryDestroyed && (m_LevelOverDelay++ > LEVEL_OVER_DELAY);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		
		placePlayer();
		m_bFactoryDestroyed = false;
	}
	@Override
	public void onUpdate(int tick)
	{
		super.onUpdate(tick);
	}
	@Override
	public void onEntityExplode(Entity entity)
	{
		super.onEntityExplode(entity);
		
		switch (entity.getRTTI())
		{
			case Entity.RTTI_BUILDING:
			{
				// Only an RTTI 6 entity of type 7 sets the flag; every other explosion is ignored.
				switch (entity.getType())
				{
					case Building.TYPE_RESEARCH:
						m_bFactoryDestroyed = true;
						break;
				}
				break;
			}
		}
	}
}
