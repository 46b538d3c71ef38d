/*
 * Draws a wall between two WorldFlag posts and blocks movement along it. Level assigns both posts
 * through setPost and then calls refresh, which rebuilds one fixed-point quad from the ground up
 * to FORCE_FIELD_HEIGHT. refresh also sets or clears the force-field collision bit in the world
 * grid cells along the segment. Each destroyed generator lowers health from two, and at zero the
 * field turns inactive and stops rendering. Post names, health and the active flag round-trip
 * through save and load, and load re-runs refresh.
 */
package com.zalmetra.tanks.missions;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.Texture;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;
import com.zalmetra.tanks.world.Entity;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;
import com.zalmetra.tanks.world.WorldGrid;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;

public class ForceField
{
    private static float FORCE_FIELD_HEIGHT = 5.0f;

    private WorldFlag[] m_Posts;
    private Texture m_Texture;
    private boolean m_bActive;
    private int m_Health;
    private int[] m_vb;
    private byte[] m_cb;
    private int[] m_tcb;

    public ForceField ( )
    {
        m_Posts = new WorldFlag[2];
        m_bActive = true;
        m_Health = 2;
        m_vb = new int[12];
        m_cb = new byte[16];
        m_tcb = new int[8];
    }

    void setPost ( int iPost, WorldFlag post )
    {
        m_Posts[iPost] = post;
    }

    void refresh ( )
    {
        // Both posts must be set before this runs, because a null post fails here.
        Matrix4f m0 = m_Posts[0].getTransform();
        Matrix4f m1 = m_Posts[1].getTransform();
        float[] v0 = m0.getArray();
        float[] v1 = m1.getArray();

        m_Texture = Game.Instance.findTexture( "white" );

        // The corners run post0 bottom, post1 bottom, post1 top, post0 top, using each post's
        // translation at matrix indices 12 and 13; the texture corners below follow the same
        // order.
        m_vb[0]  = MathUtils.FloatToFP( v0[12] );
        m_vb[1]  = MathUtils.FloatToFP( v0[13] );
        m_vb[2]  = 0;
        m_vb[3]  = MathUtils.FloatToFP( v1[12] );
        m_vb[4]  = MathUtils.FloatToFP( v1[13] );
        m_vb[5]  = 0;
        m_vb[6]  = MathUtils.FloatToFP( v1[12] );
        m_vb[7]  = MathUtils.FloatToFP( v1[13] );
        m_vb[8]  = MathUtils.FloatToFP( FORCE_FIELD_HEIGHT );
        m_vb[9]  = MathUtils.FloatToFP( v0[12] );
        m_vb[10] = MathUtils.FloatToFP( v0[13] );
        m_vb[11] = MathUtils.FloatToFP( FORCE_FIELD_HEIGHT );

        m_cb[0] = 64;
        m_cb[1] = 64;
        m_cb[2] = -1;
        // Alpha is 112 only at full health and 48 once one generator is gone; the -1 above stores
        // byte 0xFF.
        m_cb[3] = ( m_Health == 2 ) ? (byte)112 : (byte)48;
        // The first copy fills vertex 1 from vertex 0, then an eight-byte copy fills vertices 2
        // and 3. The order matters because the second copy reads bytes the first one wrote.
        System.arraycopy( m_cb, 0, m_cb, 4, 4 );
        System.arraycopy( m_cb, 0, m_cb, 8, 8 );

        // 1 << 16 is one unit in the fixed-point format, so these corners map the full texture
        // once across the quad.
        m_tcb[0] = 0 << 16;
        m_tcb[1] = 0 << 16;

        m_tcb[2] = 1 << 16;
        m_tcb[3] = 0 << 16;

        m_tcb[4] = 1 << 16;
        m_tcb[5] = 1 << 16;

        m_tcb[6] = 0 << 16;
        m_tcb[7] = 1 << 16;

        // Update the grid cells along the line between the two posts.
        WorldGrid grid = World.Instance.getWorldGrid();
        byte orMask;
        byte andMask;
        // When active, the force-field bit is ORed in and and-mask -1 keeps every other bit. When
        // inactive, cells are ANDed with the terrain mask, which clears every bit except terrain.
        if ( m_bActive ) {
            orMask = WorldGrid.MASK_COLLIDE_FORCEFIELD;
            andMask = -1;
        } else {
            orMask = 0;
            andMask = WorldGrid.MASK_COLLIDE_TERRAIN;
        }
        grid.paintCells( v0[12], v0[13], v1[12], v1[13], orMask, andMask );
    }

    void onSaveGame ( MemFileWriter memFile )
        throws IOException
    {
        // Posts are saved by name, and onLoadGame reads them back in this same order.
        memFile.writeString( m_Posts[0].getName() );
        memFile.writeString( m_Posts[1].getName() );
        memFile.writeInt( m_Health );
        memFile.writeBoolean( m_bActive );
    }

    void onLoadGame ( MemFileReader memFile )
        throws IOException
    {
        World world = World.Instance;
        m_Posts[0] = world.findWorldFlag( memFile.readString() );
        m_Posts[1] = world.findWorldFlag( memFile.readString() );
        m_Health = memFile.readInt();
        m_bActive = memFile.readBoolean();
        refresh();
    }

    void onRender ( RenderJob rJob )
    {
        if ( m_bActive ) {
            rJob.pushSprite3D( m_Texture, 1, m_vb, m_cb, m_tcb );
        }
    }

    void onGenDestroyed ( Entity theGen )
    {
        // This is a pre-decrement: health 2 becomes 1 and the field stays active, while 1 becomes
        // 0 and deactivates it. refresh runs either way, to lower the alpha or to clear the grid.
        if ( --m_Health == 0 ) {
            m_bActive = false;
        }
        refresh();
    }

};
