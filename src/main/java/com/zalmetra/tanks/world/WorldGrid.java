package com.zalmetra.tanks.world;

import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * Uniform 32x32 grid over a 2048-unit square world. Cell index is y*DIM + x, so a y step of one
 * cell is an index step of DIM.
 */
public class WorldGrid {
	public static final int		DIM_SHIFT		= 5;
	public static final int		DIM				= 1 << DIM_SHIFT; // 32
	public static final int		CELL_SIZE_SHIFT	= 6;
	public static final int		CELL_SIZE		= 1 << CELL_SIZE_SHIFT; // 64
	public static final int		SIZE			= DIM * CELL_SIZE; // 2048
	public static final int		NUM_CELLS		= DIM * DIM; // 1024

	public static final int		MAX_ENTITIES_PER_CELL_SHIFT	= 5;
	public static final int		MAX_ENTITIES_PER_CELL		= 1 << MAX_ENTITIES_PER_CELL_SHIFT; // 32

	/**
	 * Bits of a navigation cell byte. Queries that take a gridMask treat a cell as blocking when
	 * any of its bits match.
	 */
	public static final byte	MASK_COLLIDE_TERRAIN	= 1;
	public static final byte	MASK_COLLIDE_FORCEFIELD	= 1 << 1;
	public static final byte	MASK_COLLIDE_TUNNEL		= 1 << 2;
	
	private byte[]	m_NavCells; // The navigation grid.
	private short[]	m_EntityIDs; // The dynamic entity grid (IDs of entities occupying each cell).

	static private float[]	CellMin;
	static private float[]	CellMax;
	static private int[]	CellsList;
	static private int		TestID;
	
	/**
	 * The static scratch arrays are shared by every instance and every query. Create must run
	 * before any collision, query or RandomPointInCell call.
	 */
	static void Create(){
		Debug.Println("WorldGrid.Create:");

		CellMin = new float[2];
		CellMax = new float[2];
		CellsList = new int[256];
		TestID = 0;
	}
	static void Destroy(){
		Debug.Println("WorldGrid.Destroy:");

		CellMin = null;
		CellMax = null;
		CellsList = null;
		TestID = 0;
	}
	public void load(){
		m_NavCells = new byte[NUM_CELLS];
		// Each cell owns a block of 32 shorts. Slot 0 holds the count and slots 1..31 hold entity
		// IDs, so a cell holds at most 31 entities.
		m_EntityIDs = new short[NUM_CELLS*MAX_ENTITIES_PER_CELL];
	}
	public void unload(){
		m_NavCells = null;
		m_EntityIDs = null;
	}

	/**
	 * load must run first. The header int must equal NUM_CELLS, and then one byte per cell
	 * follows.
	 */
	public void loadLevel(MemFileReader memFile) throws IOException{
		Assert.AssertTrue(memFile.readInt() == NUM_CELLS, "WorldGrid.load: invalid number cells!");
		memFile.read(m_NavCells);
	}
	
	/**
	 * Zeroing the whole block also zeroes every count slot, which empties every cell.
	 */
	public void reset()
	{
		Arrays.fill(m_EntityIDs, (short)0);
	}
	/**
	 * Reuses each entity's cached cell list without recomputing it from position. Entities with
	 * zero cached cells are skipped.
	 */
	public void reloadOccupants()
	{
		reset();

		// Rebuild the entity grid, inserting each entity along its cached grid cells.
		Entity[] e	= Entity.Entities;
		int num		= Entity.NextID;
		
		for (int i = 0; i < num; ++i)
		{
			Entity entity = e[i];
			int numCells = entity.m_NumGridCells;
			if (numCells > 0)
			{
				int idxEntity = entity.getID();
				int[] cells = entity.m_GridCells;
				for (int c = 0; c < numCells; ++c)
					insertCell(idxEntity, cells[c]);
			}
		}
	}
	
	public void insertCell(int idxEntity, int idxCell)
	{
		// Example: cell 3 starts at slot 96. Its count is at 96, and the first ID goes into 97.
		int start = idxCell << MAX_ENTITIES_PER_CELL_SHIFT;
		int numEntities = m_EntityIDs[start]+1;
		m_EntityIDs[start] = (short)numEntities;
		m_EntityIDs[start+numEntities] = (short) idxEntity;
	}

