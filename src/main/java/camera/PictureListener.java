package camera;

/**
 * Receives the camera's picture (null when taking it failed).
 */
public interface PictureListener {
    void onPictureTaken(byte[] data);
}
