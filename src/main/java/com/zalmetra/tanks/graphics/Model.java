/*
 * Loads a model from a ".smod" resource through MemFileReader in a fixed order: a Geom, shared
 * vertex, normal and texture-coordinate buffers, up to MAX_LODS levels of detail, and named parts.
 * Each level and part holds an index buffer and a texture looked up by name through
 * Game.Instance.findTexture. Load then builds a fixed-point quad at z=0, sized from the Geom's
 * extents, with matching texture coordinates. All fields stay unset until load has run.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.BufferUtils;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.utils.MemFileReader;
import com.zalmetra.tanks.world.Geom;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

public final class Model {
    private void makeDebugNormals() {
    }

    public String name;

    public static final class LOD {
        public String name;
        public Mesh base;
        public Mesh special;
        /**
         * A nonzero int after the base mesh means a second, special mesh follows in the stream.
         */
        void load(MemFileReader file) throws IOException {
            name = file.readString();
            base = new Mesh();
            base.load(file);
            if (file.readInt() != 0) {
                special = new Mesh();
                special.load(file);
            }
        }
    }

    /**
     * Inside Model, Mesh means this nested class, not the package's Mesh class. The read order in
     * load is the stream layout for every mesh.
     */
    public static class Mesh {
        public String name;
        public Buffer ib;
        public int numIndices;
        public Texture texture;
        void load(MemFileReader file) throws IOException {
            name = file.readString();
            texture = Game.Instance.findTexture(file.readString());
            ib = file.loadShortBuffer(1);
            // This is half the buffer's capacity, so 600 becomes 300.
            numIndices = ib.capacity() >> 1;
        }
    }

    public static final int PART_FLAG_BODY = 1;
    public static final int PART_FLAG_TRACK = 2;

    public static final class Part extends Mesh {
        public int flags;
        public float [] mLocal = new float[16];
        @Override
        void load(MemFileReader file) throws IOException {
            super.load(file);
            file.readMatrix4x3f(mLocal);
            // Flags come only from the part name. body and cargo mark body parts, ltracks and
            // rtracks mark tracks, and any other name leaves 0. name must not be null here.
            flags = 0;
            if (name.equals("body")) {
                flags |= PART_FLAG_BODY;
            } else if (name.equals("cargo")) {
                flags |= PART_FLAG_BODY;
            } else if (name.equals("ltracks")) {
                flags |= PART_FLAG_TRACK;
            } else if (name.equals("rtracks")) {
                flags |= PART_FLAG_TRACK;
            }
        }
    }

    public static final int MAX_LODS = 4;

    public Buffer vb;
    public Buffer nb;
    public Buffer tcb;

    public LOD [] lods;
    public Part [] parts;

    public Geom geom;

    public void load(String szFilename) throws IOException {
        name = szFilename;

        InputStream is = Platform.Instance.openResource(szFilename + ".smod");
        Assert.AssertNotNull(is, "Model.load: not found", szFilename);
        Debug.Println("Found mesh: " + szFilename);

        MemFileReader file = new MemFileReader(is);

        geom = new Geom(file);

        // These reads must stay in this order to match the file layout.
        vb = file.loadFloatBuffer3x();
        nb = file.loadFloatBuffer3x();
        tcb = file.loadFloatBuffer2x();

        // count must be from 1 to MAX_LODS: a larger count overruns the array, and with 0 the fill
        // loop below reads lods[-1].
        int count = file.readInt();
        lods = new LOD[MAX_LODS];
        for (int i = 0; i < count; i++) {
            LOD lod = new LOD();
            lod.load(file);
            lods[i] = lod;
        }
        // Missing LODs reuse the previous one
        for (int i = 0; i < lods.length; i++) {
            // With count 2, lods[2] and lods[3] both refer to lods[1], so callers can index every
            // slot.
            if (lods[i] == null) {
                lods[i] = lods[i - 1];
            }
        }

        count = file.readInt();
        parts = new Part[count];
        for (int i = 0; i < count; i++) {
            Part part = new Part();
            part.load(file);
            parts[i] = part;
        }

        float [] extents = geom.vExtents;
        // Holds four corners of three ints each (48 bytes), in the order (-x,-y), (x,-y), (x,y),
        // (-x,y) at z=0, from the extents converted to fixed point.
        vbShadow = BufferUtils.AllocateDirect(4 * 4 * 3).asIntBuffer();
        vbShadow.put(MathUtils.FloatToFP(-extents[0]));
        vbShadow.put(MathUtils.FloatToFP(-extents[1]));
        vbShadow.put(0);

        vbShadow.put(MathUtils.FloatToFP(extents[0]));
        vbShadow.put(MathUtils.FloatToFP(-extents[1]));
        vbShadow.put(0);

        vbShadow.put(MathUtils.FloatToFP(extents[0]));
        vbShadow.put(MathUtils.FloatToFP(extents[1]));
        vbShadow.put(0);

        vbShadow.put(MathUtils.FloatToFP(-extents[0]));
        vbShadow.put(MathUtils.FloatToFP(extents[1]));
        vbShadow.put(0);
        // Rewinding resets the position to 0 so reads start at the first value.
        vbShadow.rewind();

        // Fixed-point texture coordinates (65536 == 1.0)
        tcbShadow = BufferUtils.AllocateDirect(4 * 4 * 2).asIntBuffer();
        // The corner texture coordinates (0,0), (1,0), (1,1), (0,1) follow the same order as the
        // vertex corners.
        tcbShadow.put(0);
        tcbShadow.put(0);

        tcbShadow.put(65536);
        tcbShadow.put(0);

        tcbShadow.put(65536);
        tcbShadow.put(65536);

        tcbShadow.put(0);
        tcbShadow.put(65536);
        tcbShadow.rewind();
    }

    public IntBuffer vbShadow;
    public IntBuffer tcbShadow;
}
