// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode of Firebase ML vision (not served
// by the registry): one detected barcode, read from the detector's result (internal.zzd). Only what the tree calls.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.firebase.ml.vision.barcode.internal.zzd;

public class FirebaseVisionBarcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final zzd result;

    public FirebaseVisionBarcode(zzd result) {
        this.result = result;
    }

    /** The box around the barcode in the image (empty when the detector gave no corners). */
    public Rect getBoundingBox() {
        return result.getBoundingBox();
    }

    public int getFormat() {
        return result.getFormat();
    }

    /** The text the barcode encodes, as encoded. */
    public String getRawValue() {
        return result.getRawValue();
    }

    public int getValueType() {
        return result.getValueType();
    }
}
