/*
 * Contract for receiving image frames: process takes a frame buffer, its metadata and an overlay,
 * and stop ends processing.
 */
package app.camera;

import java.nio.ByteBuffer;

import sab.gt.camera.GraphicOverlay;

/**
 * Receives image frames for processing.
 */
public interface FrameProcessor {
  void process(
      ByteBuffer data,
      FrameMetadata frameMetadata,
      GraphicOverlay graphicOverlay);

  void stop();
}
