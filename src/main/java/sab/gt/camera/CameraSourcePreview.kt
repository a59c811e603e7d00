package sab.gt.camera

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import app.camera.CameraSource
import java.io.IOException
import sab.gt.app.R

/**
 * Shows the camera preview on a surface; the camera is started once both a start was requested and
 * the surface exists. A GraphicOverlay child (@id/camera_preview_graphic_overlay) gets the preview
 * size so its graphics line up with the image.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val surfaceView: SurfaceView = SurfaceView(context).apply {
        holder.addCallback(SurfaceCallback())
    }
    private var graphicOverlay: GraphicOverlay? = null
    private var startRequested = false
    private var surfaceAvailable = false
    private var cameraSource: CameraSource? = null
    private var onFailure: ((IOException) -> Unit)? = null

    init {
        addView(surfaceView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        graphicOverlay = findViewById(R.id.camera_preview_graphic_overlay)
    }

    /** Starts the preview of the camera source (now, or as soon as the surface is created). */
    fun start(cameraSource: CameraSource, onFailure: (IOException) -> Unit) {
        this.cameraSource = cameraSource
        this.onFailure = onFailure
        startRequested = true
        startIfReady()
    }

    /** Stops the camera of the running preview. */
    fun stop() {
        cameraSource?.stop()
        cameraSource = null
        startRequested = false
    }

    private fun startIfReady() {
        val source = cameraSource ?: return
        if (startRequested && surfaceAvailable) {
            try {
                source.start(surfaceView.holder)
                graphicOverlay?.setCameraInfo(source)
                startRequested = false
            } catch (e: IOException) {
                onFailure?.invoke(e)
            }
        }
    }

    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(surface: SurfaceHolder) {
            surfaceAvailable = true
            startIfReady()
        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }
    }
}
