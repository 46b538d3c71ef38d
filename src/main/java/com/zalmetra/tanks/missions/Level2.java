/*
 * Runs a convoy mission: supply trucks spawn at the "path" flags and follow that route, while
 * tanks and planes from two spawn lists are dropped near the player on fixed tick cycles. onStart
 * resets the counters and lists, onUpdate does all spawning, and onEntityExplode counts destroyed
 * trucks for isOver. Any entity reaching the flag named by LAST_FLAG_NAME clears the player's
 * alive flag. Tunnel cells in the world grid are painted at start and again after each load.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.EnemyTruck;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;
import com.zalmetra.tanks.world.WorldGrid;

import java.io.IOException;

public class Level2
	extends Level
{
	private static final int NUM_TRUCKS = 9;
	private static final int TRUCK_SPAWN_DELAY = Game.Seconds2Ticks(6.0f);
	private static final int TRUCK_CONVOY_DELAY = Game.Seconds2Ticks(40.0f);
	private static String LAST_FLAG_NAME = "path7";

	private SpawnList m_TanksSpawnList;
	private SpawnList m_PlanesSpawnList;
	private EnemyTruck m_UnitTruck;
	private int m_NumTrucksDestroyed;
	private int m_NumTrucksSpawned;
	private int m_NextSpawnTick;

	public Level2(Game theGame)
	{
		super(theGame);
	}

	/**
	 * Marks the grid cell under each nav_tunnel flag with MASK_COLLIDE_TUNNEL, taking elements 12
	 * and 13 of the flag transform as its position; flags with no type are skipped.
	 */
	private void toggleTunnels()
	{
		final World world = World.Instance;
		final WorldGrid grid = world.getWorldGrid();

		for (int f = 0, nf = world.getNumWorldFlags(); f < nf; ++f)
		{
			final WorldFlag flag = world.getWorldFlag(f);
			final String type = flag.getType();
			if ((type != null) && type.equals("nav_tunnel"))
			{
				final float[] matrix = flag.getTransform().getArray();				
				grid.paintCells(matrix[12], matrix[13], matrix[12], matrix[13], WorldGrid.MASK_COLLIDE_TUNNEL, (byte)-1);
			}
		}
	}

	// Simulation
	@Override
	public void onSaveGame(MemFileWriter memFile) throws IOException
	{
		super.onSaveGame(memFile);

		// onLoadGame reads these back in this exact order after the base class data, so both
		// methods must change together.
		memFile.writeInt(m_NumTrucksDestroyed);
		memFile.writeInt(m_NumTrucksSpawned);
		memFile.writeInt(m_NextSpawnTick);
		m_TanksSpawnList.onSave(memFile);
		m_PlanesSpawnList.onSave(memFile);
	}
	@Override
	public void onLoadGame(MemFileReader memFile) throws IOException
	{
		super.onLoadGame(memFile);

		m_NumTrucksDestroyed = memFile.readInt();
		m_NumTrucksSpawned = memFile.readInt();
		m_NextSpawnTick = memFile.readInt();
		m_TanksSpawnList.onLoad(memFile);
		m_PlanesSpawnList.onLoad(memFile);

		// Only counters and spawn lists are saved here, so the tunnel cells are painted again
		// after loading.
		toggleTunnels();
	}
	@Override
	public Entity getObjectiveEntity(int objectiveIndex)
	{
		return m_UnitTruck;
	}
	@Override
	public boolean isOver()
	{
		// Since && short-circuits, m_LevelOverDelay only counts calls made after all NUM_TRUCKS
		// trucks are destroyed, and the level ends once its old value exceeds LEVEL_OVER_DELAY.
		return (m_NumTrucksDestroyed >= NUM_TRUCKS) && (m_LevelOverDelay++ > LEVEL_OVER_DELAY);
	}
	@Override
	public void onStart()
	{
		super.onStart();

		m_NumTrucksDestroyed = 0;
		m_NumTrucksSpawned = 0;
		m_NextSpawnTick = 0;
		m_TanksSpawnList.reset();
		m_PlanesSpawnList.reset();

		placePlayer();

		toggleTunnels();
	}
	@Override
	public void onUpdate(int tick)
	{
		super.onUpdate(tick);

		final World world = World.Instance;

		final Player player = GameMode.Instance.getPlayer();
		final float[] playerMatrix = player.getLocal().getArray();

		// Tanks come on ticks that are multiples of 600 and planes 300 ticks later in each cycle,
		// so the two never share a tick; a null spawn simply skips that cycle.
		if ((tick % 600) == 0)
		{
			Entity tank = m_TanksSpawnList.spawn();
			if (tank != null)
			{
				tank.setTarget(player);
				world.placeOnGroundNear(tank, playerMatrix[12], playerMatrix[13], 200.0f, 0.0f);
			}
		}

		if (((tick + 300) % 600) == 0)
		{
			Entity plane = m_PlanesSpawnList.spawn();
			if (plane != null)
			{
				plane.setTarget(player);
				world.placeOnGroundNear(plane, playerMatrix[12], playerMatrix[13], 200.0f, 30.0f);
			}
		}

		// Spawn trucks
		if ((tick > m_NextSpawnTick) && (m_NumTrucksSpawned < NUM_TRUCKS))
		{
			EnemyTruck truck = (EnemyTruck)world.getEnemyTrucks().spawn(EnemyTruck.TYPE_SUPPLY);
			if (truck != null)
			{
				placeOnGround("path", truck, 0.0f);
				truck.followPath("path");

				// Trucks one and two each set a six-second wait and truck three a forty-second
				// one, so nine trucks come as three groups of three; a null truck leaves the timer
				// unchanged, so spawning is retried on the next tick.
				if ((++m_NumTrucksSpawned % 3) == 0)
					m_NextSpawnTick = TRUCK_CONVOY_DELAY + tick;
				else
					m_NextSpawnTick = TRUCK_SPAWN_DELAY + tick;
			}
		}
	}
	@Override
	public void onArrivedWorldFlag(Entity entity, WorldFlag flag)
	{
		if (flag.getName().equals(LAST_FLAG_NAME))
			GameMode.Instance.getPlayer().clearFlags(Entity.FLAG_ALIVE);
	}
	@Override
	public void onEntityExplode(Entity entity)
	{
		super.onEntityExplode(entity);

		switch (entity.getRTTI())
		{
			case Entity.RTTI_ENEMY_TRUCK:
				m_NumTrucksDestroyed += 1;
				break;
		}
	}
}
