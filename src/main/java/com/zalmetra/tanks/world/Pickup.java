package com.zalmetra.tanks.world;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;

import net.rim.device.api.math.Matrix4f;

/**
 * A Pickup is a collectable item in the game.
 * 
 */
public class Pickup extends Entity
{
	public static final int TYPE_SHIELDS = 0;
	public static final int TYPE_MISSILES = 1;
	/**
	 * Number of pickup types.
	 */
	public static final int TYPE_TOTAL = 2;

	private float m_fHeading;
	private int   m_LifeTicks;

	/**
	 * Creates a new Pickup.
	 */
	public Pickup()
	{
		m_RTTI = RTTI_PICKUP;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onSpawn(int)
	 */
	public void onSpawn(int type)
	{
		super.onSpawn(type);

		Game pGame = Game.Instance;
		
		// m_Type must be TYPE_SHIELDS or TYPE_MISSILES, otherwise m_Model is not set here before
		// m_Model.geom is read below.
		switch (m_Type)
		{
		case TYPE_SHIELDS:
			m_Model = pGame.findModel("pickup_shield");
			m_Points = 100;
			break;

		case TYPE_MISSILES:
			m_Model = pGame.findModel("pickup_missile");
			m_Points = 100;
			break;
		}

		setLODValues(40, 80, 120, 200);
		m_fHeading = 0;
		m_Geom = m_Model.geom;
		m_LifeTicks = Game.Seconds2Ticks(30);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onSaveGame(com.zalmetra.tanks.utils.MemFileWriter)
	 */
	public void onSaveGame(MemFileWriter memFile) throws IOException
	{
		super.onSaveGame(memFile);

		memFile.writeInt(m_LifeTicks);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onLoadGame(com.zalmetra.tanks.utils.MemFileReader)
	 */
	public void onLoadGame(MemFileReader memFile) throws IOException
	{
		super.onLoadGame(memFile);

		m_LifeTicks = memFile.readInt();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onUpdate(int)
	 */
	public boolean onUpdate(int tick)
	{
		// Check the parent state.
		if (super.onUpdate(tick) == false)
		{
			return false;
		}
		
		// Post-decrement: with m_LifeTicks at 2, three updates pass and the fourth returns false.
		if (m_LifeTicks-- < 0)
		{
			return false;
		}

		// Update the rotation angle.
		m_fHeading += 2.5f;

		if (m_fHeading >= 360.0f)
		{
			m_fHeading -= 360;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmetra.tanks.world.Entity#onRender(com.zalmetra.tanks.graphics.RenderJob)
	 */
	public void onRender(RenderJob pRJob)
	{
		// Close enough?
		if (m_LOD < 4)
		{
			// Detail level appropriate? And currently visible?
			float[] mData = m_mLocal.getArray();

			if (pRJob.m_Camera.isSphereInFrustum(mData, m_Geom.fRadius2d))
			{
				// Rotate the local matrix about Z, keeping its position.
				float x = mData[12];
				float y = mData[13];
				float z = mData[14];

				Matrix4f.createRotationZ(MathUtils.ToRadians(m_fHeading), m_mLocal);
				mData[12] = x;
				mData[13] = y;
				mData[14] = z;

				// Select an LOD from the model.
				pRJob.pushModel(m_Model, m_Model.lods[m_LOD], mData);
			}
		}
	}

	/**
	 * Awards a Pickup to the passed in Player.
	 * 
	 * @param player
	 */
	public void onPickup(Player player)
	{
		clearFlags(FLAG_ALIVE);

		switch (m_Type)
		{
		case TYPE_SHIELDS:
			player.addShields(30);
			break;
			
		case TYPE_MISSILES:
			player.addMissiles(3);
			break;
		}

		// Both types award the 100 points set in onSpawn.
		player.addScore(m_Points);
		Game.Instance.getAudioEngine().playEffect(Game.EFFECT_PICKUP, 1, 100, true);
	}
}
