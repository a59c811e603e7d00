// Stand-in for com.google.android.gms.internal.firebase_ml.zzsb, the image metadata parcel of
// Firebase ML vision (firebase-ml-vision, not served by the registry). Only what the tree calls.
package com.google.android.gms.internal.firebase_ml;

import android.graphics.Matrix;

public class zzsb {
    public final int width;
    public final int height;
    /** Rotation in quarter turns (0..3). */
    public final int rotation;
    private final Matrix touchMapper;

    public zzsb(int width, int height, int rotation, Matrix touchMapper) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.touchMapper = touchMapper;
    }

    /** The matrix that maps image points to view points, or null. */
    public Matrix zzqo() {
        return touchMapper;
    }
}
