package camera;

/**
 * Receives the camera's preview frames.
 */
public interface PreviewFrameListener {
    void onPreviewFrame(byte[] data);
}
