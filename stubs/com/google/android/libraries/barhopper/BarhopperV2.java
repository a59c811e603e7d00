// Stand-in for com.google.android.libraries.barhopper.BarhopperV2, Google's native barcode engine
// (a native library, not served by the registry). The host here (Robolectric) has no such engine:
// recognition finds no barcodes. Only what the tree calls.
package com.google.android.libraries.barhopper;

import android.graphics.Bitmap;

public class BarhopperV2 {
    private boolean open;

    public void create() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Barcode[] recognize(Bitmap bitmap, RecognitionOptions options) {
        if (!open) {
            throw new IllegalStateException("engine not created");
        }
        return new Barcode[0];
    }

    public Barcode[] recognize(int width, int height, byte[] grayscale, RecognitionOptions options) {
        if (!open) {
            throw new IllegalStateException("engine not created");
        }
        return new Barcode[0];
    }
}
