/*
 * Builds and drives one chart screen. The constructor inflates the mode's layout, nests a
 * ChartView in a scroll host with a text overlay beside it, and routes toolbar, label and overlay
 * events to the ChartSubscription. setChartSize sizes the chart area and asks the subscription to
 * subscribe. Finished frames arrive through onBitmapReady, which moves to the main thread and
 * shows either the bitmap or the error overlay. Static helpers keep the AppConfig flags that pick
 * the warning banner or the empty-state stub, and destroy or setPaused make isCancelled true so
 * painting stops.
 */
package app.shared.chart;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import control.AllowedFeatures;
import control.Control;
import control.LoginStateListener;
import control.Record;

import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import app.shared.activity.base.ChartSubscription;
import shared.app.Analytics;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.ui.EdgeAwareScrollableHost;
import app.shared.util.BaseUIUtil;
import app.study.ChartType;
import app.study.TimeSeriesKey;

import res.Drawables;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.BaseLogger;

import java.util.List;

public class ChartAdapter implements ChartTarget {
  public static final String DEFAULT_MESSAGE = AndroidResources.getString(StringIds2.chart_default_message);
  public static final String EMPTY_MESSAGE = AndroidResources.getString(StringIds2.chart_empty_message);

  /**
   * On the first successful result while the chart feature is allowed, it records whether the
   * banner shows, true only when the upgrade state is UPGRADE. It then sets the checked flag, so
   * later results change nothing.
   */
  public static final LoginStateListener UPGRADE_LISTENER = new LoginStateListener() {
    @Override
    public void notifyResult(AllowedFeatures features, boolean ok) {
      if (ok && AllowedFeatures.isTradingViewChartAllowed() && !AppConfig.instance.getTvChartAdChecked()) {
        boolean woUpgrade = BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE;
        AppConfig.instance.setShowTvChartBanner(woUpgrade);
        AppConfig.instance.setTvChartAdChecked(true);
      }
    }

    @Override
    public boolean isReady() {
      return false;
    }
  };

  public final ViewGroup rootView;
  public final View warningView;
  public final ChartView chartView;
  public final ChartTheme lookAndFeel;
  public final TextOverlayView infoView;
  /**
   * Bound to the looper of the thread that builds the adapter, so the work onBitmapReady posts
   * runs on that thread rather than the painting thread.
   */
  public final Handler handler = new Handler();
  public final ChartToolbar toolbar;
  /**
   * Set to null by destroy, so the code below checks it before most uses.
   */
  public ChartSubscription activityCallback;
  /**
   * Set by destroy; together with paused it makes isCancelled true, and it stops runnables already
   * posted by onBitmapReady.
   */
  public boolean destroyed;
  /**
   * Paint size computed in setChartSize and read by ChartBitmapThread as the bitmap size; a width
   * of 0 means no frame is accepted yet.
   */
  public int chartWidth;
  public int chartHeight;
  /**
   * Last size passed to setChartSize, kept so that repeated calls with the same values are
   * skipped.
   */
  public int lastHeight;
  public int lastWidth;
  public final BaseLogger logger;

