package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

/////////////////////////////////////////////
// Entity for spawner.
/////////////////////////////////////////////

public class Spawner extends Entity {

/**
 * Fixed capacity of the spawn list. The amounts read by load must total no more than this.
 */
final static int MAX_SPAWN_LIST_SIZE = 40;

// Member vars.
private int m_SpawnListSize;
private int[] m_SpawnList;
private int m_MaxSpawned;
/**
 * Held in ticks. load converts from seconds, and saves keep the tick value.
 */
private int m_TicksPerSpawn;
private boolean m_bActive;
private String m_Name;
private int m_NumSpawned;
private int m_NextSpawnTick;
private float[] m_vMin;
private float[] m_vMax;

public Spawner() {
	m_RTTI = RTTI_SPAWNER;
	// Allocate spawn list array + other arrays.
	m_SpawnList = new int[MAX_SPAWN_LIST_SIZE];
	m_vMin = new float[3];
	m_vMax = new float[3];
}

// Spawning.
public void onSpawn() {
	// Call base class.
	super.onSpawn();
	// Initialize.
	m_MaxSpawned = 0;
	m_TicksPerSpawn = 0;
	m_bActive = false;
	m_NumSpawned = 0;
	m_NextSpawnTick = 0;
	m_SpawnListSize = 0;
}

// Load this entity from a file stream.
public void load(MemFileReader memFile) throws IOException {
	// Get the entity's name.
	m_Name = memFile.readString();
	// Get the maximum number of entities to spawn.
	m_MaxSpawned = memFile.readInt();
	// Get the number of seconds between spawns.
	m_TicksPerSpawn = Game.Seconds2Ticks(memFile.readInt());
	// Read the spawn list.
	for(int i = 0; i < 4; i++) {
		// Both values are read before the null check, so the stream stays aligned for the next
		// slot.
		String type = memFile.readString();
		int amount = memFile.readInt();
		if(type == null) continue;
		// See what type of entity this is (tank or plane).
		int nRTTI = 0;
		// Tank names are tried first, so a name known to both lists spawns a tank.
		int nID = EnemyTank.TypeFromName(type);
		if(nID != -1)
			nRTTI = RTTI_ENEMY_TANK;
		else {
			nID = EnemyPlane.TypeFromName(type);
			if(nID != -1)
				nRTTI = RTTI_ENEMY_PLANE;
		}
		// See if we found something.
		if(nID == -1) continue;
		// Pack the types together.
		int nPacked = (nID << 16) | nRTTI;
		// Now put this a number of times in the spawn list.
		while(amount-- > 0)
			m_SpawnList[m_SpawnListSize++] = nPacked;
	}
	// Read the entity's transformation matrix.
	memFile.readMatrix4x3f(m_mLocal.getArray());
	// Read the spawn box.
	memFile.readVector3f(m_vMin);
	// Only X and Y of this box are tested against the player in onUpdate.
	memFile.readVector3f(m_vMax);
	// Shuffle the spawn list.
	MathUtils.Shuffle(m_SpawnList, m_SpawnListSize, 5);
}

// Save game method.
public void onSaveGame(MemFileWriter memFile) throws IOException {
	// Call base class.
	super.onSaveGame(memFile);
	// Write the data members.
	memFile.writeString(m_Name);
	memFile.writeInt(m_MaxSpawned);
	memFile.writeInt(m_TicksPerSpawn);
	memFile.writeVector3f(m_vMin);
	memFile.writeVector3f(m_vMax);
	memFile.writeBoolean(m_bActive);
	memFile.writeInt(m_NumSpawned);
	memFile.writeInt(m_NextSpawnTick);
	// Only the filled part of the list is written; onLoadGame reads back this count.
	memFile.writeInt(m_SpawnListSize);
	// Write the spawn list.
	for(int i = 0; i < m_SpawnListSize; i++) {
		memFile.writeInt(m_SpawnList[i]);
	}
}

// Loading method.
public void onLoadGame(MemFileReader memFile) throws IOException {
	// Call base class.
	super.onLoadGame(memFile);
	// Read the data members.
	m_Name = memFile.readString();
	m_MaxSpawned = memFile.readInt();
	// Already in ticks, so it is not converted again.
	m_TicksPerSpawn = memFile.readInt();
	memFile.readVector3f(m_vMin);
	memFile.readVector3f(m_vMax);
	m_bActive = memFile.readBoolean();
	m_NumSpawned = memFile.readInt();
	m_NextSpawnTick = memFile.readInt();
	// This count must not exceed MAX_SPAWN_LIST_SIZE, the array's capacity.
	m_SpawnListSize = memFile.readInt();
	// Read the spawn list.
	for(int i = 0; i < m_SpawnListSize; i++)
		m_SpawnList[i] = memFile.readInt();
}

// Entity updating function each tick.
public boolean onUpdate(int nTick) {
	// Call base class update.
	if(!super.onUpdate(nTick))
		return false;
	// Recompute our active state every 30 ticks.
	if((m_ID + nTick) % 30 == 0) {
		// Get an alias to the player transformation matrix.
		float[] mPlayer = GameMode.Instance.getPlayer().getLocal().getArray();
		// See if the player is within our spawn region.
		if(mPlayer[12] >= m_vMin[0] && mPlayer[12] <= m_vMax[0] &&
		   mPlayer[13] >= m_vMin[1] && mPlayer[13] <= m_vMax[1])
			m_bActive = true;
		else
			m_bActive = false;
	}
	// See if we're active, have entries left and it's time to spawn another entity.
	if(m_bActive && nTick >= m_NextSpawnTick && m_NumSpawned < m_SpawnListSize) {
		// Set the next spawn time.
		m_NextSpawnTick = nTick + m_TicksPerSpawn;
		// Local variables.
		World theWorld = World.Instance;
		// Entries pack as (ID << 16) | RTTI: tank ID 3 is 0x30002, giving RTTI 2 and ID 3.
		int nRTTI = m_SpawnList[m_NumSpawned] & 0xFFFF;
		int nID = m_SpawnList[m_NumSpawned] >> 16;
		EntityList entityList = null;
		Entity entity;
		// Select the appropriate entity type to spawn.
		switch(nRTTI) {
		// These RTTI values are the ones packed by load.
		case RTTI_ENEMY_TANK:
			entityList = theWorld.getEnemyTanks();
			break;
		case RTTI_ENEMY_PLANE:
			entityList = theWorld.getEnemyPlanes();
			break;
		}
		// Do the actual entity spawning.
		entity = entityList.spawn(nID);
		// A failed spawn doesn't advance the list, so the same entry is retried after
		// m_TicksPerSpawn.
		if(entity != null) {
			// Accumulate the number of spawned entities.
			m_NumSpawned++;
			// Set the entity's target to the player.
			entity.setTarget(GameMode.Instance.getPlayer());
			// Place the entity on the ground based on its type.
			switch(nRTTI) {
			case RTTI_ENEMY_TANK:
				theWorld.placeOnGround(entity, m_mLocal, 0.0f);
				break;
			case RTTI_ENEMY_PLANE:
				theWorld.placeOnGroundNear(entity, m_mLocal.get(12), m_mLocal.get(13), 150.0f, m_mLocal.get(14));
				break;
			}
		}
		// See if we reached max entity spawning.
		if(m_NumSpawned >= m_SpawnListSize)
			return false;
	}
	// Entity update successful.
	return true;
}

}
