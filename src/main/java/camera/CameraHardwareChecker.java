package camera;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the device has a camera.
 */
public class CameraHardwareChecker {
    private final Context context;

    public CameraHardwareChecker(Context context) {
        this.context = context;
    }

    public boolean hasCameraHardware() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
