/*
 * Holds a fixed pool of entities of one runtime type, all built up front, and moves them between a
 * free stack and a packed active list, so nothing is allocated during play. Spawning pops m_Free
 * onto the end of m_List, and despawn, clear and update push entities back, so the free count plus
 * the active count stays equal to the pool size. Frame passes, lookups and saving touch only the
 * first m_Size slots.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

public class EntityList
  {
  /**
   * Stack of unused entities; slots 0 to m_NumFree-1 are valid, and spawning takes from the top.
   */
  private Entity[] m_Free;
  private int      m_NumFree;
  /**
   * Active entities are packed at the front; removal in update swaps the last one in, so their
   * order is not kept.
   */
  private Entity[] m_List;
  private int      m_Size;

  public EntityList(int size,int rtti)
    {
    m_Free = new Entity[size];
    m_NumFree = size;
    m_List = new Entity[size];
    m_Size  = 0;
    for(int i=0;i<size;i++)
      m_Free[i] = Entity.CreateRTTI(rtti);
    }

  /**
   * After this, size() returns 0, and any call that indexes the arrays throws
   * NullPointerException.
   */
  public void free()
    {
    m_Free = null;
    m_NumFree = 0;
    m_List = null;
    m_Size = 0;
    }

  public void clear()
    {
    // Returns entities to the pool without calling onDespawn, unlike despawn().
    for(int i=0;i<m_Size;i++)
      m_Free[m_NumFree++] = m_List[i];
    m_Size = 0;
    }

  public int size() { return(m_Size); }
  public Entity get(int i) { return(m_List[i]); }

  public void saveGame(MemFileWriter mem) throws IOException
    {
    Entity obj;

    mem.writeInt(m_Size);
    for(int i=0;i<m_Size;i++)
      {
      obj = m_List[i];
      obj.onSaveGame(mem);
      }
    }

  public void loadGame(MemFileReader mem) throws IOException
    {
    Entity obj;

    despawn(); // free all entities before this load
    int size = mem.readInt();
    // Loaded entities come off the free stack without onSpawn, and each restores its own state in
    // the order saveGame wrote it.
    for(int i=0;i<size;i++)
      {
      m_List[m_Size] = m_Free[--m_NumFree]; // alloc a new FREE unit
      obj = m_List[m_Size++];               // pass that unit to our unit list
      obj.onLoadGame(mem);                  // and let it read-in it's own data
      }
    }

  // add a free entity into the list, or null if none is free
  public Entity spawn()
    {
    Entity obj = null;
    // With the pool empty, nothing changes and null is returned.
    if(m_NumFree > 0)
      {
      m_List[m_Size] = m_Free[--m_NumFree];
      m_List[m_Size].onSpawn();
      obj = m_List[m_Size++];
      }
    return(obj);
    }

  public Entity spawn(int type)
    {
    Entity obj = null;
    if(m_NumFree > 0)
      {
      m_List[m_Size] = m_Free[--m_NumFree];
      m_List[m_Size].onSpawn(type);
      obj = m_List[m_Size++];
      }
    return(obj);
    }

  public void despawn()
    {
    int size = m_Size;
    for(int i=0;i<size;i++)
      {
      m_List[i].onDespawn();
      m_Free[m_NumFree++] = m_List[i];
      }
    m_Size = 0;
    }

  public Entity findEntity(int id)
    {
    int size = m_Size;
    for(int i=0;i<size;i++)
      {
      if(m_List[i].getID() == id)
        return(m_List[i]);
      }
    return(null);
    }

  // closest entity in 2d within fMaxRange, or null
  public Entity findClosest2d(float x, float y, float fMaxRange)
    {
    float[] mLocal;            // cache entity's local matrix
    float[] vDiff = new float[3];
    Entity  pClosest = null;
    float   fSqrDistClosest = Float.MAX_VALUE;
    float   fSqrDist;
    float   fSqrMaxRange = fMaxRange * fMaxRange;

    int     size = m_Size;
    for(int i=0;i<size;i++)
      {
      Entity e = m_List[i];

      mLocal = e.getLocal().getArray();

      vDiff[0] = x - mLocal[12];
      vDiff[1] = y - mLocal[13];
      fSqrDist = vDiff[0]*vDiff[0] + vDiff[1]*vDiff[1];
      // Comparing squared distances avoids a square root. The strict test drops an entity exactly
      // at range: with range 10 from (0,0), an entity at (6,8) is excluded because 100 is not
      // below 100. On a tie, the earlier entity is kept.
      if((fSqrDist < fSqrMaxRange) && (fSqrDist < fSqrDistClosest))
        {
        fSqrDistClosest = fSqrDist;
        pClosest = e;
        }
      }
    return(pClosest);
    }

  public void update(int ticks)
    {
    int size = m_Size;
    int i = 0;
    while(i<size)
      {
      // An entity whose onUpdate returns false is despawned, and the last active entity moves into
      // slot i without advancing i, so it is still updated this tick.
      if(!m_List[i].onUpdate(ticks))
        {
        m_List[i].onDespawn();
        m_Free[m_NumFree++] = m_List[i];
        // When only one entity was active, nothing is moved; if i was the last slot, it copies
        // onto itself.
        if(m_Size-- > 1) // remove me from alloc list and swap with end
          m_List[i] = m_List[m_Size];
        size = m_Size;
        }
      else
        i++;
      }
    }

  public void assignLODs()
    {
    int size = m_Size;
    for(int i=0;i<size;i++)
      m_List[i].assignLOD();
    }

  public void render(RenderJob rJob)
    {
    int size = m_Size;
    for(int i=0;i<size;i++)
      m_List[i].onRender(rJob);
    }

  public void closestTargetInView(ClosestRec rec)
    {
    int size = m_Size;
    for(int i=0;i<size;i++)
      m_List[i].closestTargetInView(rec);
    }
  }
