/*
 * Runs a camera barcode scan and returns the first detected code to the caller as an activity
 * result. onCreate builds the camera source on the overlay and hooks observers to a
 * lifecycle-scoped CameraWorkflowModel. onResume asks for camera permission or calls
 * startDetection, which installs a BarcodeAnalyzer and sets the model to DETECTING. The state
 * observer starts the preview on DETECTING and stops it on DETECTED. The barcode observer finishes
 * with RESULT_OK and the raw text. currentWorkflowState is shared by the observer and the
 * lifecycle methods to drop repeated states.
 */
package sab.gt.activity.barcodedetection

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import barcode.BarcodeAnalyzer
import app.camera.CameraSource
import java.io.IOException
import java.util.Objects
import sab.gt.app.R
import sab.gt.camera.CameraSourcePreview
import sab.gt.camera.CameraWorkflowModel
import sab.gt.camera.CameraWorkflowModel.WorkflowState
import sab.gt.camera.GraphicOverlay
import app.shared.util.PermissionsManager
import utils.MessageUtils

class BarcodeScanningActivity : AppCompatActivity() {

    private var cameraSource: CameraSource? = null
    private var preview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null
    private var workflowModel: CameraWorkflowModel? = null
    /**
     * Last state the observer acted on; null or NOT_STARTED means the next DETECTING will be
     * handled.
     */
    private var currentWorkflowState: WorkflowState? = null

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.barcode_scanning_fragment)
        preview = findViewById(R.id.camera_preview)
        graphicOverlay = findViewById<GraphicOverlay>(R.id.camera_preview_graphic_overlay)!!.apply {
            // The camera source is tied to the overlay so the analyzer set in startDetection can
            // draw on it.
            cameraSource = CameraSource(this)
        }
        setUpWorkflowModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraSource?.stop()
        cameraSource = null
    }

    override fun onPause() {
        super.onPause()
        // Resetting here lets the DETECTING set again after onResume pass the equality check in
        // the observer.
        currentWorkflowState = WorkflowState.NOT_STARTED
        stopCameraPreview()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (requestCode == PermissionsManager.readStorageCode) {
            // Only logged; the loop below still checks every returned entry.
            if (permissions.size != 1) MessageUtils.logError("Only one, the CAMERA permission was requested, but number of permissions arrived in onRequestPermissionsResult(... ) is ${permissions.size}")
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && Manifest.permission.CAMERA == permissions[i]
                ) {
                    startDetection()
                    return
                }
            }
            // Reached when the request was denied or cancelled. No result is set, so the caller
            // gets RESULT_CANCELED.
            finish()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        when {
            // If permission is missing, detection waits for onRequestPermissionsResult; if
            // granted, it starts right away on every resume.
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED ->
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), PermissionsManager.readStorageCode)
            else -> startDetection()
        }
    }

    private fun startDetection() {
        workflowModel?.stop()
        // Because of this reset, the DETECTING set two lines later always differs from the stored
        // state and reaches the observer.
        currentWorkflowState = WorkflowState.NOT_STARTED
        // workflowModel must already exist, so setUpWorkflowModel in onCreate has to run before
        // this.
        cameraSource?.setProcessor(BarcodeAnalyzer(graphicOverlay!!, workflowModel!!))
        workflowModel?.setWorkflowState(WorkflowState.DETECTING)
    }

    private fun setUpWorkflowModel() {
        workflowModel = ViewModelProvider(this).get(CameraWorkflowModel::class.java)

        // Observes the workflow state changes, if happens, update the
        // camera preview state.
        workflowModel!!.workflowState.observe(
                this
        ) { workflowState ->
            if (workflowState == null || Objects.equals(currentWorkflowState, workflowState)) {
                return@observe
            }
            currentWorkflowState = workflowState
            MessageUtils.logInfo("Current workflow state: ${workflowState.name}")
            when (workflowState) {
                WorkflowState.DETECTING -> startCameraPreview()
                WorkflowState.DETECTED -> stopCameraPreview()
                else -> {}
            }
        }

        workflowModel!!.detectedBarcode.observe(
                this
        ) { code ->
            if (code != null) {
                // Only the raw value is returned. The caller reads it back with getResult under
                // the BARCODE_TEXT key.
                setResult(RESULT_OK, buildResultIntent(code.rawValue))
                finish()
            }
        }
    }

    private fun startCameraPreview() {
        val workflowModel = this.workflowModel ?: return
        val cameraSource = this.cameraSource ?: return
        // The isRunning check keeps a second DETECTING emission from starting the preview
        // twice.
        if (!workflowModel.isRunning) {
            workflowModel.start()
            preview?.start(cameraSource, this::cameraFailure)
        }
    }

    private fun stopCameraPreview() {
        val workflowModel = this.workflowModel ?: return
        if (workflowModel.isRunning) {
            workflowModel.stop()
            preview?.stop()
        }
    }

    companion object {

        /**
         * Private extra key; callers go through getResult and buildResultIntent rather than using
         * it directly.
         */
        private const val BARCODE_TEXT = "sab.gt.activity.barcodedetection.BarcodeText"

        /**
         * Value 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell a
         * camera failure apart from a scan or a cancel.
         */
        const val RESULT_CAMERA_FAILURE = 1

        @JvmStatic
        fun getResult(result: Intent): String? = result.getStringExtra(BARCODE_TEXT)

        internal fun buildResultIntent(text: String?): Intent {
            return Intent().apply { putExtra(BARCODE_TEXT, text) }
        }

        @JvmStatic
        fun startActivityForResult(fragment: Fragment, requestCode: Int) {
            // The result comes back to this fragment with the given requestCode.
            fragment.startActivityForResult(
                    Intent(fragment.requireContext(), BarcodeScanningActivity::class.java),
                    requestCode
            )
        }
    }

    /**
     * Passed to preview.start as the failure callback. It ends the activity with
     * RESULT_CAMERA_FAILURE instead of leaving a dead preview.
     */
    internal fun cameraFailure(e: IOException) {
        MessageUtils.logErrorWithCause("Failed to start camera preview!", e)
        setResult(RESULT_CAMERA_FAILURE)
        finish()
    }

}
