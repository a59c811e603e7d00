package barcode

import app.barcode.RippleReticleOverlay
import app.camera.FrameProcessorBase
import camera.RippleAnimator
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import sab.gt.camera.CameraWorkflowModel
import sab.gt.camera.CameraWorkflowModel.WorkflowState
import sab.gt.camera.GraphicOverlay
import utils.MessageUtils

/**
 * The scanning screen's frame processor: looks for barcodes in each camera frame, and takes the one under the
 * reticle's center. While none is there the ripple reticle is drawn and the workflow stays DETECTING; a centered
 * barcode moves it to DETECTED and is posted to the model (the screen returns its raw value).
 */
class BarcodeAnalyzer(graphicOverlay: GraphicOverlay, private val workflowModel: CameraWorkflowModel) : FrameProcessorBase() {

    private val detector = FirebaseVision.getInstance().visionBarcodeDetector
    private val rippleAnimator = RippleAnimator(graphicOverlay).apply { start() }

    @Suppress("UNCHECKED_CAST")
    override fun detectInImage(image: FirebaseVisionImage): Task<Any> = detector.detectInImage(image) as Task<Any>

    override fun onDetectionSuccess(image: FirebaseVisionImage, result: Any?, graphicOverlay: GraphicOverlay) {
        // Results that arrive after the preview stopped are dropped.
        if (!workflowModel.isRunning) return

        val barcodes = (result as? List<*>).orEmpty().filterIsInstance<FirebaseVisionBarcode>()
        val barcodeInCenter = barcodes.firstOrNull { barcode ->
            graphicOverlay.translateRect(barcode.boundingBox).contains(graphicOverlay.width / 2f, graphicOverlay.height / 2f)
        }

        graphicOverlay.clear()
        if (barcodeInCenter == null) {
            graphicOverlay.addGraphic(RippleReticleOverlay(graphicOverlay, rippleAnimator))
            workflowModel.setWorkflowState(WorkflowState.DETECTING)
        } else {
            workflowModel.setWorkflowState(WorkflowState.DETECTED)
            workflowModel.detectedBarcode.postValue(CameraWorkflowModel.DetectedBarcode(barcodeInCenter.rawValue))
        }
        graphicOverlay.invalidate()
    }

    override fun onProcessingError(exception: Exception) {
        MessageUtils.logError("Barcode detection failed", exception)
    }

    override fun stop() {
        rippleAnimator.cancel()
        detector.close()
    }
}
