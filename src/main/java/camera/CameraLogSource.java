package camera;

/**
 * The log tag of the camera classes (CameraController uses its class name).
 */
public final class CameraLogSource {
    private CameraLogSource() {
    }
}
