/*
 * Base mission logic for the numbered levels. onStart collects spawn-point flags, wires
 * force-field posts from flags and refreshes each field, then loads the map texture and resets the
 * end delay; the subclasses shown call it first and then place the player. m_ForceFields stays
 * null here, and every use of it checks for null first. Save writes the delay and then each force
 * field. Load reads the delay, rebuilds the spawn points and the texture, then reads each field,
 * so subclasses append their own data after calling super.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Building;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.Player;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

import java.io.IOException;

public class Level
{
    /**
     * Caps the collected spawn points; a 21st spawn_point flag makes loadSpawnPoints throw
     * ArrayIndexOutOfBoundsException.
     */
    static final int MAX_SPAWN_POINTS = 20;
    /**
     * Four seconds converted to game ticks; Level1 uses it as the wait after its win condition is
     * met.
     */
    static final int LEVEL_OVER_DELAY = Game.Seconds2Ticks( 4.0f );

    protected Game m_TheGame;
    protected Texture m_MapTexture;
    protected String m_MapTextureName;
    protected String[] m_MissionText;
    protected ForceField[] m_ForceFields;
    protected WorldFlag[] m_SpawnPoints;
    protected int m_NumSpawnPoints;
    protected int m_LevelOverDelay;

    //
    // Mission happens here ...
    //
    public Level ( Game theGame )
    {
        m_TheGame = theGame;
        m_SpawnPoints = new WorldFlag[MAX_SPAWN_POINTS];
    }
    private void loadSpawnPoints ( )
    {
        World world = World.Instance;
        int numWorldFlags;
        // The count resets first, so calling this again from onLoadGame rebuilds the list instead
        // of appending to it.
        m_NumSpawnPoints = 0;
        numWorldFlags = world.getNumWorldFlags();
        for ( int i=0; i<numWorldFlags; i++ ) {
            WorldFlag wFlag = world.getWorldFlag(i);
            String type = wFlag.getType();
            // The type match is case-sensitive, and flags with no type are skipped.
            if ( ( type != null ) && ( type.equals( "spawn_point" ) ) ) {
                m_SpawnPoints[m_NumSpawnPoints++] = wFlag;
            }
        }
    }
    private void loadForceFields ( )
    {
        if ( m_ForceFields == null ) {
            return;
        }
        World world = World.Instance;
        int numWorldFlags;
        numWorldFlags = world.getNumWorldFlags();
        for ( int i=0; i<numWorldFlags; i++ ) {
            WorldFlag wFlag = world.getWorldFlag(i);
            String type = wFlag.getType();
            // Unlike spawn points, this match ignores case. Int data 0 picks the field index and
            // int data 1 picks post slot 0 or 1, so an out-of-range value throws.
            if ( ( type != null ) && ( type.equalsIgnoreCase( "force_field" ) ) ) {
                ForceField ff = m_ForceFields[wFlag.getIntData(0)];
                ff.setPost( wFlag.getIntData(1), wFlag );
            }
        }
        // Fields are refreshed only after every flag has been seen, because refresh needs both
        // posts; a field with a post left unset fails here.
        for ( int i=0; i<m_ForceFields.length; i++ ) {
            m_ForceFields[i].refresh();
        }
    }

    protected WorldFlag findClosestSpawnPoint ( float[] mLocal )
    {
        // Squared distances keep the same order as real distances without a square root. The
        // strict comparison keeps the first of equal candidates, and null is returned when there
        // are no spawn points.
        float fSqrClosest = Float.MAX_VALUE;
        WorldFlag theSpawn = null;
        for ( int i=0; i<m_NumSpawnPoints; i++ ) {
            WorldFlag wFlag = m_SpawnPoints[i];
            float fSqrDist = MathUtils.SqrDistance(
                mLocal, 12, wFlag.getTransform().getArray(), 12 );
            if ( fSqrDist < fSqrClosest ) {
                fSqrClosest = fSqrDist;
                theSpawn = wFlag;
            }
        }
        return theSpawn;
    }
    protected void placeOnGround ( String wFlag_name, Entity theEntity, float fExtraOffset )
    {
        final World world = World.Instance;
        final WorldFlag wFlag = world.findWorldFlag( wFlag_name );
        world.placeOnGround( theEntity, wFlag.getTransform(), fExtraOffset );
    }
    protected void placePlayer ( )
    {
        GameMode gameMode = GameMode.Instance;
        Camera camera = gameMode.getCamera();
        Player player = gameMode.getPlayer();
        // The player goes to the flag named start before the camera is attached to it.
        placeOnGround( "start", player, 0.0f );
        camera.attach( player );
    }

    //
    // Save and load game ...
    //
    public void onSaveGame ( MemFileWriter memFile )
        throws IOException
    {
        memFile.writeInt( m_LevelOverDelay );
        if ( m_ForceFields != null ) {
            for ( int i=0; i<m_ForceFields.length; i++ ) {
                m_ForceFields[i].onSaveGame( memFile );
            }
        }
    }
    public void onLoadGame ( MemFileReader memFile )
        throws IOException
    {
        m_LevelOverDelay = memFile.readInt();
        loadSpawnPoints();
        m_MapTexture = m_TheGame.findTexture( m_MapTextureName );
        if ( m_ForceFields != null ) {
            for ( int i=0; i<m_ForceFields.length; i++ ) {
                m_ForceFields[i].onLoadGame( memFile );
            }
        }
    }

    //
    // Informative functions ...
    //
    public Texture getMapTexture ( )
    {
        return m_MapTexture;
    }
    public int getNumMissionText ( )
    {
        return m_MissionText.length;
    }
    public String getMissionText ( int iText )
    {
        return m_MissionText[iText];
    }
    public Entity getObjectiveEntity ( int iEntity )
    {
        // A base level has no objective entity for any index.
        return null;
    }
    public int getCompletionBonus ( int difficultyLevel )
    {
        int bonus = 0;
        // Unlisted difficulty values fall through to 0; for example, DIFFICULTY_HARD gives 2500.
        switch ( difficultyLevel ) {
        case GameMode.DIFFICULTY_NORMAL:
            bonus = 1000;
            break;
        case GameMode.DIFFICULTY_HARD:
            bonus = 2500;
            break;
        case GameMode.DIFFICULTY_METAL:
            bonus = 5000;
            break;
        }
        return bonus;
    }

    //
    // Game status ...
    //
    public boolean isOver ( )
    {
        // A base level reports itself over at once; Level1 and Level10 override this.
        return true;
    }

    //
    // Event handlers ...
    //
    public void onLoading ( )
    {
    }
    public void onStart ( )
    {
        loadSpawnPoints();
        loadForceFields();
        m_MapTexture = m_TheGame.findTexture( m_MapTextureName );
        // The end delay restarts at zero for a fresh start, while onLoadGame restores it from the
        // save instead.
        m_LevelOverDelay = 0;
    }
    public void onUpdate ( int currentFrame )
    {
    }
    public void onRender ( RenderJob rJob )
    {
        if ( m_ForceFields != null ) {
            for ( int i=0; i<m_ForceFields.length; i++ ) {
                m_ForceFields[i].onRender( rJob );
            }
        }
    }
    public void onArrivedWorldFlag ( Entity theEntity, WorldFlag wFlag )
    {
    }
    public void onEntityExplode ( Entity deadEntity )
    {
        // Only generator buildings matter here. A generator's world flag int data 0 names the
        // field, the same index loadForceFields used for the posts.
        if ( deadEntity.getRTTI() == Entity.RTTI_BUILDING ) {
            switch ( deadEntity.getType() ) {
            case Building.TYPE_GENERATOR: {
                // A force field generator was destroyed.
                if ( m_ForceFields != null ) {
                    WorldFlag wFlag = deadEntity.getWorldFlag();
                    ForceField ff = m_ForceFields[wFlag.getIntData( 0 )];
                    ff.onGenDestroyed( deadEntity );
                }
                break;}
            }
        }
    }

};
