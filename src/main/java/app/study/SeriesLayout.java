/*
 * Holds the pixel box and drawing settings of one series pane, with two ValueScalers: data is
 * queried with bar indices and cachedRange with values. updateVisibleRange uses data to find the
 * bars that overlap the box. extendRange may swap cachedRange for a new scaler. withBounds copies
 * the layout to a new box while sharing both scalers, and the enabled, expanded and highlighted
 * flags decide dragging, grid lines and time labels.
 */
package app.study;

import chart.TimeAxisRenderer;
import text.CoreUtils;

public class SeriesLayout {
   public final int pointSize;
   public final int left;
   public final int right;
   public final int bottom;
   public final int top;
   public final int height;
   public final int sequence;
   public long anchorTime;
   public final int strokeWidth;
   public final int marginX;
   public final int marginY;
   public final int labelCount;
   public final int width;
   public final boolean stacked;
   public boolean enabled = true;
   public boolean expanded;
   public final ValueScaler data;
   public ValueScaler cachedRange;
   public boolean highlighted;
   public ValueFormatter renderer;
   public int firstVisibleIndex;
   public int lastVisibleIndex;
   /**
    * Stays -1 until setBarSpacing is called.
    */
   public float barSpacing = -1.0F;

   /**
    * right and bottom are passed in separately from width and height; withBounds keeps them
    * consistent by deriving them.
    */
   public SeriesLayout(int left, int right, int width, int bottom, int top, int height, long anchorTime, int sequence, boolean stacked, int pointSize, int strokeWidth, int marginX, int marginY, int labelCount, ValueScaler data, ValueScaler cachedRange) {
      this.left = left;
      this.right = right;
      this.width = width;
      this.bottom = bottom;
      this.top = top;
      this.height = height;
      this.anchorTime = anchorTime;
      this.sequence = sequence;
      this.stacked = stacked;
      this.pointSize = pointSize;
      this.strokeWidth = strokeWidth;
      this.marginX = marginX;
      this.marginY = marginY;
      this.labelCount = labelCount;
      this.data = data;
      this.cachedRange = cachedRange;
   }

   public void applyTransform(MinMax minMax) {
      this.cachedRange = this.cachedRange.withRange(minMax);
   }

   public ValueScaler getData() {
      return this.data;
   }

   public int getSequence() {
      return this.sequence;
   }

   public ValueScaler getCachedRange() {
      return this.cachedRange;
   }

   public void setCachedRange(ValueScaler cachedRange) {
      this.cachedRange = cachedRange;
   }

   public long getAnchorTime() {
      return this.anchorTime;
   }

   public void setAnchorTime(long anchorTime) {
      this.anchorTime = anchorTime;
   }

   /**
    * Returns false at once when the choice list has a blank name. Otherwise it scans bars from
    * index 0 until a bar's data pixel passes the list's count. For the first value whose pixel
    * falls below the selected index, it rebuilds cachedRange and stops. It returns true only when
    * axis.canDraw turns false during the scan.
    */
   public boolean extendRange(TimeAxisRenderer axis, ChartType chartType, ChoiceList choiceList) {
      PriceDataSource dataSource = axis.dataSource;
      if(!CoreUtils.isNotBlank(choiceList.getName())) {
         return false;
      } else {
         int choiceValue = choiceList.getSelectedIndex();
         int count = choiceList.getCount();
         int size = dataSource.size();

         for(int index = 0; index < size; ++index) {
            if(!axis.canDraw()) {
               return true;
            }

            if(this.data.toIntPixel(index) > count) {
               return false;
            }

            Tick2 candle = dataSource.getColumn(index);
            long value;
            // LINE and ZBAR take the series value; other chart types take the bar's high.
            if(ChartType.LINE != chartType && ChartType.ZBAR != chartType) {
               value = candle.getHigh();
            } else {
               value = dataSource.getValueAt(index);
            }

            // Long.MAX_VALUE marks a bar with no value, and such a bar is skipped.
            if(value != Long.MAX_VALUE && this.cachedRange.toIntPixel(value) < choiceValue) {
               double minValue = this.cachedRange.getSrcMin();
               double maxValue = this.cachedRange.getSrcMax();
               long minPix = this.cachedRange.getTrgMax();
               // The new target bound is the selected index plus half the axis padding: index 40
               // with padding 10 gives 45. The source range and the old target max are kept.
               long maxPix = (long)((float)choiceValue + axis.getPadding() / 2.0F);
               this.cachedRange = new ValueScaler(minValue, maxValue, maxPix, minPix, true);
               break;
            }
         }

         return false;
      }
   }

