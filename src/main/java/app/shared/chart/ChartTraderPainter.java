package app.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import chart.ChartPaintSettings;
import chart.TimeAxisRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.shared.util.BaseUIUtil;

import app.study.PriceDataSource;
import app.study.SeriesLayout;
import app.study.ValueScaler;

import utils.MessageUtils;

/**
 * Пейнтер для отрисовки линий ChartTraderModel на основном канвасе
 * и передачи ему нажатий. В режиме exit-strategy дополнительно
 * отрисовывает сценарий модели.
 */
public class ChartTraderPainter {

   /**
    * Dash pattern of 6 units drawn followed by 6 units of gap, starting with no phase offset.
    */
   public static final DashPathEffect dashEffect = new DashPathEffect(new float[]{6, 6}, 0);

   public final Paint fillPaint = new Paint();
   /**
    * The shadow layer is drawn 2px right and 2px down with a blur radius of 5, in black at alpha
    * 128 (about 50%).
    */
   public final Paint shadowPaint = new Paint();
   /**
    * The glow has no offset and a blur radius of 13, in black at alpha 110, so it spreads evenly
    * around the shape.
    */
   public final Paint glowPaint = new Paint();
   public final Paint strokePaint = new Paint();
   /**
    * Reused buffer for the model's price range: index 0 is the top, index 1 the bottom.
    */
   public final double[] priceRange = new double[2];

   public final ChartTraderModel controller;

   /**
    * Constructor.
    *
    * @param controller controller
    */
   public ChartTraderPainter(ChartTraderModel controller) {
      this.controller = controller;

      fillPaint.setAntiAlias(true);
      fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      shadowPaint.setAntiAlias(true);
      shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      shadowPaint.setShadowLayer(5f, // Радиус размытия
              2f, 2f, // Сдвиг
              BaseUIUtil.withAlpha(Color.BLACK, 128)); // Полупрозрачный чёрный

      glowPaint.setAntiAlias(true);
      glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      glowPaint.setShadowLayer(13f, // Радиус
              0f, 0f, // Без сдвига
              BaseUIUtil.withAlpha(Color.BLACK, 110)); // Более полупрозрачный

      strokePaint.setAntiAlias(true);
      strokePaint.setColor(BaseUIUtil.withAlpha(Color.GRAY, 180));
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(3);
      strokePaint.setPathEffect(dashEffect);
   }

   /**
    * Adds a group of lines to the result: a single line as is, several lines as one orders group line.
    * The touched state of a group line is copied from the matching group line of the previous paint.
    *
    * @param result   destination lines list
    * @param group    lines belongs to single group
    * @param bounds   location/scope of new added line
    * @param oldLines source - lines from previous paint()
    */
   private void collectGroupedLines(List<ChartTraderLine> result, List<ChartTraderLine> group, RectF bounds, List<ChartTraderLine> oldLines) {
      // An empty group adds nothing, which is the case on the first call from layoutLines.
      if (!group.isEmpty()) {
         var line = group.get(0);

         if (group.size() > 1) {

            // create new line and copy all lines of group into it
            long id = -(result.size() + 1);
            ChartTraderLine combinedLine = new ChartTraderLine.OrdersGroup(group, id);
            combinedLine.getBounds().set(bounds);
            combinedLine.setTouchable(line.isTouchable());
            combinedLine.setFaded(line.isFaded());
            result.add(combinedLine);

            // restore touched state of the previous group line with the same id
            if (oldLines != null) {
               for (var oldLine : oldLines) {
                  if (oldLine.getType() == ChartTraderLineType.orders_group && oldLine instanceof ChartTraderLine.OrdersGroup) {
                     Long oldId = oldLine.getOrderId();
                     if (oldId != null && oldId.longValue() == id) {        // some of previous lines was touched? copy this state
                        ChartTraderLine.OrdersGroup oldGroup = (ChartTraderLine.OrdersGroup) oldLine;
                        var oldOrders = oldGroup.getOrders();
                        // Touched state is carried over only when the old group at the same
                        // position had the same number of orders; otherwise the new group starts
                        // untouched.
                        if (group.size() == oldOrders.size()) {
                           boolean touched = oldGroup.isTouched();
                           combinedLine.setTouched(touched);
                           if (ChartTraderModel.isDebug()) {
                              MessageUtils.logDebug("     copy touched state=" + touched + " to line " + combinedLine);
                           }
                        }
                     }
                  }
               }
            }
         } else {
            result.add(line);
         }
      }
   }

