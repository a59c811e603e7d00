// Stand-in for com.google.android.libraries.barhopper.RecognitionOptions of Google's native
// barcode engine (not served by the registry). Only what the tree calls.
package com.google.android.libraries.barhopper;

public class RecognitionOptions {
    private int barcodeFormats;

    /** The formats to look for, as a bit mask. */
    public void setBarcodeFormats(int formats) {
        this.barcodeFormats = formats;
    }

    public int getBarcodeFormats() {
        return barcodeFormats;
    }
}
