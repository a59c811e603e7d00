package sab.gt.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import app.camera.CameraSource

import com.google.android.gms.common.images.Size

import app.shared.util.BaseUIUtil

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). Graphics can be added and cleared; values are scaled from the
 * preview size to the full view size.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
   private val lock = Any()
   private var widthScaleFactor = 1.0f
   private var heightScaleFactor = 1.0f
   private var imageWidth = 0
   private var imageHeight = 0
   private val graphics = ArrayList<Graphic>()

   /**
    * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
    * this and implement the [draw] method to define the graphics element. Add instances to
    * the overlay using [GraphicOverlay.addGraphic].
    */
   abstract class Graphic(private val overlay: GraphicOverlay) {
      private val context: Context = overlay.getContext()

      /** Draw the graphic on the supplied canvas. */
      abstract fun draw(canvas: Canvas)

      fun getOverlayContext(): Context {
         return context
      }
   }

   fun addGraphic(graphic: Graphic) {
      synchronized(lock) { graphics.add(graphic) }
   }

   fun clear() {
      synchronized(lock) { graphics.clear() }
      // postInvalidate is used so clear may be called from any thread, including the camera
      // thread.
      postInvalidate()
   }

   /**
    * Adjusts a horizontal value of the supplied value from the preview scale to the view scale.
    */
   fun scaleX(horizontal: Float): Float {
      return horizontal * widthScaleFactor
   }

   /**
    * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
    */
   fun scaleY(vertical: Float): Float {
      return vertical * heightScaleFactor
   }

   /**
    * Scales the supplied rect from the preview scale to the view scale.
    */
   fun translateRect(rect: Rect): RectF {
      return RectF(
         scaleX(rect.left.toFloat()),
         scaleY(rect.top.toFloat()),
         scaleX(rect.right.toFloat()),
         scaleY(rect.bottom.toFloat())
      )
   }

   public override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      if (imageWidth > 0 && imageHeight > 0) {
         // Scale factors are recomputed on every draw from the current view size, so they follow
         // resizes. Example: a 480 px preview width in a 1080 px wide view gives 2.25. Until
         // camera info is set, the factors stay at 1.0.
         widthScaleFactor = width.toFloat() / imageWidth.toFloat()
         heightScaleFactor = height.toFloat() / imageHeight.toFloat()
      }
      // Drawing holds the same lock as addGraphic and clear, so the list cannot change during
      // iteration.
      synchronized(lock) {
         for (graphic in graphics) {
            graphic.draw(canvas)
         }
      }
   }

   fun setCameraInfo(cameraSource: CameraSource) {
      // With no preview size yet, the previous dimensions are kept, and so are the scale factors.
      val previewSize: Size = cameraSource.previewSize ?: return
      if (BaseUIUtil.isPortraitOrientation(getContext())) {
         // In portrait the sensor's preview is rotated, so width and height are swapped to match
         // the view's orientation.
         imageWidth = previewSize.height
         imageHeight = previewSize.width
      } else {
         imageWidth = previewSize.width
         imageHeight = previewSize.height
      }
   }
}
