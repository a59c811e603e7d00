// Stand-in for com.google.firebase.ml.vision.FirebaseVision of Firebase ML vision (firebase-ml-vision, not
// served by the registry): the entry point that hands out detectors. Only what the tree calls.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    /** A detector for every barcode format. */
    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector() {
        return getVisionBarcodeDetector(new FirebaseVisionBarcodeDetectorOptions.Builder().build());
    }

    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        return new FirebaseVisionBarcodeDetector(options);
    }
}