   /**
    * Adjust Y-Scaler.
    * <p>
    *    Widens the y-scaler of the layout so that the prices of all lines and the
    *    price range reported by the model stay visible, then recalculates the y segment.
    *
    * @param layout            series layout
    * @param pixelSize         pixel size
    * @param ds                data source
    */
   public void adjustYScale(SeriesLayout layout, float pixelSize, PriceDataSource ds) {
      List<ChartTraderLine> lines = controller.getLinesCopy();

      // If no lines → nothing to adjust
      int linesNum = lines.size();
      if (linesNum == 0) {
         return;
      }

      // Calculate vertical range in pixels (Y-axis)
      int topY = layout.getTop();
      int bottomY = layout.getBottom();

      boolean isDebug = ChartTraderModel.isDebug();
      if (isDebug) {
         MessageUtils.logDebug("ChartTraderPainter.adjustYScaler() lines.num=" + linesNum + "; topY=" + topY + "; bottomY=" + bottomY);
      }

      // Margin of 1.8 pixel units kept inside the top and bottom edges; with pixelSize 2 that is
      // 3.6px on each side.
      float yOffset = 1.8f * pixelSize;     // pixels to extrude region top-bottom

      // multiplier between prices and scaled values
      long priceScale = controller.getChartScale();

      // minFitPrice/maxFitPrice  calculated by the minimal/maximal price representing
      // min/max of y-axis (minY/maxY at pixel scale)
      ValueScaler yScaler = layout.getCachedRange();
      // Pixel Y grows downward, so the top pixel maps to the highest price and the bottom pixel to
      // the lowest.
      long maxFitY = yScaler.toSource(topY + yOffset);
      long minFitY = yScaler.toSource(bottomY - yOffset);

      double maxFitPrice = maxFitY / (double) priceScale;
      double minFitPrice = minFitY / (double) priceScale;
      if (isDebug) {
         MessageUtils.logDebug(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
      }

      // Find min and max prices from all lines
      double maxPrice = maxFitPrice;
      double minPrice = minFitPrice;
      for (int i = 0; i < linesNum; i++) {
         ChartTraderLine line = lines.get(i);
         var price = line.getEffectivePrice();
         if (isDebug) {
            MessageUtils.logDebug("  [" + i + "] getPriceOrChanged=" + price);
         }
         // Double.MAX_VALUE marks a line with no price; such lines are left out of the range.
         if (price == Double.MAX_VALUE) {
            continue;
         }

         if (price > maxPrice) {
            maxPrice = price;
         }
         if (price < minPrice) {
            minPrice = price;
         }
      }

      if (isDebug) {
         MessageUtils.logDebug(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
      }

      if (controller.getParabolaBounds(ds, priceRange)) {
         maxPrice = Math.max(maxPrice, priceRange[0]);   // top
         minPrice = Math.min(minPrice, priceRange[1]);   // bottom
      }

      // The scaler is rebuilt only when a line or the model range falls outside the current range.
      // The range is only ever widened, never narrowed.
      if (maxPrice != maxFitPrice || minPrice != minFitPrice) { // fit to new range
         if (isDebug) {
            MessageUtils.logDebug("  yScaler need adjustment");
         }

         long maxFitPriceMult = Math.round(maxPrice * priceScale);
         long minFitPriceMult = Math.round(minPrice * priceScale);
         ValueScaler newScaler = new ValueScaler(minFitPriceMult, maxFitPriceMult,
                 (long) (topY + yOffset), (long) (bottomY - yOffset), true);
         layout.setCachedRange(newScaler);

         // recreate y segment
         long maxScaledPrice = newScaler.toSource(topY);
         long minScaledPrice = newScaler.toSource(bottomY);

         var currentScale = controller.getPriceRule().getPriceRule();
         int tickDivisor = currentScale.getDenominator();
         // A tick divisor of zero gives a minimum tick of 0 instead of causing a division by zero.
         var priceMinTick = 0 != tickDivisor ? priceScale / tickDivisor : 0L;
         long nextYSegment = TimeAxisRenderer.niceStep(layout.getHeight(), maxScaledPrice, minScaledPrice, pixelSize, priceMinTick);
         long oldYSegment = layout.getAnchorTime();
         if (isDebug) {
            MessageUtils.logDebug("   oldYSegment=" + oldYSegment + "; new ySegment=" + nextYSegment);
         }

         layout.setAnchorTime(nextYSegment);
      }
   }

   /**
    * Check if we have any Active (focused and not touched) line.
    *
    * @param excludeTouched only select lines ignoring touched one?
    * @return true if found
    */
   public boolean hasActiveLine(boolean excludeTouched) {
      ChartTraderLine focusedLine = controller.getFocusedLine();
      // With excludeTouched set, a focused line that is already touched does not count as active.
      return focusedLine != null && (!excludeTouched || !focusedLine.isTouched());
   }

   /**
    * layout lines with fixing position of close lines
    *
    * @return new lines including group lines (OrdersGroup)
    */
   private List<ChartTraderLine> layoutLines(List<ChartTraderLine> lines, List<ChartTraderLine> oldLines) {

      // sort descending
      Collections.sort(lines, new Comparator<ChartTraderLine>() {
         @Override
         public int compare(ChartTraderLine x, ChartTraderLine y) {
            // Arguments are swapped so the sort runs from highest to lowest price, which in pixels
            // is from top to bottom.
            return Double.compare(y.getEffectivePrice(), x.getEffectivePrice());
         }

      });

      List<ChartTraderLine> result = new ArrayList<>();
      List<ChartTraderLine> group = new ArrayList<>();
      RectF bounds = new RectF();       // location/scope of current group (lines group)

      for (ChartTraderLine line : lines) {

         var lineBounds = line.getBounds();
         // RectF.intersect changes lineBounds to the overlap when the two rectangles overlap. The
         // first line never overlaps because bounds starts empty.
         if (lineBounds.intersect(bounds)) {                // on overlap the line bounds become the intersection
            group.add(line);
            // After each addition the group rectangle is moved to the mean center of its lines, so
            // the next line is tested against the moved rectangle.
            alignRectToLines(group, bounds);
         } else {
            collectGroupedLines(result, group, bounds, oldLines);          // create group line or no changes for simple line
            group = new ArrayList<>();
            group.add(line);
            bounds.set(lineBounds);     // skip anything from previous
         }
      }

      collectGroupedLines(result, group, bounds, oldLines);

      return result;
   }

   /**
    * onTouch
    *
    * @param event      event
    * @param lastTouch  last touch point
    * @return result of the model's touch handling
    */
   public boolean onTouch(MotionEvent event, PointF lastTouch) {

      return controller.onTouchEvent(event, lastTouch);
   }

   /**
    * Paint.
    *
    * @param canvas   canvas
    * @param settings paint-sttting
    * @param layout   layout
    * @param density  density
    * @param theme    theme
    */
   public void paint(Canvas canvas, ChartPaintSettings settings, SeriesLayout layout, float density, ChartTheme theme, PriceDataSource ds, int orderOffsetX, int stopProfitOffsetX) {
      List<ChartTraderLine> lines = controller.getLinesCopy();

      // check if have some lines
      int linesNum = lines.size();
      if (linesNum == 0) {
         // The Y scaler is still handed to the model when there is nothing to draw, so touch
         // handling uses the current scale.
         controller.setYScaler(layout.getCachedRange());
         return;     // no line to draw
      }


      if (ChartTraderModel.isDebug()) {
         MessageUtils.logDebug("ChartTraderPainter.paint() lines.num=" + linesNum);
      }

      // setup text settings
      fillPaint.setTextSize(density);

      // calculate horizontal region
      int clippingLeft = layout.getLeft();
      int clippingRight = settings.getRight();

      // calculate vertical region
      int bottomY = layout.getBottom();
      int topY = layout.getTop();

      // Each save is paired with the restore in finally, so the clip is undone even if a line
      // throws while painting.
      canvas.save();
      try {
         // setup clipping
         canvas.clipRect(clippingLeft, topY, clippingRight, bottomY);

         boolean exitMode = controller.getMode() == ChartView.Mode.exitStrategy;
         if (exitMode) {   // render scenario in Exit-mode
            controller.drawChart(canvas, fillPaint, strokePaint, layout, ds, theme);
         }

         // build regions of lines intersection

         final List<ChartTraderLine> orderLines = new ArrayList<>(); // orders to draw with bbox-intersection layout
         final List<ChartTraderLine> simpleLines = new ArrayList<>(); // position/stoploss/takeprofit lines to draw
         final List<ChartTraderLine> exitLines = new ArrayList<>(); // exit-lines (ordered) to draw first
         ChartTraderLine focusedLine = null;   // focused line (shall be drawn at last)

         // update bbox of lines to support layout
         for (var line : lines) {
            line.updateBounds(settings, layout, density, controller);

            var type = line.getType();
            boolean isOrderAddon = type == ChartTraderLineType.attach_order;    // order addon?
            if (exitMode && isOrderAddon) {
               exitLines.add(line);
               // In exit mode, attach-order lines are taken out before the focus check, so a
               // focused attach-order line is not drawn last.
               continue;    // exit-strategy control lines are separated from simpleLines
            }

            if (line.isFocused()) {
               focusedLine = line;
            } else if (type == ChartTraderLineType.order) {
               orderLines.add(line);
            } else {                            // position/stop/take
               simpleLines.add(line);
            }
         }

         // Grouping runs only for two or more order lines; a single order line is kept as it is.
         List<ChartTraderLine> boxLayoutOrderLines = orderLines.size() > 1 ? layoutLines(orderLines, controller.getOrderLines()) : orderLines; // layout any number of order lines

         // exit lines are painted first, then orders
         List<ChartTraderLine> orders = new ArrayList<>();

         orders.addAll(exitLines);
         orders.addAll(boxLayoutOrderLines);

         // at second step stop/take
         orders.addAll(simpleLines);

         // focused line shall be painted at last
         if (focusedLine != null) {
            orders.add(focusedLine);
         }

         // Order of the list is the painting order: exit lines, orders, stop/take, and the focused
         // line last so it is drawn on top.
         for (var line : orders) {
            line.paint(canvas, fillPaint, shadowPaint, glowPaint, settings, layout, density, theme, controller, orderOffsetX, stopProfitOffsetX);      // paint
         }

         // The model keeps the painted list, and the next layoutLines call reads it to restore
         // group touched state.
         controller.setOrderLines(orders); // store all current lines
      } finally {
         canvas.restore();
      }

      ValueScaler yScaler = layout.getCachedRange();
      controller.setYScaler(yScaler);
      controller.activateIfEnabled();
   }

   // center the rect vertically on the mean center of the lines
   private void alignRectToLines(List<ChartTraderLine> lines, RectF bounds) {

      float totalCenterY = 0f;
      int numLines = 0;

      // calc mean gravity for lines
      for (ChartTraderLine line : lines) {
         totalCenterY += line.getBounds().centerY();
         numLines++;
      }

      // Вычисляем дельту для смещения
      float delta = (totalCenterY / numLines) - bounds.centerY();
      bounds.offset(0, delta); // Перемещение по Y на нужную дельту
   }
}
