// Stand-in for com.google.firebase.ml.vision.barcode.internal.zzd, one detected barcode of
// Firebase ML vision (not served by the registry). Only what the tree calls.
package com.google.firebase.ml.vision.barcode.internal;

import android.graphics.Rect;

public interface zzd {
    Rect getBoundingBox();

    int getFormat();

    String getRawValue();

    int getValueType();
}
