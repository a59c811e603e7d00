// Stand-in for com.miteksystems.renbedex.params.CameraParamMgr of the cheque-capture SDK (served
// by no registry): the capture settings read from the job's JSON. Only the members the tree calls.
package com.miteksystems.renbedex.params;

import org.json.JSONObject;

public class CameraParamMgr {
    private final JSONObject params;

    public CameraParamMgr(JSONObject params) {
        this.params = params != null ? params : new JSONObject();
    }

    /** JPEG quality, 0-100. */
    public int getImageQuality() {
        return params.optInt("ImageQuality", 90);
    }

    /** The longest side of the saved image in pixels. */
    public int getImageDimensionMax() {
        return params.optInt("ImageDimensionMax", 1600);
    }

    /** 1 to use the front camera. */
    public int getUseFrontCamera() {
        return params.optInt("UseFrontCamera", 0);
    }

    /** The orientation the job asks for (0 any, 1 portrait, 2 landscape). */
    public int getRequestedOrientation() {
        return params.optInt("RequestedOrientation", 0);
    }

    /** Video (automatic capture) mode rather than manual pictures. */
    public boolean isCurrentModeVideo() {
        return params.optInt("CaptureMode", 2) != 1;
    }
}