  public ChartAdapter(Activity activity, ViewGroup parent,
                      boolean nightly, ChartSubscription callback,
                      ChartView.Mode mode, Record record) {
    activityCallback = callback;
    // Inflated with attachToRoot false, so the caller adds rootView to its parent.
    rootView = (ViewGroup) LayoutInflater
        .from(activity).inflate(mode.getChartLayout(), parent, false);
    lookAndFeel = ChartTheme.createAttributeTheme(activity);
    // The overlay is added to chart_content after the scroll wrapper, so it draws above the chart.
    ViewGroup wrapper = new EdgeAwareScrollableHost(activity);
    chartView = new ChartView(activity, nightly);
    chartView.mode(mode);
    chartView.setLookAndFeel(lookAndFeel);
    wrapper.addView(chartView);
    ViewGroup content = rootView.findViewById(ViewIds.chart_content);
    content.setVisibility(View.VISIBLE);
    content.addView(wrapper);
    infoView = new TextOverlayView(activity);
    infoView.setTheme(lookAndFeel);
    content.addView(infoView);
    // One callbacks object serves the toolbar, the chart labels and the overlay; the tag GEAR
    // opens settings and any other tag is passed on as a time series change.
    final ChartCallbacks callbacks = new ChartCallbacks() {
      @Override
      public ChartType getSubscription() {
        return activityCallback.subscribeDefault();
      }

      @Override
      public void onRefresh() {
        if (activityCallback != null)
            activityCallback.panBackward();
      }

      @Override
      public void onMenuAction(String tag) {
        if (tag.equals("GEAR")) {
            showSettingsDialog();
        } else if (activityCallback != null)
            activityCallback.changeTimeSeries(tag);
      }

      @Override
      public void showSettingsDialog() {
        activity.showDialog(40);
      }
    };

    // Without toolbar support the layout's toolbar view is hidden and toolbar stays null, so
    // getToolbarHeight returns 0 and toolbar updates are skipped.
    if (mode.supportToolbar()) {
      ViewGroup main = (ViewGroup) activity.getWindow().getDecorView();
      // The toolbar's chart trader button runs onToolbarCreated, which subclasses see as
      // onViewReady.
      toolbar = new ChartToolbar (main, rootView, callbacks, mode,
          () -> onToolbarCreated(),
          record, nightly);
    } else {
      toolbar = null;
      rootView.findViewById(ViewIds.chart_toolbar).setVisibility(View.GONE);
    }

    chartView.labelListener(callbacks);
    infoView.setClickListener(callbacks);
    warningView = rootView.findViewById(ViewIds.chart_warning);
    logger = new BaseLogger("ChartAdapter");
  }

  /**
   * If the banner flag is set, it is cleared and the tooltip flag takes ok; otherwise a pending
   * tooltip flag is cleared. Example: banner true and ok true give banner false, tooltip true, and
   * a second call then clears the tooltip.
   */
  public static void syncUpgradeFlags(boolean ok) {
    if (AllowedFeatures.isTradingViewChartAllowed()) {
      if (AppConfig.instance.getShowTvChartBanner()) {
        AppConfig.instance.setShowTvChartBanner(false);
        AppConfig.instance.setShowTvChartTooltip(ok);
      } else if (AppConfig.instance.getShowTvChartTooltip())
        AppConfig.instance.setShowTvChartTooltip(false);
    }
  }

  public void onViewDetached() {
  }

  public static void registerUpgradeListener() {
    Control.instance().getCacheManager().addListener(UPGRADE_LISTENER);
  }

  public static void unregisterUpgradeListener() {
    Control.instance().getCacheManager().removeListener(UPGRADE_LISTENER);
  }

  public final void onToolbarCreated() {
    onViewReady();
  }

  /**
   * The chart trader button was pressed: the chart asks for price-select mode. A full-screen
   * chart overrides this to toggle its chart trader.
   */
  public void onViewReady() {
    onPriceSelectRequested();
  }

  /**
   * Price-select mode was asked for. By default the chart trader of this chart is turned on; a
   * host showing the chart embedded opens the full-screen chart in that mode instead.
   */
  public void onPriceSelectRequested() {
    // Turns the chart trader on only while it is off. Nothing happens once destroy has cleared the
    // callback.
    ChartSubscription callback = getCallback();
    if (callback != null && !callback.getChartModel().chartTraderEnabled) {
      callback.getChartModel().setChartTraderEnabled(true);
    }
  }

  public void restoreState(Bundle bundle) {
    chartView.restoreState(bundle);
  }

  public void saveState(Bundle outState) {
    chartView.saveState(outState);
  }

  public void setChartClickListener(View.OnClickListener listener) {
    infoView.setOnClickListener(listener);
    chartView.setOnClickListener(listener);
  }

  /**
   * Returns true only when the banner is shown. With the feature allowed and no banner flag, the
   * banner view is hidden, and a set tooltip flag offers the empty-state stub. With the feature
   * not allowed, nothing changes.
   */
  public boolean updateWarning(boolean connected) {
    if (AllowedFeatures.isTradingViewChartAllowed()) {
      if (AppConfig.instance.getShowTvChartBanner()) {
        showWarningBanner(connected);
        return true;
      } else {
        rootView.findViewById(ViewIds.chart_warning).setVisibility(View.GONE);
        if (AppConfig.instance.getShowTvChartTooltip()) showEmptyState();
      }
    }
    return false;
  }

  public void onEmptyViewShown(View view) {
  }