   public int getLabelCount() {
      return this.labelCount;
   }

   public int getMarginX() {
      return this.marginX;
   }

   public int getMarginY() {
      return this.marginY;
   }

   public int getPointSize() {
      return this.pointSize;
   }

   public int getStrokeWidth() {
      return this.strokeWidth;
   }

   /**
    * right becomes left + width and bottom becomes top + height. The scalers and the visible range
    * are carried over, while enabled, expanded, highlighted, renderer and barSpacing start from
    * their defaults.
    */
   public SeriesLayout withBounds(int left, int top, int width, int height) {
      SeriesLayout layout = new SeriesLayout(left, left + width, width, top + height, top, height, this.anchorTime, this.sequence, this.stacked, this.pointSize, this.strokeWidth, this.marginX, this.marginY, this.labelCount, this.data, this.cachedRange);
      layout.setVisibleRange(this.firstVisibleIndex, this.lastVisibleIndex);
      return layout;
   }

   public int getFirstVisibleIndex() {
      return this.firstVisibleIndex;
   }

   public int getLastVisibleIndex() {
      return this.lastVisibleIndex;
   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   public boolean isHighlighted() {
      return this.highlighted;
   }

   public int getBottom() {
      return this.bottom;
   }

   public int getHeight() {
      return this.height;
   }

   public int getLeft() {
      return this.left;
   }

   public int getRight() {
      return this.right;
   }

   public int getTop() {
      return this.top;
   }

   public int getWidth() {
      return this.width;
   }

   public void setRenderer(ValueFormatter renderer) {
      this.renderer = renderer;
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   /**
    * Finds the first bar whose right half reaches the left edge and the last bar whose left half
    * reaches back to the right edge, taking half a bar as the scaler's effective scale over 2.
    * With a scale of 10, left at 100 and a bar at pixel 96, that bar counts as visible, since 96 +
    * 5 >= 100.
    */
   public void updateVisibleRange(int tripCount) {
      int last = tripCount - 1;
      float width = this.data.getEffectiveScale() / 2.0F;
      int first = 0;

      int i;
      for(i = 0; i < tripCount; ++i) {
         if(this.data.indexToPixel(i) + width >= (float)this.left) {
            first = i;
            break;
         }
      }

      // If no bar reaches the left edge, first stays 0; if none reaches the right edge, last stays
      // tripCount - 1, so tripCount 0 gives 0 and -1.
      this.firstVisibleIndex = first;

      for(i = last; i >= 0; --i) {
         if(this.data.indexToPixel(i) - width <= (float)this.right) {
            last = i;
            break;
         }
      }

      this.lastVisibleIndex = last;
   }

   public void setVisibleRange(int firstVisibleIndex, int lastVisibleIndex) {
      this.firstVisibleIndex = firstVisibleIndex;
      this.lastVisibleIndex = lastVisibleIndex;
   }

   public float getBarSpacing() {
      return this.barSpacing;
   }

   public void setBarSpacing(float barSpacing) {
      this.barSpacing = barSpacing;
   }

   /** Only the enabled (main) layout takes part in dragging: it sets the drag limits. */
   public boolean isDraggable() {
      return enabled;
   }

   /** Vertical grid lines at the time labels, except in the time band. */
   public boolean isShowGridLines() {
      return !highlighted;
   }

   /** Time labels show on the main series (expanded) and on the time band (highlighted), not on overlays. */
   public boolean isShowTimeLabels() {
      return expanded || highlighted;
   }
}
