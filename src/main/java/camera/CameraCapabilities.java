/*
 * Holds one snapshot of camera settings and the values the device supports, either copied from
 * android Camera.Parameters or built from caller-supplied lists. Sizes are stored as Size2, so
 * callers never handle Camera.Size. Setters and putExtra change only this copy.
 * CameraController.setParameters later writes the fields back to a real camera and skips flash
 * mode, focus mode and rotation when they are unset.
 */
package camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 * Camera settings and supported values, read from Android Camera.Parameters or given as lists
 */
public class CameraCapabilities {

    /**
     * Untyped lists: the size lists hold Size2 objects and the mode lists hold Strings, so callers
     * cast what they read.
     */
    public List                supportedPreviewSizes;
    public List                supportedPictureSizes;

    /**
     * When copied from Camera.Parameters, these can be null, because Android returns null for
     * modes the camera does not support.
     */
    public List                supportedFlashModes;
    public List                supportedFocusModes;

    public String              flashMode;
    public String              focusMode;

    public Size2               previewSize;
    public Size2               pictureSize;
    public int                 previewFormat;
    public int                 pictureFormat;

    public int                 jpegQuality;
    /**
     * Integer.MIN_VALUE marks rotation as unset, and CameraController.setParameters applies
     * rotation only when it differs from this value. Neither constructor sets it.
     */
    public int                 rotation = Integer.MIN_VALUE;

    /**
     * Extra integer parameters by key, which CameraController.setParameters copies one by one into
     * Camera.Parameters.
     */
    public JSONObject          extraParams = new JSONObject();

    /**
     * Copies each value from the live parameters and converts Camera.Size results to Size2.
     * Rotation and extras keep their field defaults.
     */
    public CameraCapabilities(Camera.Parameters parameters) {
        supportedPreviewSizes = convertSizes(parameters.getSupportedPreviewSizes());
        supportedPictureSizes = convertSizes(parameters.getSupportedPictureSizes());
        supportedFlashModes = parameters.getSupportedFlashModes();
        supportedFocusModes = parameters.getSupportedFocusModes();
        flashMode = parameters.getFlashMode();
        focusMode = parameters.getFocusMode();
        previewSize = toSize(parameters.getPreviewSize());
        pictureSize = toSize(parameters.getPictureSize());
        previewFormat = parameters.getPreviewFormat();
        pictureFormat = parameters.getPictureFormat();
        jpegQuality = parameters.getJpegQuality();
    }

    /**
     * Keeps the given lists as they are and picks the first entry of each non-empty list as the
     * current value. A null or empty list leaves that value null, and the formats and JPEG quality
     * stay 0.
     */
    public CameraCapabilities(List supportedPreviewSizes, List supportedPictureSizes, List supportedFlashModes, List supportedFocusModes){
        this.supportedPreviewSizes = supportedPreviewSizes;
        this.supportedPictureSizes = supportedPictureSizes;
        this.supportedFlashModes = supportedFlashModes;
        this.supportedFocusModes = supportedFocusModes;

        if(supportedFlashModes != null && !supportedFlashModes.isEmpty()){
            this.flashMode = (String)supportedFlashModes.get(0);
        }

        if(supportedFocusModes != null && !supportedFocusModes.isEmpty()){
            this.focusMode = (String)supportedFocusModes.get(0);
        }

        if(supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()){
            previewSize = (Size2)supportedPreviewSizes.get(0);
        }

        if(supportedPictureSizes != null && !supportedPictureSizes.isEmpty()){
            pictureSize = (Size2)supportedPictureSizes.get(0);
        }
    }

    /**
     * Builds a new list of Size2 in the same order. The input must be non-null and hold only
     * Camera.Size objects, or the loop throws.
     */
    public List convertSizes(List sizes) {
        List ret = new ArrayList();
        for(Object aSize : sizes) {
            Camera.Size size = (Camera.Size)aSize;
            ret.add(new Size2(size.width, size.height));
        }

        return ret;
    }

    public Size2 toSize(Camera.Size size){
        return new Size2(size.width, size.height);
    }

    public String getFlashMode(){
        return flashMode;
    }

    public String getFocusMode(){
        return focusMode;
    }

    public int getJpegQuality(){
        return jpegQuality;
    }

    public JSONObject getExtraParams(){
        return extraParams;
    }

    public int getPictureFormat(){
        return pictureFormat;
    }

    public Size2 getPictureSize(){
        return pictureSize;
    }

    public int getPreviewFormat(){
        return previewFormat;
    }

    public Size2 getPreviewSize(){
        return previewSize;
    }

    public int getRotation(){
        return rotation;
    }

    public List getSupportedFlashModes(){
        return supportedFlashModes;
    }

    public List getSupportedFocusModes(){
        return supportedFocusModes;
    }

    public List getSupportedPictureSizes(){
        return supportedPictureSizes;
    }

    public List getSupportedPreviewSizes(){
        return supportedPreviewSizes;
    }

    /**
     * Stores an int extra. A JSONException from put is only printed and not rethrown.
     */
    public void putExtra(String key, int value){
        try {
            extraParams.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFlashMode(String value){
        flashMode = value;
    }

    public void setFocusMode(String value){
        focusMode = value;
    }

    public void setJpegQuality(int value){
        jpegQuality = value;
    }

    public void setPictureFormat(int format) {
        pictureFormat = format;
    }

    /**
     * Replaces the field with a new Size2 instead of changing the current one, so a Size2 shared
     * with a supported-size list stays unchanged.
     */
    public void setPictureSize(int width, int height) {
        pictureSize = new Size2(width, height);
    }

    public void setPreviewFormat(int format){
        previewFormat = format;
    }

    public void setPreviewSize(int width, int height) {
        previewSize = new Size2(width, height);
    }
}
