// Stand-in for com.miteksystems.renbedex.utils.Utils of the cheque-capture SDK (served by no
// registry). Only the members the tree calls; orientation comes from the Android display.
package com.miteksystems.renbedex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public final class Utils {
    private static int cameraId;

    private Utils() {
    }

    public static void setCameraId(int id) {
        cameraId = id;
    }

    /** The display rotation as Surface.ROTATION_*. */
    public static int getDeviceRawOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
    }

    /** Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE. */
    public static int getDeviceBasicOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /** The rotation in degrees that turns the camera image upright on the current display. */
    public static int getCameraRotationDegrees(Context context) {
        int degrees;
        switch (getDeviceRawOrientation(context)) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return (90 - degrees + 360) % 360;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** A frame rotation of 180 or 270 degrees comes upside down. */
    public static boolean needToRotateFrameBy180Degrees(int rotation) {
        return rotation == 180 || rotation == 270 || rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
    }
}
