/*
 * Paints one chart frame off the main thread. run reads the target's paint size, draws the painter
 * into a new bitmap and hands a fresh ChartPaintData holding it to target.onBitmapReady.
 * Exceptions and out-of-memory errors become target.showError with a message. cancel may be called
 * from another thread, and painter is volatile so that call sees the current value.
 */
package app.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.contract2.ContractDescriptor;
import app.shared.util.BaseUIUtil;
import app.study.TimeSeriesKey;

import app.compat.AndroidResources;
import res.StringIds2;

import history.TimeSeriesData;

import utils.MessageUtils;

public class ChartBitmapThread extends Thread {

  public ChartTarget target;
  public final ContractDescriptor key;
  public volatile ChartPaintData painter;
  public TimeSeriesData history;
  public final float density;

  public ChartBitmapThread(ChartTarget target, TimeSeriesData history,
                           ContractDescriptor key, ChartPaintData painter, float density) {
    this.target = target;
    this.painter = painter;
    this.history = history;
    this.key = key;
    this.density = density;
    setName("ChartBitmapThread " + key);
  }

  public ContractDescriptor getKey() {
    return key;
  }

  public void cancel() {
    ChartPaintData current = painter;
    if (current != null) {
      current.cancel();
    }
  }

  @Override
  public void run() {
    TimeSeriesKey historyKey = history.getKey();
    try {
      int width = target.getPaintWidth();
      int height = target.getPaintHeight();
      // A zero size, such as ChartAdapter reports before setChartSize, or a cancelled target ends
      // the run with no frame and no error.
      if (width <= 0 || height <= 0 || target.isCancelled(key)) {
        return;
      } else {
        ChartTheme theme = target.getLookAndFeel();
        // ARGB_8888 takes four bytes per pixel and RGB_565 takes two; the larger format is used
        // only when the theme shows labels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, theme.isShowLabels() ?
            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        boolean isCancelled = painter.draw(canvas, width, height, theme, density);
        if (!isCancelled)
          target.onBitmapReady(historyKey, new ChartPaintData(bitmap, painter.getInteraction(), null));
      }
    } catch (Exception e) {
      MessageUtils.logErrorWithCause("Failed to show chart data", e);
      target.showError(ChartAdapter.DEFAULT_MESSAGE, historyKey);
    } catch (OutOfMemoryError e) {
      MessageUtils.logErrorWithCause("Failed to show chart data OutOfMemoryError", e);
      BaseUIUtil.logHeapSizes();
      target.showError(AndroidResources.getString(StringIds2.chart_out_of_memory), historyKey);
    } finally {
      // Dropping these references lets the target, data and painter be collected while the thread
      // object is still held.
      target = null;
      history = null;
      painter = null;
    }
    MessageUtils.logInfo("ChartBitmapThread finished: " + historyKey.getSource());
  }
}
