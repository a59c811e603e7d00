// Stand-in for com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector of Firebase ML
// vision (firebase-ml-vision, not served by the registry); the tree's
// com/google/firebase/ml/vision/barcode/zza.java implements it. Only what the tree calls.
package com.google.firebase.ml.vision.barcode.internal;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzsb;

public interface IBarcodeDetector {
    void start();

    void stop();

    /** Detects barcodes in the wrapped frame; returns the wrapped list of results (zzd). */
    IObjectWrapper zzb(IObjectWrapper frame, zzsb metadata);

    /** The base of detector implementations. */
    abstract class zza implements IBarcodeDetector {
    }
}
