/*
 * Describes a model split into pieces, each holding a Model.Part and two sixteen-float matrices,
 * mLocal and mRot; numPieces counts how many entries of the preallocated pool are in use.
 */
package com.zalmetra.tanks.graphics.jobs;

import com.zalmetra.tanks.graphics.Model;

final public class ExplodeJob
{
    public static class Piece
    {
        public Model.Part part;
        public float[] mLocal;
        public float[] mRot;

        public Piece() {
            mLocal = new float[16];
            mRot = new float[16];
        }
    }

    public Piece[] mPieces;
    public int numPieces;
    public Model model;

    public ExplodeJob() {
        // Thirty Piece objects are built up front and reused; a numPieces above 30 would index
        // past the pool.
        mPieces = new Piece[30];
        for ( int i=0; i<mPieces.length; i++ ) {
            mPieces[i] = new Piece();
        }
    }

};
