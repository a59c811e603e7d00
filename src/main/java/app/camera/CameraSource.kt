package app.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.common.images.Size
import java.io.IOException
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil
import sab.gt.camera.GraphicOverlay
import app.shared.util.BaseUIUtil
import utils.MessageUtils

/**
 * Manages the camera and passes its preview frames to a [FrameProcessor] as fast as it is able
 * to process them.
 */
class CameraSource internal constructor(graphicOverlay: GraphicOverlay) {

    private var camera: Camera? = null

    /**
     * Frame rotation in quarter turns, 0 to 3, passed on in FrameMetadata.
     */
    private var rotation = 0

    private var processor: FrameProcessor? = null

    /**
     * Dedicated thread and associated runnable for passing frames to the processor, as the
     * frames become available from the camera.
     */
    private var processingThread: Thread? = null
    private val frameProcessor = FrameProcessingRunnable()
    /**
     * Guards processor: process, stop and replacement all run under this lock.
     */
    private val lock = Any()

    /**
     * Map to convert between a byte array, received from the camera, and its associated byte buffer.
     */
    private val bufferMap: IdentityHashMap<ByteArray, ByteBuffer> = IdentityHashMap()

    private val overlay = graphicOverlay
    private val context: Context = graphicOverlay.context

    /** Stops the camera and releases the resources of the camera and underlying processor.  */
    fun stop() {
        overlay.clear()
        releaseCamera()
        // Holding the lock keeps process from running while the processor is torn down.
        synchronized(lock) {
            processor?.stop()
        }
    }

    /**
     * Sets the processor that receives the camera frames, stopping the previous one.
     */
    fun setProcessor(processor: FrameProcessor) {
        overlay.clear()
        synchronized(lock) {
            // The old processor is stopped before the new one can receive frames.
            this.processor?.stop()
            this.processor = processor
        }
    }

    /**
     * Opens the camera and applies the user settings.
     *
     * @throws IOException if camera cannot be found or preview cannot be processed
     */
    @Throws(IOException::class)
    private fun openCamera() : Camera {
        // Camera.open returns null when there is no back-facing camera and throws RuntimeException
        // when opening fails; both become IOException.
        val camera = try {
            (Camera.open() ?: throw IOException("There is no back-facing camera."))
        } catch (e: RuntimeException) {
            throw IOException("Fail to open Camera.", e)
        }

        // set camera parameters
        try {
            camera.parameters  = camera.parameters.apply {
                // Must run first: it sets previewSize, which sizes the callback buffers below.
                configurePreviewSize(camera, this)
                configureRotation(camera, this)
                configureFpsRange(camera, this)

                previewFormat = ImageFormat.NV21

                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                } else {
                    MessageUtils.logInfo("Camera auto focus is not supported on this device.")
                }
            }
        } catch (e: Exception) {
            camera.release()
            throw e
        }

        // In buffer mode, frames go only into buffers added with addCallbackBuffer. With none
        // free, frames are dropped.
        camera.setPreviewCallbackWithBuffer(frameProcessor::onPreviewFrame)

        // Several buffers let the camera fill a new frame while one waits and one is processed.
        previewSize?.let {
            camera.addCallbackBuffer(createPreviewBuffer(it))
            camera.addCallbackBuffer(createPreviewBuffer(it))
            camera.addCallbackBuffer(createPreviewBuffer(it))
            camera.addCallbackBuffer(createPreviewBuffer(it))
        }

