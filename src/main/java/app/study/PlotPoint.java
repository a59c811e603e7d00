/*
 * Holds mutable state for one plotted element and its view: size and offset, value range and
 * scale, visibility, and the zoom and pan settings. Most members are plain fields with accessors.
 * setSize and reduceSize also leave one-shot values, which takeQueuedValue and takePendingDelta
 * read once and clear, so a later reader sees each change only once.
 */
package app.study;

public class PlotPoint {
   public int weight;
   public float offset;
   public float size;
   public Float queuedValue;
   public float pendingDelta;
   public Float pendingValue;

   public int getWeight() {
      return this.weight;
   }

   /**
    * Besides storing the size, queues it for takeQueuedValue and drops any pending value.
    */
   public void setSize(float size) {
      this.size = size;
      this.pendingValue = null;
      this.queuedValue = Float.valueOf(size);
   }

   /**
    * The delta replaces the one waiting instead of adding to it: size 10 after reduceSize(3) then
    * reduceSize(2) is 5, with a pending delta of 2.
    */
   public void reduceSize(float delta) {
      this.size -= delta;
      this.pendingDelta = delta;
   }

   public float getOffset() {
      return this.offset;
   }

   public void setOffset(float offset) {
      this.offset = offset;
   }

   public float getSize() {
      return this.size;
   }

   /**
    * Returns null when nothing has been queued since the last take.
    */
   public Float takeQueuedValue() {
      Float v = this.queuedValue;
      this.queuedValue = null;
      return v;
   }

   /**
    * Resets to 0, so a second call without a new reduceSize returns 0.
    */
   public float takePendingDelta() {
      float v = this.pendingDelta;
      this.pendingDelta = 0.0F;
      return v;
   }

   public int count;
   public float minValue;
   public float maxValue;
   public float baseValue;
   public float scaleMax;
   public int scaleIndex;
   public float scaleMin;
   public boolean visible;
   public float anchor;

   public int getCount() {
      return this.count;
   }

   public Float getPendingValue() {
      return this.pendingValue;
   }

   public void setPendingValue(Float pendingValue) {
      this.pendingValue = pendingValue;
   }

   public float getAnchor() {
      return this.anchor;
   }

   public float getMaxValue() {
      return this.maxValue;
   }

   public float getMinValue() {
      return this.minValue;
   }

   public float getScaleMax() {
      return this.scaleMax;
   }

   public int getScaleIndex() {
      return this.scaleIndex;
   }

   public float getBaseValue() {
      return this.baseValue;
   }

   public float getScaleMin() {
      return this.scaleMin;
   }

   public void setMinMax(float min, float max) {
      this.minValue = min;
      this.maxValue = max;
   }

   /**
    * 0 counts as unset, so an anchor of exactly 0 is replaced by the next call.
    */
   public void setAnchorIfUnset(float value) {
      if(this.anchor == 0.0F) {
         this.anchor = value;
      }

   }

   /**
    * Unlike setSize, this overwrites the size without queuing it or clearing the pending value.
    */
   public void setBounds(float size, float baseValue, int picks, int weight) {
      this.size = size;
      this.baseValue = baseValue;
      this.count = picks;
      this.weight = weight;
   }

   public void setScale(float scaleMin, float scaleMax, int scaleIndex) {
      this.scaleMin = scaleMin;
      this.scaleMax = scaleMax;
      this.scaleIndex = scaleIndex;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public boolean isVisible() {
      return this.visible;
   }

   // Zoom and pan state read by the scalers and the time axis renderer.
   public float zoom = 1.0F;
   /** Index of the bar at the left edge (fractional while panning). */
   public float firstBar;
   /** Share of the plot width to drag by once on the next layout, or null. */
   public Float initDragRate;
   /** How far the spot after the last bar reaches past the right edge. */
   public float rightOverhang;
   /** The value axis title is drawn. */
   public boolean drawLabel;
   public float width;
   public float opacity = 1.0F;

   public float getZoom() {
      return this.zoom;
   }

   /** The drag offset is the point's offset. */
   public float getDragOffset() {
      return this.offset;
   }

   public float getFirstBar() {
      return this.firstBar;
   }

   public Float getInitDragRate() {
      return this.initDragRate;
   }

   public void setRightOverhang(float rightOverhang) {
      this.rightOverhang = rightOverhang;
   }

   public boolean isDrawLabel() {
      return this.drawLabel;
   }

   public void setWidth(float width) {
      this.width = width;
   }

   public void setOpacity(float opacity) {
      this.opacity = opacity;
   }
}