	/**
	 * Swap-with-last removal, so the order within a cell is not kept. An ID not found in the cell
	 * leaves the cell unchanged.
	 */
	public void removeCell(int idxEntity, int idxCell)
	{
		int start = idxCell << MAX_ENTITIES_PER_CELL_SHIFT;
		int numEntities = m_EntityIDs[start];
		int end = start + numEntities;
		for (int i = start+1; i <= end; ++i)
		{
			if (m_EntityIDs[i] == idxEntity)
			{
				// Fill the removed slot with the last reference of the cell.
				m_EntityIDs[i] = m_EntityIDs[end];
				// Decrement number  for this cell.
				m_EntityIDs[start] = (short)(numEntities-1);
				break;
			}
		}
	}

	// Compute the grid cells occupied by this entity from its radius, insert entity into these and cache results.
	public void insert(Entity entity)
	{
		int idx = entity.getID();
		int[] cells = entity.m_GridCells;
		float[] mLocal = entity.getLocal().getArray();
		// Elements 12 and 13 of the local matrix are used as the x and y position. m_GridCells
		// must be large enough for PaintSphere's cell count.
		int num = PaintSphere(mLocal[12], mLocal[13], entity.getGeom().fRadius2d, cells);
		for (int i = 0; i < num; ++i)
			insertCell(idx, cells[i]);
		entity.m_NumGridCells = num;
	}
	// Searches through the cache of cells kept by each entity to quickly remove it from the grid.
	public void remove(Entity entity)
	{
		int numCells = entity.m_NumGridCells;
		if (numCells > 0)
		{
			int idxEntity = entity.getID();
			int[] cells = entity.m_GridCells;
			for (int i = 0; i < numCells; ++i)
				removeCell(idxEntity, cells[i]);
			entity.m_NumGridCells = 0;
		}
	}
	/**
	 * Lists the cells of the circle's bounding square whose nav bits share none of gridMask's
	 * bits, meaning the open cells.
	 */
	public int gatherCells(float fPosX, float fPosY, float fRadius, int list[], int gridMask)
	{
		int idxNW = (((int)(fPosX - fRadius)) >> CELL_SIZE_SHIFT);
		int idxNE = (((int)(fPosX + fRadius)) >> CELL_SIZE_SHIFT);
		
		int idxS = (((int)(fPosY - fRadius)) >> CELL_SIZE_SHIFT);
		int idxN = (((int)(fPosY + fRadius)) >> CELL_SIZE_SHIFT);
		
		int num = 0;
		
		for (int y = idxS ; y <= idxN; ++y)
		{
			int row = y << DIM_SHIFT;
			
			for (int x = idxNW; x <= idxNE; ++x)
			{
				if ((m_NavCells[row + x] & gridMask) == 0){
					list[num++] = row + x;
				}
			}
		}

		return num;
	}
	public void collideWorld(WorldCollideRec rec)
	{
		float[] mLocal	= rec.mLocal;
		float fX = mLocal[12];
		float fY = mLocal[13];
		
		int idxCellX = (int) fX >> CELL_SIZE_SHIFT;
		int idxCellY = (int) fY >> CELL_SIZE_SHIFT;
		// The position must lie at least one cell in from the grid edge. Otherwise the neighbour
		// reads leave the array or wrap into the adjacent row.
		int idxCell = (idxCellY << DIM_SHIFT) + idxCellX;

		byte gridMask	= rec.gridMask;
		boolean bCollideNorth	= (m_NavCells[idxCell + DIM]	& gridMask) != 0;
		boolean bCollideEast	= (m_NavCells[idxCell + 1]		& gridMask) != 0;
		boolean bCollideSouth	= (m_NavCells[idxCell - DIM]	& gridMask) != 0;
		boolean bCollideWest	= (m_NavCells[idxCell - 1]		& gridMask) != 0;

		if ((m_NavCells[idxCell] & gridMask) != 0)		// Center
		{
			// We're caught inside a blocking cell! Back-casting to discover the correct collision vector would be better, but this does the job well enough.
			GetCellMinMax(idxCellX, idxCellY, CellMin, CellMax);
			
			// A blocked neighbour gets MAX_VALUE, so the push never goes into it. Example: cell
			// (2,3) spans 128..192 by 192..256. A point at (130,250) is 2 from west and 6 from
			// north, so if west is open it is pushed west. Ties fall through to the west branch.
			float fCollideN = bCollideNorth	? Float.MAX_VALUE : CellMax[1] - fY;
			float fCollideE = bCollideEast	? Float.MAX_VALUE : CellMax[0] - fX;
			float fCollideS = bCollideSouth ? Float.MAX_VALUE : fY - CellMin[1];
			float fCollideW = bCollideWest	? Float.MAX_VALUE : fX - CellMin[0];

			if (fCollideN < fCollideS && fCollideN < fCollideE && fCollideN < fCollideW)
				mLocal[13] = CellMax[1] + rec.fRadius2d;
			else if (fCollideS < fCollideN && fCollideS < fCollideE && fCollideS < fCollideW)
				mLocal[13] = CellMin[1] - rec.fRadius2d;
			else if (fCollideE < fCollideN && fCollideE < fCollideS && fCollideE < fCollideW)
				mLocal[12] = CellMax[0] + rec.fRadius2d;
			else
				mLocal[12] = CellMin[0] - rec.fRadius2d;
			rec.bCollide = true;
		}
		else
		{
			if (bCollideWest)		// West
			{
				// Example: idxCellX=2 with radius 10 gives a clamp of 138, which keeps the circle
				// 10 units off the blocking west cell's edge.
				float fClamp = (idxCellX << CELL_SIZE_SHIFT) + rec.fRadius2d;
				if (fX < fClamp)
				{
					mLocal[12] = fClamp;
					rec.bCollide = true;
				}
			}
			if (bCollideEast)		// East
			{
				float fClamp = ((idxCellX + 1) << CELL_SIZE_SHIFT) - rec.fRadius2d;
				if (fX > fClamp)
				{
					mLocal[12] = fClamp;
					rec.bCollide = true;
				}
			}
			if (bCollideSouth)		// South
			{
				float fClamp = (idxCellY << CELL_SIZE_SHIFT) + rec.fRadius2d;
				if (fY < fClamp)
				{
					mLocal[13] = fClamp;
					rec.bCollide = true;
				}
			}
			if (bCollideNorth)		// North
			{
				float fClamp = ((idxCellY + 1) << CELL_SIZE_SHIFT) - rec.fRadius2d;
				if (fY > fClamp)
				{
					mLocal[13] = fClamp;
					rec.bCollide = true;
				}
			}
		}

		Entity entity = rec.entity;

		// Collision results cause the entity to be repositioned, so the grid needs to be updated.
		remove(entity);
		insert(entity);
		entity.onMoved();
	}
	// Tests each orthogonally adjacent cell to see if it's occupied, and if so then how close entity is in that direction.
	public boolean avoidWorld(float[] mLocal, float[] vAvoid, float fRange)
	{
		float x = mLocal[12];
		float y = mLocal[13];
		
		int idxCellX = (int) x >> CELL_SIZE_SHIFT;
		int idxCellY = (int) y >> CELL_SIZE_SHIFT;
		int idxCell = (idxCellY << DIM_SHIFT) + idxCellX;

		float fDiff;
		float fRangeRatio;
		boolean bAvoid = false;

		vAvoid[0] = 0.0f;
		vAvoid[1] = 0.0f;

		// Any nonzero nav byte counts here, with no mask. The weight is 1 at the edge and falls
		// linearly to 0 at fRange. Example: fRange 32 at 8 units from the west edge gives +0.75 in
		// x.
		if (m_NavCells[idxCell - 1] != 0)		// West
		{
			{
				fDiff = x - (idxCellX << CELL_SIZE_SHIFT);
				if (fDiff < fRange)
				{
					fRangeRatio = 1.0f;
					if (fDiff > 0.0f)
						fRangeRatio -= fDiff/fRange;

					vAvoid[0] += fRangeRatio;
					bAvoid = true;
				}
			}
		}
		if (m_NavCells[idxCell + 1] != 0)		// East
		{
			{
				fDiff = ((idxCellX + 1) << CELL_SIZE_SHIFT) - x;
				if (fDiff < fRange)
				{
					fRangeRatio = 1.0f;
					if (fDiff > 0.0f)
						fRangeRatio -= fDiff/fRange;
					vAvoid[0] -= fRangeRatio;
					bAvoid = true;
				}
			}
		}
		if (m_NavCells[idxCell - DIM] != 0)		// South
		{
			{
				fDiff = y - (idxCellY << CELL_SIZE_SHIFT);
				if (fDiff < fRange)
				{
					fRangeRatio = 1.0f;
					if (fDiff > 0.0f)
						fRangeRatio -= fDiff/fRange;

					vAvoid[1] += fRangeRatio;
					bAvoid = true;
				}
			}
		}
		if (m_NavCells[idxCell + DIM] != 0)		// North
		{
			{
				fDiff = ((idxCellY + 1) << CELL_SIZE_SHIFT) - y;
				if (fDiff < fRange)
				{
					fRangeRatio = 1.0f;
					if (fDiff > 0.0f)
						fRangeRatio -= fDiff/fRange;
					vAvoid[1] -= fRangeRatio;
					bAvoid = true;
				}
			}
		}
		return bAvoid;
	}
	public int gatherEntities(float fPosX, float fPosY, float fRadius2d, Entity[] entityList)
	{
		// Find all cells overlapped by this circle:
		++TestID;

		int num = PaintSphere(fPosX, fPosY, fRadius2d, CellsList);

		int numListed = 0;
		// Collect the entities of each cell:
		for (int i = 0; i < num; ++i)
		{
			int start = CellsList[i] << MAX_ENTITIES_PER_CELL_SHIFT;
			int index = start + 1;
			int end = index + m_EntityIDs[start];
			for (; index < end; ++index)
			{
				Entity entity = Entity.GetFromID(m_EntityIDs[index]);
				if (TestID != entity.m_CollisionTestID)
				{
					entityList[numListed++] = entity;
					entity.m_CollisionTestID = TestID; // Mark the entity as having been added to the results so we don't process it again.
				}
			}
		}
		return numListed;
	}

