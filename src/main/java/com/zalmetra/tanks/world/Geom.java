package com.zalmetra.tanks.world;

import com.zalmetra.tanks.utils.MemFileReader;

import java.io.IOException;

/*
  This class describes the geometric information about a 3d
  object in the game engine: bounding radii (3d and 2d) for
  simplified intersections, and min/max/extents of the box.
*/
public final class Geom
  {
  public final float    fRadius;
  public final float    fSqrRadius;
  public final float    fRadius2d;
  public final float    fSqrRadius2d;
  public final float[]  vMin;
  public final float[]  vMax;
  public final float[]  vExtents;

  /**
   * x, y and z are half-sizes of a box centred on the origin. For x = 2: min -2, max 2, extent 2.
   */
  public Geom(float radius,float radius2d,float x,float y,float z)
    {
    fRadius      = radius;
    fSqrRadius   = radius * radius;
    fRadius2d    = radius2d;
    fSqrRadius2d = radius2d * radius2d;

    vMin = new float[] { -x,-y,-z };
    vMax = new float[] {  x, y,z };

    vExtents = new float[]{ x,y,z };
    }

  /**
   * Reads eight floats: radius, 2d radius, min xyz, max xyz. Extents are half the span, so min -1
   * and max 3 give 2.
   */
  public Geom(MemFileReader mem) throws IOException
    {
    fRadius      = mem.readFloat();
    fSqrRadius   = fRadius * fRadius;
    fRadius2d    = mem.readFloat();
    fSqrRadius2d = fRadius2d * fRadius2d;

    vMin = new float[] { mem.readFloat(),mem.readFloat(),mem.readFloat() };
    vMax = new float[] { mem.readFloat(),mem.readFloat(),mem.readFloat() };

    vExtents = new float[]{ (vMax[0]-vMin[0])/2.0f,
                             (vMax[1]-vMin[1])/2.0f,
                               (vMax[2]-vMin[2])/2.0f };
    }
  }
