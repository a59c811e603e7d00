package app.shared.ui;

import android.view.ScaleGestureDetector;

/**
 * Tracks a pinch scale kept within [minScale, maxScale] and its focus point. Subclasses get begin,
 * change and end events only while canScale() allows them.
 */
abstract public class ScaleGestureHandler implements ScaleGestureDetector.OnScaleGestureListener {

   public final float minScale;
   public final float maxScale;

   public float scale;
   public float focusX;
   public float focusY;

   /**
    * Конструктор
    */
   public ScaleGestureHandler(float minScale,float maxScale) {
      scale=1.0f;
      // Focus -1 means there is no gesture yet.
      focusX=focusY=-1.0f;

      this.minScale=minScale;
      this.maxScale=maxScale;
   }

   /**
    * Событие, вызываемое по окончании жеста масштабирования.
    */
   public abstract void onScaleFinished();

   /**
    * Событие, вызываемое перед началом жеста масштабирования.
    */
   public abstract void onScaleBegun();

   /**
    * Событие, вызываемое при жесте масштабирования.
    */
   public abstract void onScaled();

   /**
    * Разрешает или запрещает выполнение жеста масштабирования.
    */
   public boolean canScale(){

      return true;

   }

   /**
    * Scale multiplies by the detector factor, then is clamped. For example, 1.8 × 1.5 = 2.7 with a
    * max of 2.0 gives 2.0. The focus always updates.
    */
   public final void applyGesture(ScaleGestureDetector detector,boolean updateScale){

      if(updateScale){

         scale*=detector.getScaleFactor();
         scale=Math.max(minScale,Math.min(scale,maxScale));

      }

      focusX=detector.getFocusX();
      focusY=detector.getFocusY();

   }

   /**
    * Устанавливает масштаб равным по умолчанию.
    */
   public void resetScale(){

      scale=1.0f;
      focusX=focusY=-1.0f;

   }

   /**
    * Возвращает масштаб.
    */
   public float getScale(){

      return scale;

   }

   /**
    * Возвращает координату X центра жеста
    * изменения масштаба.
    */
   public float getFocusX(){

      return focusX;

   }

   /**
    * Возвращает координату Y центра жеста
    * изменения масштаба.
    */
   public float getFocusY(){

      return focusY;

   }

   /**
    * Устанавливает масштаб и координаты центра
    * жеста изменения масштаба.
    */
   public void setState(float scale,float focusX,float focusY){

      // Not clamped, so callers must pass a value inside the range.
      this.scale=scale;
      this.focusX=focusX;
      this.focusY=focusY;

   }

   @Override
   public boolean onScale(ScaleGestureDetector detector){

      if(canScale()){

         applyGesture(detector,true);
         onScaled();

      }

      // Always returns true, so the detector resets its factor even while scaling is blocked.
      return true;

   }

   @Override
   public boolean onScaleBegin(ScaleGestureDetector detector){

      if(canScale()){

         // Only the focus is recorded at the start; the scale stays as it is.
         applyGesture(detector,false);
         onScaleBegun();

         return true;

      }

      // Returning false stops the detector from tracking this gesture.
      return false;

   }

   @Override
   public void onScaleEnd(ScaleGestureDetector detector){

      // canScale is checked again here, so end fires only if scaling is still allowed.
      if(canScale()){

         onScaleFinished();

      }

   }

}
