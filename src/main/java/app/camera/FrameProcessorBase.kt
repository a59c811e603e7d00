/*
 * Runs detection over camera frames one at a time while keeping only the newest waiting frame.
 * process stores each frame as pending and, when no detection is in flight, calls
 * processLatestFrame, which promotes pending to processing, builds an NV21 FirebaseVisionImage and
 * hands it to the subclass's detectInImage. Both task listeners call processLatestFrame again, so
 * work either continues with whatever arrived meanwhile or stops with the processing fields null.
 * Frames arriving during one detection overwrite each other, so only the last of them is ever
 * detected.
 */
package app.camera

import android.graphics.ImageFormat
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import java.nio.ByteBuffer
import sab.gt.camera.GraphicOverlay
import utils.MessageUtils

abstract class FrameProcessorBase : FrameProcessor {
    /**
     * Non-null processing fields mean a detection is in flight; pending fields hold the newest
     * frame not yet started.
     */
    private var processingData: ByteBuffer? = null
    private var pendingData: ByteBuffer? = null

    private var processingMetadata: FrameMetadata? = null
    private var pendingMetadata: FrameMetadata? = null

    abstract fun detectInImage(image: FirebaseVisionImage): Task<Any>

    abstract fun onDetectionSuccess(image: FirebaseVisionImage, result: Any?, graphicOverlay: GraphicOverlay)

    abstract fun onProcessingError(exception: Exception)

    @Synchronized
    override fun process(
        data: ByteBuffer,
        frameMetadata: FrameMetadata,
        graphicOverlay: GraphicOverlay,
    ) {
        // An older pending frame is replaced here and is never detected.
        pendingData = data
        pendingMetadata = frameMetadata
        // Starts work only when idle; otherwise the frame stays pending until the current
        // detection finishes.
        if (processingData == null && processingMetadata == null) {
            processLatestFrame(graphicOverlay)
        }
    }

    // Moves the pending frame into processing; without a pending frame the processor goes idle.
    @Synchronized
    private fun processLatestFrame(graphicOverlay: GraphicOverlay) {
        processingData = pendingData
        processingMetadata = pendingMetadata
        // Clearing pending stops the same frame from being detected twice; if nothing was pending,
        // processing becomes null, which is the idle state process checks.
        pendingData = null
        pendingMetadata = null

        if (processingData == null || processingMetadata == null) {
            return
        }

        val metadata =
            FirebaseVisionImageMetadata.Builder()
                .setFormat(ImageFormat.NV21)
                .setWidth(processingMetadata!!.width)
                .setHeight(processingMetadata!!.height)
                .setRotation(processingMetadata!!.rotation)
                .build()

        val image = FirebaseVisionImage.fromByteBuffer(processingData!!, metadata)
        // Latency is logged only for successful calls, in milliseconds of elapsedRealtime.
        val callStartTime = SystemClock.elapsedRealtime()
        detectInImage(image)
            .addOnSuccessListener { results ->
                val currentTime = SystemClock.elapsedRealtime()
                val latency = currentTime - callStartTime
                MessageUtils.logInfo("FrameProcessorBase - Latency is: $latency")
                onDetectionSuccess(image, results, graphicOverlay)
                // Chaining the next frame from the listeners keeps detections serialized.
                // The failure listener chains too, so a failed detection does not stall later frames.
                processLatestFrame(graphicOverlay)
            }
            .addOnFailureListener { exception ->
                onProcessingError(exception)
                processLatestFrame(graphicOverlay)
            }
    }
}
