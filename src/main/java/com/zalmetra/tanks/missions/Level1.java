/*
 * Counts destroyed TYPE_COM_TOWER buildings and ends the level after a delay once the count is
 * reached. onStart runs the base setup first so spawn points and force fields exist, then spawns
 * and places the player and clears the count. The tower count is written to the save after the
 * base data and read back from the same position.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.modes.GameMode;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Building;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.Player;

import java.io.IOException;

/*
 * The level is over once three towers have been destroyed.
 */
public class Level1
    extends Level
{
    private int m_NumTowersDestroyed;
    private Building m_UnitBuilding;

    public Level1 ( Game theGame )
    {
        super( theGame );
    }

    //
    // Save and load game ...
    //
    public void onSaveGame ( MemFileWriter memFile )
        throws IOException
    {
        super.onSaveGame( memFile );
        memFile.writeInt( m_NumTowersDestroyed );
    }
    public void onLoadGame ( MemFileReader memFile )
        throws IOException
    {
        super.onLoadGame( memFile );
        m_NumTowersDestroyed = memFile.readInt();
    }

    //
    // Informative functions ...
    //
    public Entity getObjectiveEntity ( int iEntity )
    {
        // Returns m_UnitBuilding whatever index is asked for.
        return m_UnitBuilding;
    }

    //
    // Status stuff ...
    //
    public boolean isOver ( )
    {
        // The && skips the increment until three towers are down, and from then on each call
        // counts up. Because of the post-increment, the first LEVEL_OVER_DELAY + 1 calls after
        // that return false, so the delay is measured in calls to this method.
        return ( m_NumTowersDestroyed >= 3 ) && ( m_LevelOverDelay++ > LEVEL_OVER_DELAY );
    }

    //
    // Event handlers ...
    //
    public void onLoading ( )
    {
    }
    public void onStart ( )
    {
        super.onStart();
        GameMode gameMode = GameMode.Instance;
        Player player = gameMode.getPlayer();
        player.onSpawn();
        placePlayer();
        // The count is cleared after the base setup and player placement; a loaded game takes it
        // from the save instead.
        m_NumTowersDestroyed = 0;
    }
    public void onUpdate ( int currentFrame )
    {
        super.onUpdate( currentFrame );
    }
    public void onEntityExplode ( Entity deadEntity )
    {
        // The base handler runs first so that generator losses still reach the force fields.
        super.onEntityExplode( deadEntity );
        if ( deadEntity.getRTTI() == Entity.RTTI_BUILDING ) {
            if ( deadEntity.getType() == Building.TYPE_COM_TOWER ) {
                m_NumTowersDestroyed++;
            }
        }
    }

};
