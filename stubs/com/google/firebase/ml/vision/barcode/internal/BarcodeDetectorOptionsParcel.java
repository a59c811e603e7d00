// Stand-in for com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel of
// Firebase ML vision (not served by the registry). Only what the tree calls.
package com.google.firebase.ml.vision.barcode.internal;

public class BarcodeDetectorOptionsParcel {
    /** The barcode formats to detect, as a bit mask. */
    public final int zzbps;

    public BarcodeDetectorOptionsParcel(int formats) {
        this.zzbps = formats;
    }
}
