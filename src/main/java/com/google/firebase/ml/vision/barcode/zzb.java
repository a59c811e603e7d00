/*
 * Adapts a recognized Barcode to the zzd interface by reading its bounding box, format, raw value
 * and valueFormat fields directly, with no copying or conversion of the values.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.libraries.barhopper.Barcode;
import com.google.firebase.ml.vision.barcode.internal.zzd;

final class zzb implements zzd {
  private final Barcode zzbpi;

  public zzb(Barcode barcode) {
    this.zzbpi = barcode;
  }

  @Override
  public final Rect getBoundingBox() {
    return zzbpi.getBoundingBox();
  }

  @Override
  public final int getFormat() {
    return zzbpi.format;
  }

  @Override
  public final String getRawValue() {
    return zzbpi.rawValue;
  }

  @Override
  public final int getValueType() {
    return zzbpi.valueFormat;
  }
}