	// Steps through the cells crossed by the ray, testing the entities of each cell and stopping at the first blocking cell.
	public void rayCast(RayCastRec rec)
	{
		byte gridMask = rec.gridMask;
		++TestID;
		// Start at the current cell and check for occupancy (like the world collision test).
		float fX1 = rec.vPosStart[0];
		float fY1 = rec.vPosStart[1];
		
		int x1 = ((int) fX1) >> CELL_SIZE_SHIFT;
		int y1 = ((int) fY1) >> CELL_SIZE_SHIFT;
		
		int idxCell = (y1 << DIM_SHIFT) + x1;

		// First test whether the start cell is occupied.
		if ((m_NavCells[idxCell] & gridMask) != 0)
		{
			rec.bCollide = true;
			rec.fDistCollide = 0.0f;
			rec.idxCell = idxCell;
			return;
		}

		// Walks edge-adjacent cells. Each iteration may step once in x and then once in y, and
		// over dx+1 iterations the steps add up to ax and ay. Example: ax=2, ay=0 steps x at
		// iterations 1 and 2.
		float fX2 = fX1 + rec.vDir[0]*rec.fLength;
		float fY2 = fY1 + rec.vDir[1]*rec.fLength;

		int x2 = ((int) fX2) >> CELL_SIZE_SHIFT;
		int y2 = ((int) fY2) >> CELL_SIZE_SHIFT;

		// Run a linear interpolation.
		int ax, ay, sx = 1, sy = 1;

		ax = x2 - x1;
		ay = y2 - y1;
		
		if (ax < 0) {
			ax = -ax;
			sx = -1;
		}
		if (ay < 0) {
			ay = -ay;
			sy = -1;
		}
		
		int dx = ax+ay;
		int ddx = dx << 1;
		int ax2 = ax << 1;
		int ay2 = ay << 1;
		
		int x = x1;
		int y = y1;
		int dax = 0;
		int day = 0;
		int err1 = dx;
		int err2 = dx;
		
		for (int i = 0; i <= dx; ++i)
		{
			// First step into the next cells, if the line passes to any, and check if they are occupied:
			if (err1 < dax)
			{
				x += sx;
				idxCell += sx;
				if ((m_NavCells[idxCell] & gridMask) != 0)
				{
					// A positive step enters the new cell through its low edge and a negative step
					// through its high edge. The division cannot be by zero, because an x step
					// only happens when the end cell differs in x.
					float fXIntercept = (sx > 0) ? x << CELL_SIZE_SHIFT : (x + 1) << CELL_SIZE_SHIFT;
					float fTime = (fXIntercept - fX1)/(fX2 - fX1);
					rec.bCollide = true;
					rec.fDistCollide = (rec.fLength*fTime);
					rec.idxCell = idxCell;
					return;
				}
				
				err1 += ddx;
			}
			if (err2 < day)
			{
				y += sy;
				idxCell	+= sy*DIM;
				if ((m_NavCells[idxCell] & gridMask) != 0)
				{
					float fYIntercept = (sy > 0) ? y << CELL_SIZE_SHIFT : (y + 1) << CELL_SIZE_SHIFT;
					float fTime = (fYIntercept - fY1)/(fY2 - fY1);
					rec.bCollide = true;
					rec.fDistCollide = (rec.fLength*fTime);
					rec.idxCell = idxCell;
					return;
				}
				err2 += ddx;
			}

			// Test entities in this cell.
			int start = idxCell << MAX_ENTITIES_PER_CELL_SHIFT;
			int index = start + 1;
			int end = start + m_EntityIDs[start];

			for (; index <= end; ++index)
			{
				Entity entity = Entity.GetFromID(m_EntityIDs[index]);

				// rec.mask selects entity types by the bit 1 << m_RTTI. The TestID mark keeps an
				// entity spanning several cells from being tested twice.
				if (rec.exclude != entity && TestID != entity.m_CollisionTestID && (rec.mask & (1 << entity.m_RTTI)) != 0)
				{
					entity.rayCastOBB(rec);
					entity.m_CollisionTestID = TestID;
				}
			}
			// Entities of the cell just entered are tested before the next iteration moves on, so
			// a hit here wins over any blocking cell further along, and the end cell is tested too.
			if (rec.bCollide)
			{
				rec.idxCell = idxCell;
				return;
			}
			dax += ax2;
			day	+= ay2;
		}
	}
	// Walks the grid cells along the line to the target; produces the cell that was hit.
	public boolean lineOfSight(LineOfSightRec rec)
	{
		// Start at the current cell and check for occupancy.
		int x1 = (int) rec.fX1 >> CELL_SIZE_SHIFT;
		int y1 = (int) rec.fY1 >> CELL_SIZE_SHIFT;
		
		int idxCell = (y1 << DIM_SHIFT) + x1;

		// Any nonzero nav bits block here, and entities are ignored.
		if (m_NavCells[idxCell] != 0)
		{
			rec.bCollide = true;
			rec.idxCell = idxCell;
			rec.fDistance = 0.0f;
			return true;
		}

		int x2 = (int) rec.fX2 >> CELL_SIZE_SHIFT;
		int y2 = (int) rec.fY2 >> CELL_SIZE_SHIFT;

		// Run a linear interpolation.
		int ax, ay, sx = 1, sy = 1;
		ax = x2 - x1;
		ay = y2 - y1;
		
		if (ax < 0) {
			ax = -ax;
			sx = -1;
		}
		if (ay < 0) {
			ay = -ay;
			sy = -1;
		}
		
		int dx = ax+ay;
		int ddx = dx << 1;
		int ax2 = ax << 1;
		int ay2 = ay << 1;
		
		int x = x1;
		int y = y1;
		int dax = 0;
		int day = 0;
		int err1 = dx;
		int err2 = dx;
		
		for (int i = 0; i <= dx; ++i)
		{
			// Now check if line passes to other cells and if any are occupied:
			if (err1 < dax)
			{
				x += sx;
				idxCell += sx;
				if (m_NavCells[idxCell] != 0)
				{
					float fXIntercept = (sx > 0) ? x << CELL_SIZE_SHIFT : (x + 1) << CELL_SIZE_SHIFT;
					rec.bCollide = true;
					rec.idxCell = idxCell;
					// fDistance is the fraction of the segment from 0 to 1, not a length, unlike
					// rayCast's fDistCollide.
					rec.fDistance = (fXIntercept - rec.fX1)/(rec.fX2 - rec.fX1);
					return true;
				}
				
				err1 += ddx;
			}
			if (err2 < day)
			{
				y += sy;
				idxCell += sy*DIM;
				if (m_NavCells[idxCell] != 0)
				{
					float fYIntercept = (sy > 0) ? y << CELL_SIZE_SHIFT : (y + 1) << CELL_SIZE_SHIFT;
					rec.bCollide = true;
					rec.idxCell = idxCell;
					rec.fDistance = (fYIntercept - rec.fY1)/(rec.fY2 - rec.fY1);
					return true;
				}
				err2 += ddx;
			}
			
			dax += ax2;
			day	+= ay2;
		}
		return false;
	}
	public void paintCells(float fX1, float fY1, float fX2, float fY2, byte orMask, byte andMask)
	{
		// Start at the current cell and paint it.
		int x1 = (int) fX1 >> CELL_SIZE_SHIFT;
		int y1 = (int) fY1 >> CELL_SIZE_SHIFT;
		int x2 = (int) fX2 >> CELL_SIZE_SHIFT;
		int y2 = (int) fY2 >> CELL_SIZE_SHIFT;
		
		int idxCell = (y1 << DIM_SHIFT) + x1;

		// The OR runs before the AND, so andMask can clear bits that orMask just set. Example:
		// orMask 0 with andMask ~MASK_COLLIDE_TERRAIN clears terrain along the line.
		m_NavCells[idxCell] |= orMask;
		m_NavCells[idxCell] &= andMask;

		// Run a linear interpolation.
		int ax, ay, sx = 1, sy = 1;
		ax = x2 - x1;
		ay = y2 - y1;
		
		if (ax < 0) {
			ax = -ax;
			sx = -1;
		}
		if (ay < 0) {
			ay = -ay;
			sy = -1;
		}
		
		int dx = ax+ay;
		int ddx = dx << 1;
		int ax2 = ax << 1;
		int ay2 = ay << 1;
		
		int x = x1;
		int y = y1;
		int dax = 0;
		int day = 0;
		int err1 = dx;
		int err2 = dx;
		
		for (int i = 0; i <= dx; ++i)
		{
			// Paint each cell the line passes into:
			if (err1 < dax)
			{
				x += sx;
				idxCell += sx;

				m_NavCells[idxCell] |= orMask;
				m_NavCells[idxCell] &= andMask;

				err1 += ddx;
			}
			if (err2 < day)
			{
				y += sy;
				idxCell += sy*DIM;

				m_NavCells[idxCell] |= orMask;
				m_NavCells[idxCell] &= andMask;

				err2 += ddx;
			}
			
			dax += ax2;
			day	+= ay2;
		}
	}

