/*
 * Turns a destroyed entity's model into flying parts that spin, fall under gravity and vanish.
 * CreateExploding fills the shared random tables that start samples, so it must run before any
 * start; until then the tables hold zeros. start gives each model part a Piece seeded with the
 * source transform, and onUpdate moves the live pieces on each call. Once every piece has landed,
 * onUpdate reports false so the owning list despawns the entity. Save and load handle the same
 * per-piece fields in the same order.
 */
package com.zalmetra.tanks.world;

import com.zalmetra.tanks.graphics.Model;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.utils.MemFileWriter;

import java.io.IOException;
import java.util.Random;

import net.rim.device.api.math.Matrix4f;
import net.rim.device.api.math.Vector3f;

public class Exploding extends Entity
  {
  /**
   * start indexes m_Pieces by model part, so a model with more than 20 parts throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final int MAX_PIECES             = 20;
  private static final int RAND_NUM_UNITVECS      = 128;
  /**
   * Both table sizes are powers of two, so ANDing any int with these masks, even a negative one,
   * gives a valid index, e.g. 0 to 511 for the streams.
   */
  private static final int RAND_NUM_UNITVECS_MASK = RAND_NUM_UNITVECS - 1;
  private static final int RAND_STREAM_SIZE       = 512;
  private static final int RAND_STREAM_SIZE_MASK  = RAND_STREAM_SIZE - 1;

  private static final Random Rand              = new Random();

  private static final float[]  RandStream0     = new float[RAND_STREAM_SIZE];
  private static final float[]  RandStream1     = new float[RAND_STREAM_SIZE];
  private static final float[]  RandStream2     = new float[RAND_STREAM_SIZE];
  private static final float[]  RandStream3     = new float[RAND_STREAM_SIZE];
  /**
   * Holds 128 unit vectors stored as consecutive x, y, z triples.
   */
  private static final float[]  RandUnitVecs    = new float[RAND_NUM_UNITVECS * 3];

  public  int     m_NumPieces;
  public  Piece[] m_Pieces;

  // -- Statics
  private static void MakeRandStream(float[] vStream,float fMin,float fMax)
    {
    // Values rise in equal steps from fMin and stop one step short of fMax; for -0.05 to 0.05 the
    // step is 0.1/512, about 0.0002.
    float fDelta = (fMax - fMin) / (float)RAND_STREAM_SIZE;
    float fValue = fMin;
    for(int i=0;i<RAND_STREAM_SIZE;i++)
      {
      vStream[i] = fValue;
      fValue += fDelta;
      }
    }

  // -- Methods
  public Exploding()
    {
    m_RTTI   = RTTI_EXPLODE;
    // pre-allocate all pieces
    m_Pieces = new Piece[MAX_PIECES];
    for(int i=0;i<MAX_PIECES;i++)
      m_Pieces[i] = new Piece();
    }

  public static void CreateExploding()
    {
    float x,y,z,d;
    Debug.Println("Exploding.Create:");

    MakeRandStream(RandStream0,-0.05f,0.05f);
    MakeRandStream(RandStream1, 0.05f,0.35f);
    MakeRandStream(RandStream2,-0.60f,0.60f);
    MakeRandStream(RandStream3, 0.20f,0.90f);
    int pos = 0;
    for(int i=0;i<RAND_NUM_UNITVECS;i++)
      {
      x = Rand.nextFloat() - 0.5f;
      y = Rand.nextFloat() - 0.5f;
      z = Rand.nextFloat() - 0.5f;
      // Dividing a random point of the origin-centred cube by its length gives a unit direction.
      d = (float)Math.sqrt((x * x) + (y * y) + (z * z));
      RandUnitVecs[pos++] = x / d;
      RandUnitVecs[pos++] = y / d;
      RandUnitVecs[pos++] = z / d;
      }
    }

  public static void DestroyExploding()
    {
    Debug.Println("Exploding.Destroy:");
    }

  public void start(Entity e)
    {
    m_Model = e.getModel();
    m_NumPieces = m_Model.parts.length;

    setLocal(e.m_mLocal);
    float[] mLocal = m_mLocal.getArray();

    // generate outward force for all pieces; flagged parts get a small velocity and no spin
    for(int i=0;i<m_NumPieces;i++)
      {
      Piece pPiece = m_Pieces[i];
      pPiece.m_Part = m_Model.parts[i];

      float[] vVel = pPiece.m_vVel;
      if(pPiece.m_Part.flags != 0)
        {
        vVel[0] = RandStream0[Rand.nextInt() & RAND_STREAM_SIZE_MASK];
        vVel[1] = RandStream0[Rand.nextInt() & RAND_STREAM_SIZE_MASK];
        vVel[2] = RandStream1[Rand.nextInt() & RAND_STREAM_SIZE_MASK];

        // No spin: angle 0 about a unit axis, whatever an earlier explosion left in this piece.
        pPiece.m_vRotAxis.set(0.0f, 0.0f, 1.0f);
        pPiece.m_fRot = 0.0f;
        pPiece.m_fRotSpeed = 0.0f;
        }
      else
        {
        // Unflagged parts get up to 0.6 per update sideways and 0.2 to 0.9 upward, against 0.05
        // and 0.05 to 0.35 for flagged ones.
        vVel[0] = RandStream2[Rand.nextInt() & RAND_STREAM_SIZE_MASK];
        vVel[1] = RandStream2[Rand.nextInt() & RAND_STREAM_SIZE_MASK];
        vVel[2] = RandStream3[Rand.nextInt() & RAND_STREAM_SIZE_MASK];

        // The masked index times 3 is the offset of one stored x, y, z triple.
        pPiece.m_vRotAxis.set(RandUnitVecs,(Rand.nextInt() & RAND_NUM_UNITVECS_MASK) * 3);
        pPiece.m_fRotSpeed = RandStream2[Rand.nextInt() & RAND_STREAM_SIZE_MASK];
        }

      // Every piece starts from the exploding entity's transform, and onUpdate then moves each
      // copy on its own.
      System.arraycopy(mLocal, 0, pPiece.m_mLocal, 0, 16);
      }
    }

  @Override
  public void onSpawn(int type)
    {
    super.onSpawn(type);
    }

  @Override
  public void onSaveGame(MemFileWriter mem) throws IOException
    {
    super.onSaveGame(mem);

    // m_NumPieces is not written, because onLoadGame recomputes it from the model, so the write
    // order here must match the reads there exactly.
    for(int i=0;i<m_NumPieces;i++)
      {
      Piece piece = m_Pieces[i];
      piece.m_Part = m_Model.parts[i];
      mem.writeVector3f(piece.m_vVel);
      mem.writeFloat(piece.m_fRot);
      mem.writeMatrix4x3f(piece.m_mLocal);
      mem.writeMatrix4x3f(piece.m_mRot);
      mem.writeVector3f(piece.m_vRotAxis);
      mem.writeFloat(piece.m_fRotSpeed);
      }
    }

  @Override
  public void onLoadGame(MemFileReader mem) throws IOException
    {
    super.onLoadGame(mem);

    // Relies on m_Model being set by super.onLoadGame, since the piece count and parts come from
    // it.
    m_NumPieces = m_Model.parts.length;
    for(int i=0;i<m_NumPieces;i++)
      {
      Piece piece = m_Pieces[i];
      piece.m_Part = m_Model.parts[i];
      mem.readVector3f(piece.m_vVel);
      piece.m_fRot = mem.readFloat();
      mem.readMatrix4x3f(piece.m_mLocal);
      mem.readMatrix4x3f(piece.m_mRot);
      mem.readVector3f(piece.m_vRotAxis);
      piece.m_fRotSpeed = mem.readFloat();
      }
    }

  @Override
  public boolean onUpdate(int ticks)
    {
    // With FLAG_ALIVE clear the entity reports itself dead and its list despawns it on the first
    // update.
    if((m_Flags & FLAG_ALIVE) != 0)
      {
      float[] vec;
      // Counts pieces still moving; when it stays 0, false is returned and EntityList.update
      // despawns this entity.
      int active = 0;
      for(int i=0;i<m_NumPieces;i++)
        {
        Piece piece = m_Pieces[i];
        if(piece.m_Part != null)
          {
          vec = piece.m_vVel;
          float x = vec[0];
          float y = vec[1];
          float z = vec[2];

          // simple gravity implementation (a piece at or below z -4 is finished)
          vec = piece.m_mLocal;
          // Velocity is applied before the ground test, so a piece is removed on the update that
          // carries it to z -4 or below.
          vec[12] += x;
          vec[13] += y;
          vec[14] += z;
          if(vec[14] <= -4.0f)
            piece.m_Part = null; // finished
          else
            {
            x *= 0.98f;
            y *= 0.98f;
            // Each update damps sideways speed by 2% and lowers vertical speed by 0.02. A piece
            // launched up at 0.2 rises 0.2, 0.18, 0.16 and so on for ten updates before it starts
            // falling.
            z -= 0.02f; // gravity

            piece.m_fRotSpeed *= 0.95f; // slow down
            // The matrix uses the angle from before this update's advance, so m_mRot lags m_fRot
            // by one step.
            Matrix4f.createRotation(piece.m_vRotAxis,piece.m_fRot,piece.m_mRot);
            piece.m_fRot += piece.m_fRotSpeed;

            // store new vel
            vec = piece.m_vVel;
            vec[0] = x;
            vec[1] = y;
            vec[2] = z;
            active++;
            }
          }
        }
      return(active != 0);
      }
    return(false);
    }

  @Override
  public void onRender(RenderJob rJob)
    {
    rJob.pushExploding(this,m_Model);
    }

  // -- Types
  public final static class Piece
    {
    /**
     * Null marks a finished piece, which onUpdate skips.
     */
    public Model.Part          m_Part;
    public float[]             m_vVel     = new float[3];     // leftover velocity
    public float               m_fRot     = 0.0f;
    /**
     * Elements 12, 13 and 14 hold the piece's position, which m_vVel moves each update.
     */
    public float[]             m_mLocal   = new float[16];
    public Matrix4f            m_mRot     = new Matrix4f();
    public Vector3f            m_vRotAxis = new Vector3f();
    public float               m_fRotSpeed;
    }
  }
