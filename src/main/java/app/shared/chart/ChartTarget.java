/*
 * Contract between a painting thread and the chart it paints for: the target supplies size, theme
 * and cancellation, and receives finished frames or errors.
 */
package app.shared.chart;

import android.view.MotionEvent;

import app.contract2.ContractDescriptor;
import app.study.TimeSeriesKey;

public interface ChartTarget {
  ChartTheme getLookAndFeel();

  void onTraderLineTouched(ChartTraderLine tv, MotionEvent event);

  void showError(String errorText, TimeSeriesKey key);

  boolean isCancelled(ContractDescriptor key);

  int getPaintWidth();

  int getPaintHeight();

  void onBitmapReady(TimeSeriesKey key, ChartPaintData paintData);
}