	static final void GetCellMinMax(int x, int y, float[] min, float[] max)
	{
		min[0] = x << CELL_SIZE_SHIFT;
		min[1] = y << CELL_SIZE_SHIFT;
		max[0] = min[0] + CELL_SIZE;
		max[1] = min[1] + CELL_SIZE;
	}
	static final void GetCellCenter(int idx, float[] vCenter)
	{
		int y = idx >> DIM_SHIFT;
		// Example: idx 35 gives y=1 and x=3, so the centre is (224, 96).
		vCenter[0] = (((idx - (y << DIM_SHIFT)) << CELL_SIZE_SHIFT)) + (1 << (CELL_SIZE_SHIFT-1));
		vCenter[1] = (y << CELL_SIZE_SHIFT) + (1 << (CELL_SIZE_SHIFT-1));
	}
	
	/**
	 * Fills the bounding square, not the circle. Example: (100,100) with radius 30 spans cells
	 * 1..2 on both axes, giving 33, 34, 65 and 66. The list must hold all of them.
	 */
	public static final int PaintSphere(float fPosX, float fPosY, float fRadius, int[] list)
	{
		int idxNW = (((int)(fPosX - fRadius)) >> CELL_SIZE_SHIFT);
		int idxNE = (((int)(fPosX + fRadius)) >> CELL_SIZE_SHIFT);
		
		int idxS = (((int)(fPosY - fRadius)) >> CELL_SIZE_SHIFT);
		int idxN = (((int)(fPosY + fRadius)) >> CELL_SIZE_SHIFT);
		
		int num = 0;
		for (int y = idxS ; y <= idxN; ++y)
		{
			int row = y << DIM_SHIFT;
			int col	= idxNW;
			
			for (int x = idxNW; x <= idxNE; ++x)
				list[num++] = row + col++;
		}
		return num;
	}
	public static final void RandomPointInCell(int idxCell, float[] mDst, int idxDst, float fRadius)
	{
		int y = idxCell >> DIM_SHIFT;
		int x = idxCell - (y << DIM_SHIFT);
		RandomPointInCell(x, y, mDst, idxDst, fRadius);
	}
	public static final void RandomPointInCell(int idxCellX, int idxCellY, float[] mDst, int idxDst, float fRadius)
	{
		// Uses the shared static scratch arrays. With fRadius above CELL_SIZE/2 the lower bound
		// exceeds the upper.
		GetCellMinMax(idxCellX, idxCellY, CellMin, CellMax);
		mDst[idxDst	+ 0] = MathUtils.RandRange(CellMin[0] + fRadius, CellMax[0] - fRadius);
		mDst[idxDst	+ 1] = MathUtils.RandRange(CellMin[1] + fRadius, CellMax[1] - fRadius);
	}
}
