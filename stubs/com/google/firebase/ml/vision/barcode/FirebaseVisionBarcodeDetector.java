// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector of Firebase ML vision
// (not served by the registry). It runs the tree's detector implementation (zza, on the barhopper engine) on one
// background thread: each image becomes a frame of its luminance, the results come back as FirebaseVisionBarcode
// through a play-services Task. Only what the tree calls.
package com.google.firebase.ml.vision.barcode;

import android.graphics.ImageFormat;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzsb;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.vision.Frame;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.zzd;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseVisionBarcodeDetector implements Closeable {
    private final zza engine;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        engine = new zza(new BarcodeDetectorOptionsParcel(options.getBarcodeFormats()));
        engine.start();
    }

    /** Finds the barcodes in the image (an NV21 buffer with its metadata) on the worker; the task's listeners run on the main thread. */
    public Task<List<FirebaseVisionBarcode>> detectInImage(final FirebaseVisionImage image) {
        TaskCompletionSource<List<FirebaseVisionBarcode>> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                source.setResult(detect(image));
            } catch (RuntimeException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private List<FirebaseVisionBarcode> detect(FirebaseVisionImage image) {
        FirebaseVisionImageMetadata metadata = image.getMetadata();
        ByteBuffer data = image.getData();
        if (!data.hasArray()) {
            // The engine reads the frame's backing array.
            ByteBuffer copy = ByteBuffer.allocate(data.remaining());
            copy.put(data.duplicate());
            data = copy;
        }
        Frame frame = new Frame.Builder()
                .setImageData(data, metadata.getWidth(), metadata.getHeight(), ImageFormat.NV21)
                .build();
        zzsb frameMetadata = new zzsb(metadata.getWidth(), metadata.getHeight(), metadata.getRotation(), null);
        List<?> found = (List<?>) ObjectWrapper.unwrap(engine.zzb(ObjectWrapper.wrap(frame), frameMetadata));
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        for (Object result : found) {
            barcodes.add(new FirebaseVisionBarcode((zzd) result));
        }
        return barcodes;
    }

    @Override
    public void close() {
        // Stopped on the worker, after the detections already asked for.
        worker.execute(engine::stop);
        worker.shutdown();
    }
}
