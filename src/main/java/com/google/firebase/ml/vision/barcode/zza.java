/*
 * Runs barcode recognition on frames passed through an IObjectWrapper, using a BarhopperV2 engine
 * set to the barcode formats from the options parcel. start() creates the engine once, and stop()
 * closes and drops it. zzb() creates the engine itself if start() was not called, then recognizes
 * either the frame's bitmap or its grayscale bytes. Each result's corners are mapped through the
 * metadata's matrix and written back rotated, and the results are returned as a wrapped list of
 * zzb adapters.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.firebase_ml.zzsb;
import com.google.android.gms.vision.Frame;
import com.google.android.libraries.barhopper.Barcode;
import com.google.android.libraries.barhopper.BarhopperV2;
import com.google.android.libraries.barhopper.RecognitionOptions;
import com.google.firebase.ml.vision.barcode.internal.BarcodeDetectorOptionsParcel;
import com.google.firebase.ml.vision.barcode.internal.IBarcodeDetector;

import java.util.ArrayList;
import java.util.List;

final class zza extends IBarcodeDetector.zza {
  private final RecognitionOptions zzbpd;
  private BarhopperV2 zzbpe;

  public zza(BarcodeDetectorOptionsParcel parcel) {
    this.zzbpd = new RecognitionOptions();
    this.zzbpd.setBarcodeFormats(parcel.zzbps);
  }

  @Override
  public final void start() {
    if (this.zzbpe != null) {
      Log.w("BarcodeDetectorImpl", "Barcode engine has been started already.");
      return;
    }
    zzbpe = new BarhopperV2();
    this.zzbpe.create();
  }

  @Override
  public final void stop() {
    if (this.zzbpe != null) {
      this.zzbpe.close();
      // Clearing the field lets a later start() or zzb() build a fresh engine; calling stop()
      // again does nothing.
      this.zzbpe = null;
    }
  }

  @Override
  public final IObjectWrapper zzb(IObjectWrapper wrapper, zzsb metadata) {
    if (this.zzbpe == null) {
      Log.w("BarcodeDetectorImpl", "Start method should be called first before detection.");
      this.zzbpe = new BarhopperV2();
      this.zzbpe.create();
    }

    Barcode[] barcodes;
    Frame frame = (Frame)ObjectWrapper.unwrap(wrapper);

    // A bitmap takes priority; the grayscale buffer path takes its width and height from the
    // metadata, not the frame.
    if (frame.getBitmap() != null) {
      barcodes = zzbpe.recognize(frame.getBitmap(), zzbpd);
    } else {
      barcodes = zzbpe.recognize(metadata.width, metadata.height, frame.getGrayscaleImageData().array(), zzbpd);
    }
    List barcodesList = new ArrayList();
    Matrix touchMapper = metadata.zzqo();
    for (Barcode barcode : barcodes) {
      if (barcode.cornerPoints != null && touchMapper != null) {
        // Corners are flattened as x0,y0,x1,y1,… so mapPoints transforms them all in one call.
        float[] corners = new float[8];
        int i = 0;
        while (i < barcode.cornerPoints.length) {
          corners[(i * 2)] = ((float)barcode.cornerPoints[i].x);
          corners[(i * 2 + 1)] = ((float)barcode.cornerPoints[i].y);
          i++;
        }
        touchMapper.mapPoints(corners);
        int rotationCount = metadata.rotation;
        i = 0;
        while (i < barcode.cornerPoints.length) {
          // Mapped corner i is written into the point at (i + rotation) mod length, in place; with
          // four corners and rotation 1, mapped corner 0 lands in cornerPoints[1] and corner 3 in
          // cornerPoints[0].
          Point point = barcode.cornerPoints[((i + rotationCount) % barcode.cornerPoints.length)];
          point.x = (int)corners[(i * 2)];
          point.y = ((int)corners[(i * 2 + 1)]);
          i++;
        }
      }
      // Barcodes with no corners, or with no matrix, are wrapped unchanged.
      barcodesList.add(new zzb(barcode));
    }
    return ObjectWrapper.wrap(barcodesList);
  }
}
