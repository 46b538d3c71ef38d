/*
 * Runs an endless survival mode. onStart scatters every obstacle the obstacle list will spawn over
 * grid cells chosen by RandRange(10, 22), and sets absolute tick deadlines for the first tank,
 * plane and tower. onUpdate spawns a tank once its deadline passes, taking the type from a spawn
 * list that grows harder as m_TotalSpawned rises. Planes join after more than 30 spawns and towers
 * after more than 40, towers only while fewer than MAX_TOWERS are listed. placeSpawn drops each
 * enemy near the player, sets the player as its target and counts it.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.EntityList;
import com.zalmetra.tanks.world.Geom;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldGrid;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;

/*
 *  - Enemy units spawn near the player.
 *  - The spawned units become progressively harder to beat.
 *  - The level never ends; the objective is to survive as long as possible.
 */
public class Level10
    extends Level
{
    private static final int MAX_TOWERS = 2;

    private int m_TotalSpawned;
    private int m_NextTankSpawn;
    private int m_NextPlaneSpawn;
    private int m_NextTowerSpawn;
    /**
     * Seven tiers of type indices. Picking an entry at random makes repeated values act as
     * weights: tier 3 yields type 0 in five of ten entries and type 2 in one.
     */
    private int[][] m_SpawnLists;
    private EntityList m_Tanks;
    private EntityList m_Towers;
    private EntityList m_Planes;

    public Level10 ( Game theGame )
    {
        super( theGame );
        int i = 0;
        m_SpawnLists = new int[7][];
        m_SpawnLists[i++] = new int[] { 0 };
        m_SpawnLists[i++] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1  };
        m_SpawnLists[i++] = new int[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1  };
        m_SpawnLists[i++] = new int[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 2  };
        m_SpawnLists[i++] = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2  };
        m_SpawnLists[i++] = new int[] { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2  };
        m_SpawnLists[i++] = new int[] { 0, 0, 0, 0, 1, 1, 1, 2, 2, 3  };
        m_MapTextureName = "level10";
        m_MissionText = new String[] {
            "Commander. You are being dropped into a no-win situation" +
            " where we will evaluate whether you have the skills" +
            " necessary to complete the BETA mission.",
            "Enemy units will appear from out of nowhere looking to take you out." +
            " Also the units will become progressively harder the longer you manage" +
            " to survive.",
            "Good luck Commander and see if you can break the record."
        };
        // The enemy lists are fetched once here, so World.Instance must already exist when the
        // level is constructed.
        World world = World.Instance;
        m_Tanks = world.getEnemyTanks();
        m_Towers = world.getEnemyTowers();
        m_Planes = world.getEnemyPlanes();
    }

    private void placeSpawn ( Entity theEntity, float fOffsetZ, float fMinRange, float fMaxRange )
    {
        GameMode gameMode = GameMode.Instance;
        Player player = gameMode.getPlayer();
        World world = World.Instance;
        // Clamping keeps the spawn center inside 640 to 1408 on each axis; for example, a player
        // at x = 100 gets enemies placed around x = 640.
        float fSpawnX = Math.min(
            Math.max( 640.0f, player.getLocal().get( 12 ) ),
            1408.0f );
        float fSpawnY = Math.min(
            Math.max( 640.0f, player.getLocal().get( 13 ) ),
            1408.0f );
        // Every tank, plane or tower placed here targets the player and raises m_TotalSpawned,
        // which drives both the tier choice and the plane and tower gates.
        theEntity.setTarget( player );
        world.placeOnGroundNear( theEntity, fSpawnX, fSpawnY, fOffsetZ, fMinRange, fMaxRange );
        m_TotalSpawned++;
    }

    //
    // Save and load game ...
    //
    public void onSaveGame ( MemFileWriter memFile )
        throws IOException
    {
        super.onSaveGame( memFile );
        // These are written after the base level data, and onLoadGame reads the four values back
        // in the same order.
        memFile.writeInt( m_TotalSpawned );
        memFile.writeInt( m_NextTankSpawn );
        memFile.writeInt( m_NextPlaneSpawn );
        memFile.writeInt( m_NextTowerSpawn );
    }
    public void onLoadGame ( MemFileReader memFile )
        throws IOException
    {
        super.onLoadGame( memFile );
        m_TotalSpawned   = memFile.readInt();
        m_NextTankSpawn  = memFile.readInt();
        m_NextPlaneSpawn = memFile.readInt();
        m_NextTowerSpawn = memFile.readInt();
    }

    //
    // Informative functions ...
    //
    public Entity getObjectiveEntity ( int iEntity )
    {
        return null;
    }

    //
    // Status stuff ...
    //
    public boolean isOver ( )
    {
        return false;
    }

    //
    // Event handlers ...
    //
    public void onStart ( )
    {
        super.onStart();
        GameMode gameMode = GameMode.Instance;
        Player player = gameMode.getPlayer();
        World world = World.Instance;
        player.onSpawn();
        placePlayer();
        // Deadlines are absolute ticks: the first tank comes two seconds in, the first plane at
        // twenty and the first tower at sixty. Planes and towers also wait on the spawn count.
        int currentFrame = m_TheGame.getTick();
        m_NextTankSpawn = Game.Seconds2Ticks( 2.0f ) + currentFrame;
        m_NextPlaneSpawn = Game.Seconds2Ticks( 20.0f ) + currentFrame;
        m_NextTowerSpawn = Game.Seconds2Ticks( 60.0f ) + currentFrame;
        //
        // Scatter obstacles over the play area until none are left to spawn ...
        //
        m_TotalSpawned = 0;
        EntityList obstacles = world.getObstacles();
        float[] vOrigin = new float[3];
        // The loop runs until the obstacle list refuses a spawn, and the return then ends onStart,
        // so any setup placed after the loop would never run.
        for ( ; ; ) {
            Entity rock = obstacles.spawn( MathUtils.Rand( 2 ) );
            if ( rock == null ) {
                return;
            }
            int x_grid = MathUtils.RandRange( 10, 22 );
            int y_grid = MathUtils.RandRange( 10, 22 );
            Matrix4f mLocal = rock.getLocal();
            Geom geom = rock.getGeom();
            WorldGrid.RandomPointInCell ( x_grid, y_grid, vOrigin, 0, geom.fRadius2d );
            // When Rand(100) exceeds 25, the rock stands upright with a random Z rotation and a
            // height up to its z extent; otherwise it is tipped a quarter turn either way about X
            // and rests at z = 0.
            if ( MathUtils.Rand( 100 ) > 25 ) {
                Matrix4f.createRotationZ( MathUtils.RandRange( 0.0f, (float)Math.PI * 2.0f ), mLocal );
                vOrigin[2] = MathUtils.RandRange( 0.0f, geom.vExtents[2] );
            } else {
                Matrix4f.createRotationX( MathUtils.RandSign() * ((float)Math.PI / 2.0f), mLocal );
                vOrigin[2] = 0.0f;
            }
            // The translation is written after the rotation has been built into mLocal, so the new
            // position is kept.
            mLocal.set( 12, vOrigin[0] );
            mLocal.set( 13, vOrigin[1] );
            mLocal.set( 14, vOrigin[2] );
            // onMoved runs on the new transform before the rock is inserted into the world grid.
            rock.onMoved();
            world.getWorldGrid().insert( rock );
        }
    }
    public void onUpdate ( int currentFrame )
    {
        super.onUpdate( currentFrame );
        if ( currentFrame > m_NextTankSpawn ) {
            // Every four spawns move on to a harder spawn list.
            int iList = Math.min( m_TotalSpawned >> 2, m_SpawnLists.length - 1 );
            // For example, 13 spawns give 13 >> 2 = 3, and from 24 spawns on the cap keeps the
            // last list.
            int[] weights = m_SpawnLists[iList];
            Entity theSpawn = m_Tanks.spawn( weights[MathUtils.Rand( weights.length )] );
            // A null spawn leaves the deadline in the past, so the next frame tries again.
            if ( theSpawn != null ) {
                placeSpawn( theSpawn, 0.0f, 25.0f, 100.0f );
                m_NextTankSpawn = Game.RandSecondsInTicks( 5.0f, 15.0f ) + currentFrame;
            }
        }
        // Planes need more than 30 total spawns and pick between two types at random.
        if ( ( m_TotalSpawned > 30 ) && ( currentFrame > m_NextPlaneSpawn ) ) {
            Entity theSpawn = m_Planes.spawn( MathUtils.Rand( 2 ) );
            if ( theSpawn != null ) {
                placeSpawn( theSpawn, 30.0f, 50.0f, 150.0f );
                m_NextPlaneSpawn = Game.RandSecondsInTicks( 10.0f, 30.0f ) + currentFrame;
            }
        }
        if ( ( m_TotalSpawned > 40 ) && ( currentFrame > m_NextTowerSpawn ) ) {
            // When MAX_TOWERS are already listed, the deadline stays passed and this is rechecked
            // every frame.
            if ( m_Towers.size() < MAX_TOWERS ) {
                Entity theSpawn = m_Towers.spawn( MathUtils.Rand( 2 ) );
                if ( theSpawn != null ) {
                    placeSpawn( theSpawn, 0.0f, 200.0f, 300.0f );
                    m_NextTowerSpawn = Game.RandSecondsInTicks( 15.0f, 45.0f ) + currentFrame;
                }
            }
        }
    }

};
