/*
 * Holds a shuffled queue of entity type indices to spawn from one EntityList: setType gives each
 * type a count, make expands the counts into the queue and shuffles it, and spawn takes the next
 * type in order. make must run before reset, spawn, onSave or onLoad, since m_SpawnList is created
 * there.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.EntityList;

import java.io.IOException;

class SpawnList
{
	private EntityList m_EntityList;
	private int m_SpawnList[];
	private int m_MaxSpawns[];
	private int m_NumSpawned;

	SpawnList(EntityList entityList,int numTypes)
	{
		m_EntityList = entityList;
		m_MaxSpawns = new int[numTypes];
		m_NumSpawned = 0;
	}

	void setType(int index,int maxSpawns)
	{
		m_MaxSpawns[index] = maxSpawns;
	}
	void make()
	{
		int numSpawns = 0;
		for (int m=0; m<m_MaxSpawns.length; ++m)
			numSpawns += m_MaxSpawns[m];

		m_SpawnList = new int[numSpawns];

		// Each type index is repeated by its count, so counts {2, 0, 1} give [0, 0, 2] before
		// shuffling.
		for (int m=0,o=0; m<m_MaxSpawns.length; ++m)
		{
			for (int s=m_MaxSpawns[m]; s>0; --s)
				m_SpawnList[o++] = m;
		}

		reset();
	}

	void reset()
	{
		m_NumSpawned = 0;
		MathUtils.Shuffle(m_SpawnList,m_SpawnList.length,5);
	}

	void onSave(MemFileWriter memFile) throws IOException
	{
		for (int n=0; n<m_SpawnList.length; ++n)
			memFile.writeInt(m_SpawnList[n]);

		memFile.writeInt(m_NumSpawned);
	}
	/**
	 * Reads exactly as many entries as m_SpawnList already holds, so the list must be made with
	 * the same counts used when saving.
	 */
	void onLoad(MemFileReader memFile) throws IOException
	{
		for (int n=0; n<m_SpawnList.length; ++n)
			m_SpawnList[n] = memFile.readInt();

		m_NumSpawned = memFile.readInt();
	}
	boolean isFinished()
	{
		return (m_NumSpawned >= m_SpawnList.length) && (m_EntityList.size() == 0);
	}
	int getNumToSpawn()
	{
		return m_SpawnList.length - m_NumSpawned;
	}
	Entity spawn()
	{
		// m_NumSpawned only advances when the entity list returns an entity, so a failed spawn
		// retries the same type on the next call.
		if (m_NumSpawned < m_SpawnList.length)
		{
			final Entity entity = m_EntityList.spawn(m_SpawnList[m_NumSpawned]);
			if (entity != null)
			{
				m_NumSpawned += 1;
				return entity;
			}
		}
		return null;
	}
}