  public static void onWarningDismissed(View warning, View view) {
    warning.setVisibility(View.GONE);
    syncUpgradeFlags(true);
  }
  public final void showWarningBanner(boolean connected) {
    View root = rootView.findViewById(ViewIds.chart_warning);
    root.setVisibility(View.VISIBLE);
    TextView vWarning = rootView.findViewById(ViewIds.chart_warning_text);
    int size = (int) vWarning.getTextSize();
    String pattern = AndroidResources.getString(StringIds2.chart_warning_pattern);
    // The span below covers pos to pos + 3, the placeholder's three characters: the pattern "A {0}
    // B" gives pos 2 and a span from 2 to 5.
    int pos = pattern.indexOf("{0}");
    if (connected) {
      // Removing {0} from "A {0} B" leaves "A  B", and the second replace collapses it to "A B".
      vWarning.setText(pattern.replace("{0}", "").replace("  ", " "));
    } else {
      // the "{0}" placeholder is replaced by an icon sized to the text
      Drawable drawable = AppCompatResources.getDrawable(rootView.getContext(), Drawables.chart_warning_icon);
      drawable.setBounds(0, 0, size, size);
      DrawableCompat.setTint(drawable, vWarning.getCurrentTextColor());
      Spannable text = new SpannableString(pattern);
      text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), pos, pos + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      vWarning.setText(text);
    }