        return camera
    }

    private fun configurePreviewSize(camera: Camera,parameters: Camera.Parameters) {
        // Long side over short side, to match camera sizes given as width over height. A 1080x1920
        // portrait overlay gives 1920/1080 ≈ 1.78.
        val targetAspectRatio = if (BaseUIUtil.isPortraitOrientation(overlay.context))
            (overlay.height.toFloat()/overlay.width.toFloat())
        else (overlay.width.toFloat()/overlay.height.toFloat())
        val sizePair = findBestSizePair(camera, targetAspectRatio)
            ?: throw IOException("Could not find suitable preview size.")
        val size = sizePair.previewSize
        MessageUtils.logInfo("Camera preview size: $size")
        parameters.setPreviewSize(size.width, size.height)
        previewSize = size

        sizePair.pictureSize?.let {
            MessageUtils.logInfo("Camera picture size: $it")
            parameters.setPictureSize(it.width, it.height)
        }
    }

    /** Sets the display and picture rotation from the device rotation and the camera orientation. */
    private fun configureRotation(camera: Camera, parameters: Camera.Parameters) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val degrees = when (val deviceRotation = windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> {
                MessageUtils.logError("Bad device rotation value: $deviceRotation")
                0
            }
        }

        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(0, cameraInfo)
        // Example: sensor orientation 90, device rotation 0 gives (90 - 0 + 360) % 360 = 90, so
        // rotation is 1. The +360 keeps the result non-negative.
        val angle = (cameraInfo.orientation - degrees + 360) % 360
        rotation = angle / 90
        camera.setDisplayOrientation(angle)
        parameters.setRotation(angle)
    }

    private fun configureFpsRange(camera: Camera, parameters: Camera.Parameters) {
        val fpsRange = findBestFpsRange(camera)
            ?: throw IOException("Could not find suitable preview frames per second range.")
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1])
    }

    private fun createPreviewBuffer(previewSize: Size): ByteArray {
        // NOTE: only work when previewFormat = ImageFormat.NV21
        val bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21)

        // The Long multiply avoids Int overflow. For 640x480 NV21 at 12 bits: 640*480*12/8 =
        // 460800 bytes, plus 1 = 460801.
        val buffer =
            ByteArray(ceil(previewSize.height.toLong() * previewSize.width * bitsPerPixel / 8.0).toInt() + 1)

        // Register the buffer so that frames from the camera can be matched to it.
        val byteBuffer = ByteBuffer.wrap(buffer)
        if (!byteBuffer.hasArray() || !byteBuffer.array().contentEquals(buffer)) {
            throw IllegalStateException("Failed to create valid buffer for camera source.")
        } else {
            // IdentityHashMap matches by reference, so a frame maps to the exact array given to
            // the camera, not to an equal one.
            bufferMap[buffer] = byteBuffer
            return buffer
        }
    }

    /** Closes the camera and stops sending frames to the underlying frame processor.  */
    @Synchronized
    fun releaseCamera() {
        // Clearing running wakes the processing loop so that it exits and join can return.
        frameProcessor.setRunning(false)

        processingThread?.let {
            try {
                // Wait for the thread to complete so that only one processing thread runs at a time.
                it.join()
            } catch (e: InterruptedException) {
                MessageUtils.logError("Frame processing thread interrupted on stop.")
            }
            processingThread = null
        }

        // Stop the preview and detach the callback before release, so no frame arrives for a
        // released camera.
        camera?.let {
            it.stopPreview()
            it.setPreviewCallbackWithBuffer(null)
            try {
                it.setPreviewDisplay(null)
            } catch (e: Exception) {
                MessageUtils.logError("Failed to clear camera preview: $e")
            }
            it.release()
            camera = null
        }
        // The buffers belonged to the released camera. A late frame finds no entry and is skipped.
        bufferMap.clear()
    }

    /**
     * Opens the camera, starts the preview on the given surface and starts frame processing.
     * Does nothing if the camera is already open.
     */
    @Synchronized
    @Throws(IOException::class)
    fun start(surfaceHolder: SurfaceHolder) {
        // A second start while open does nothing.
        if (camera != null) {
            return
        }

        val camera = openCamera()

        // start camera and preview
        try {
            camera.setPreviewDisplay(surfaceHolder)
            camera.startPreview()
        } catch (e: Exception) {
            camera.release()
            throw e
        }
        this.camera = camera

        // start frame processing
        processingThread = Thread(frameProcessor).also {
            // Set before the thread starts; a previous releaseCamera left it false, which would
            // end run immediately.
            frameProcessor.setRunning(true)
            it.start()
        }
    }

    /** Detects and processes frames in background.  */
    private inner class FrameProcessingRunnable: Runnable {
        /**
         * Separate from the outer lock, so the camera callback never waits while a frame is being
         * processed.
         */
        private val lock = Object()
        private var running = true

        private var pendingBuffer: ByteBuffer? = null

        /** Marks the runnable as active/not active. Signals any blocked threads to continue.  */
        fun setRunning(b: Boolean) {
            synchronized(lock) {
                running = b
                lock.notifyAll()
            }
        }

        /**
         * Callback for the camera. Looks up the ByteBuffer for the frame data and hands it to
         * [run] for processing.
         */
        fun onPreviewFrame(data: ByteArray, camera: Camera) {
            synchronized(lock) {
                // Only the newest frame is kept. An unprocessed older one goes back to the camera,
                // so frames drop when processing is slower than capture.
                pendingBuffer?.also {
                    // Return the unprocessed pending frame to the camera.
                    camera.addCallbackBuffer(it.array())
                    pendingBuffer = null
                }

                if (!bufferMap.containsKey(data)) {
                    MessageUtils.logInfo("Skipping frame. Could not find ByteBuffer " + "associated with the image data from the camera.")
                } else {
                    pendingBuffer = bufferMap[data]
                    lock.notifyAll()
                }
            }
        }

        override fun run() {
            while (true) {
                var currentBuffer: ByteBuffer?
                synchronized (lock) {
                    // Loops to guard against spurious wakeups.
                    while (running && pendingBuffer == null) {
                        try {
                            // Wait for the next frame to be received from the camera.
                            lock.wait()
                        } catch (e: InterruptedException) {
                            MessageUtils.logErrorWithCause("Frame processing loop terminated.", e)
                            return
                        }
                    }

                    // Exits on stop even when a frame is pending.
                    if (!running) {
                        return
                    }

                    // Take the pending buffer; it is returned to the camera once processed.
                    currentBuffer = pendingBuffer
                    pendingBuffer = null
                }

                try {
                    // Keeps the processor from being stopped or replaced during process.
                    synchronized (this@CameraSource.lock) {
                        val frameMetadata = FrameMetadata(
                                previewSize!!.width,
                                previewSize!!.height,
                                rotation
                        )

                        currentBuffer?.let { processor?.process(it, frameMetadata, overlay) }
                    }
                } catch (t: Exception) {
                    MessageUtils.logErrorWithCause("Exception thrown from receiver.", t)
                } finally {
                    // The buffer is always returned, even after an exception; otherwise the camera
                    // would run out of buffers and stop delivering frames.
                    currentBuffer?.let { camera?.addCallbackBuffer(it.array()) }
                }
            }
        }

    }

    /**
     * Set while opening the camera, before the processing thread starts; run reads it with !!.
     */
    var previewSize: Size? = null
        private set
    companion object {
        /**
         * Finds the supported preview frame rate range closest to the desired rate.
         */
        private fun findBestFpsRange(camera: Camera): IntArray? {
            val parameters = camera.parameters
            var bestRange: IntArray? = null
            // Sum of distances of both ends from 30000. [15000, 30000] scores 15000 and [30000,
            // 30000] scores 0. Ties keep the first. With no ranges the result is null.
            var currentDiff = Int.MAX_VALUE

            parameters.supportedPreviewFpsRange.forEach {
                val diff = abs(DESIRED_PREVIEW_FPS - it[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) +
                        abs(DESIRED_PREVIEW_FPS - it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
                if (diff < currentDiff) {
                    bestRange = it
                    currentDiff = diff
                }

            }
            return bestRange
        }

        /**
         * Finds the size pair whose preview aspect ratio is closest to the target, preferring the
         * wider preview when the ratios are nearly equal.
         */
        private fun findBestSizePair(camera: Camera, targetAspectRatio: Float): SizePair? {
            val candidatePreviews = CameraPreviewMatcher.matchPreviewSizes(camera)
            var bestPreviewSize: SizePair? = null
            var bestAspectRatio = Float.MAX_VALUE

            candidatePreviews.forEach { current ->
                if (current.previewSize.width !in 400..1920) return@forEach

                val currentAspectRatio = abs(targetAspectRatio - current.previewSize.width / current.previewSize.height.toFloat())

                // Differences within 0.01 count as equal, and the wider preview wins. With target
                // 1.78, 1920x1080 replaces 1280x720.
                if (abs(currentAspectRatio - bestAspectRatio) < 0.01f) {
                    val best = bestPreviewSize
                    if (best == null || best.previewSize.width < current.previewSize.width) {
                        bestPreviewSize = current
                    }
                    return@forEach
                }

                if (currentAspectRatio < bestAspectRatio) {
                    bestAspectRatio = currentAspectRatio
                    bestPreviewSize = current
                }
            }

            // If no preview width is in range, pick the size closest to 640x360.

            if (bestPreviewSize == null) {
                // Fallback by summed width and height distance; 640x480 scores 120.
                val targetWidth = 640
                val targetHeight = 360
                var currentDiffSize = Int.MAX_VALUE
                candidatePreviews.forEach { current ->
                    val diffSize = abs(current.previewSize.width - targetWidth) +
                            abs(current.previewSize.height - targetHeight)
                    if (diffSize < currentDiffSize) {
                        bestPreviewSize = current
                        currentDiffSize = diffSize
                    }
                }
            }
            return bestPreviewSize
        }

        /**
         * Desired preview frame rate, in frames per second scaled by 1000 as the camera reports
         * its ranges.
         */
        const val DESIRED_PREVIEW_FPS = 30000
    }
}
