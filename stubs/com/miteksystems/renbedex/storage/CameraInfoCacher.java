// Stand-in for com.miteksystems.renbedex.storage.CameraInfoCacher of the cheque-capture SDK
// (served by no registry): remembers per camera whether sizes were worked out.
package com.miteksystems.renbedex.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class CameraInfoCacher {
    private final SharedPreferences prefs;
    private final int camera;

    public CameraInfoCacher(Context context, int camera) {
        this.prefs = context.getSharedPreferences("renbedex_camera_info", Context.MODE_PRIVATE);
        this.camera = camera;
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key + camera, value).apply();
    }

    public void setPreviewSizeCalculated(boolean value) {
        put("previewSizeCalculated", value);
    }

    public void setPictureSizeCalculated(boolean value) {
        put("pictureSizeCalculated", value);
    }

    public void setResolutionCalculated(boolean value) {
        put("resolutionCalculated", value);
    }
}