    View close = rootView.findViewById(ViewIds.chart_warning_close);
    // The close button hides this banner and updates the shared flags through onWarningDismissed.
    close.setOnClickListener(view -> {
      onWarningDismissed(root, view);
    });
  }

  /**
   * If the layout has no empty stub, nothing happens.
   */
  public final void showEmptyState() {
    View stubView = rootView.findViewById(ViewIds.chart_empty_stub);

    if (stubView != null) {
      onEmptyViewShown(stubView);
    }

  }

  /**
   * The chart height is the full height minus bottom padding, toolbar height and the height of a
   * banner that is not GONE. Example: a height of 800, padding 16, toolbar 96 and banner 48 give a
   * chartHeight of 640.
   */
  public void setChartSize(int width, int height) {
    // A 0 by 0 size is ignored, and so is an unchanged size.
    if (width == 0 && height == 0) return;
    if (width == lastWidth && height == lastHeight) return;
    // While paused or destroyed the size is not stored, so the same size sent later is still
    // processed.
    if (isCancelled(null))
      return;
    lastHeight = height;
    lastWidth = width;
    ViewGroup.LayoutParams lp = rootView.getLayoutParams();
    lp.height = height;
    rootView.setLayoutParams(lp);
    int h = height;
    int toolbarHeight = getToolbarHeight();
    if (h < toolbarHeight) {
      getLogger().err("Chart height is set smaller then its toolbar's height.");
    }

    int warningH = warningView != null && warningView.getVisibility() != View.GONE
        ? warningView.getHeight() : 0;
    chartWidth = lastWidth;
    chartHeight = h - rootView.getPaddingBottom() - toolbarHeight - warningH;
    ViewGroup.LayoutParams clp = chartView.getLayoutParams();
    clp.width = chartWidth;
    clp.height = chartHeight;
    chartView.setLayoutParams(clp);
    // Asks for a subscription once the paint size is known.
    if (activityCallback != null)
        activityCallback.subscribeToChart();
  }

  @Override
  public ChartTheme getLookAndFeel() {
    return lookAndFeel;
  }

  @Override
  public void onTraderLineTouched(ChartTraderLine tv, MotionEvent event) {
  }

  @Override
  public void showError(String msg, TimeSeriesKey key) {
    try {
      // When CoreUtils.isNotEmpty rejects the message, DEFAULT_MESSAGE is shown. Exceptions are
      // logged, not thrown, because ChartBitmapThread calls this from its own catch blocks.
      if (!CoreUtils.isNotEmpty(msg)) msg = DEFAULT_MESSAGE;
      // Skipped until a width is known, because onBitmapReady drops any frame while chartWidth is
      // 0.
      if (chartWidth > 0) onBitmapReady(key, new ChartPaintData(msg));
    } catch (Exception e) {
      getLogger().err("Failed to show progress!", e);
    }
  }

  @Override
  public boolean isCancelled(ContractDescriptor key) {
    // The key is ignored: every request counts as cancelled once this adapter is destroyed or
    // paused.
    return destroyed || paused;
  }

  @Override
  public int getPaintWidth() {
    return chartWidth;
  }

  @Override
  public int getPaintHeight() {
    return chartHeight;
  }

  /**
   * A null key is logged and reported, and a zero width drops the frame. Everything else is posted
   * to the handler.
   */
  @Override
  public void onBitmapReady(TimeSeriesKey key, ChartPaintData data) {
    if (key == null) {
      getLogger().err("onBitmapReady ignored - TimeSeriesKey is null", new Exception("trace"));
      Analytics.e(Analytics.Event.EXCEPTION, new Exception("trace"),
          "mp18391: onBitmapReady ignored - TimeSeriesKey is null");
      return;
    }
    if (chartWidth == 0) return;
    handler.post(new Runnable() {
      @Override
      public void run() {
        // destroy may run between the post and this run, so the flag is checked again.
        if (destroyed) return;
        String error = data.getErrorText();
        boolean loading = data.isLoading();
        final boolean canPaint = data.hasBitmap();
        if (Control.isGlobalPaused())
          getLogger().log("onBitmapReady().run() errorText=" + error + "; canPaint=" + canPaint + "; " + key);

        boolean chartVisible = false;
        // Without a bitmap, the chart stays visible only if ChartView takes the error and the key
        // is a pan. Otherwise the overlay and toolbar get the error text and data points.
        if (!canPaint) {
          if (chartView.setErrorMessage(error) && key.getPan().isPan())

            chartVisible = true;

          else {
            if (activityCallback == null ||
                !activityCallback.isActive() || activityCallback.getParams() == null) {
              getLogger().err("NO chartSubscription when processing error. errorText=" + error);
            } else {
              List bars = loadDataPoints(key);
              String name = key.getDisplayName();
              infoView.setLines(error, chartWidth, chartHeight, bars, name);
              if (toolbar != null) toolbar.update(error, loading, bars, key.getIntervalLabel() != null, name, key.getChartType());
            }
          }
        } else {
          // With a bitmap the toolbar gets no error, and the paint data is set even when the
          // subscription is gone.
          if (activityCallback == null) {
            getLogger().err("NO chartSubscription when chart is done (could be painted).");
          } else {
            if (activityCallback.getParams() == null)
              getLogger().err("NO chartSubscription's params when chart is done (could be painted).");
            else if (toolbar != null) {
              List bars = loadDataPoints(key);
              toolbar.update(null, loading, bars, key.getIntervalLabel() != null, key.getDisplayName(), key.getChartType());
            }
          }

          chartView.setChartPaintData(data);
          chartVisible = true;
        }
        BaseUIUtil.setVisibleOrGone(chartView, chartVisible);
        BaseUIUtil.setVisibleOrGone(infoView, !chartVisible);
      }
    });
  }

  private List loadDataPoints(TimeSeriesKey key) {
    return activityCallback.getContractDetails(key);
  }

  public View getRootView() {
    return rootView;
  }

  public ChartSubscription getCallback() {
    return activityCallback;
  }

  public ChartView getChartView() {
    return chartView;
  }

  /**
   * Setting destroyed before tearing down the chart view makes pending work stop. Clearing the
   * callback keeps later frames from reaching the subscription.
   */
  public void destroy() {
    rootView.setVisibility(View.GONE);
    destroyed = true;
    chartView.destroy();
    activityCallback = null;
  }

  public int getToolbarHeight() {
    return toolbar != null ? toolbar.getHeight() : 0;
  }

  public BaseLogger getLogger() {
    return logger;
  }

  /** Set while the screen's chart is handed to another screen (full screen chart) and back. */
  public static boolean shared = true;
  /**
   * Per-instance flag, unlike the static shared flag; setPaused watches its change from true to
   * false.
   */
  public boolean paused;

  public static void setShared(boolean isShared) {
    shared = isShared;
  }

  public static boolean isShared() {
    return shared;
  }

  /**
   * While paused, paint requests for this chart count as cancelled; resuming paints the chart
   * again.
   */
  public void setPaused(boolean paused) {
    // Only a change from paused to running refreshes, so repeated setPaused(false) calls do
    // nothing.
    boolean resumed = this.paused && !paused;
    this.paused = paused;
    if (resumed && activityCallback != null) {
      activityCallback.refreshChart();
    }
  }

  public void onRecordChanged(Record record) {
    if (toolbar != null) toolbar.updateRecord(record);
    if (activityCallback != null) activityCallback.refreshChart();
  }
}
