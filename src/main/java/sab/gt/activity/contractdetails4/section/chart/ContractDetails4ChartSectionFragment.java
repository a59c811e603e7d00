/*
 * Hosts the chart inside a contract-details section. onCreateViewGuarded builds a ChartAdapter
 * subclass inside the chart holder, and later layout passes, bitmap updates and resume all lead to
 * updateChartSizeIfLive, which sizes the chart from the surrounding coordinator layout. Chart
 * state is saved into the chart subscription's bundle on pause, and on resume it is restored from
 * that bundle and the chart is subscribed. A time-zone banner is shown or hidden from persisted
 * settings and the record's restrictChart flag, and its buttons can open the chart settings dialog
 * (id 40) pre-expanded. Touching a trader line opens the order editor, and a chart click opens the
 * full-screen chart.
 */
package sab.gt.activity.contractdetails4.section.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import control.AllowedFeatures;
import control.MarketDataChanges;
import control.Record;
import control.SecurityEventType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import kotlin.Unit;

import orders.OrderRecord2;

import org.json.JSONException;

import app.activity.contractdetails.ContractDetailsHost;
import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment;
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import sab.gt.app.R;
import sab.gt.chart.FullScreenChartActivity;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartLineSelector;
import app.shared.chart.ChartPaintData;
import app.shared.chart.ChartSettingsDialog;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import utils.TextSpanUtils;
import utils.TwsLocalBroadcastObserver;

import app.study.TimeSeriesKey;

/**
 * Contract details section showing the chart.
 */
public class ContractDetails4ChartSectionFragment extends ContractDetails4BaseFragment<ContractDetails4ChartSectionSubscription>
        implements ChartSubscription.ChartPaintFragment, ContractDetailsHost, TimeZoneBannerView.TimeZoneBannerListener {

  /**
   * Created in onCreateViewGuarded; the banner callbacks, onResumeGuarded and the broadcast
   * observer change its visibility.
   */
  TimeZoneBannerView m_chartExchangeTimeZoneDiscoverabilityBannerViewHolder;

  /**
   * Set in onCreateViewGuarded and nulled by onDestroyGuarded or when the record reports
   * restrictChart, so every later use checks for null.
   */
  private ChartAdapter m_chartAdapter;
  private ViewGroup m_chartHolder;
  /**
   * Non-null only while the settings dialog built in onCreateDialog has not been dismissed.
   */
  private ChartSettingsDialog m_chartSettingsDialog;

  @Override
  public ContractDetails4ChartSectionSubscription createSubscriptionImpl(
          BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsState detailsState, Object... subElements) {
    // Extra sub-elements are not used; the section descriptor comes from the fragment logic.
    return new ContractDetails4ChartSectionSubscription(key, fragmentLogic, fragmentLogic.getSectionDescriptor(), detailsState);
  }

  /**
   * Needs a context to build the start intent; when there is none, the request is only logged and
   * dropped.
   */
  public void openOrderEditActivity( final OrderRecord2 orderRecord2, Double price) {
    Context ctx = getContext();
    if (ctx != null) {
      Intent intent = BaseOrderEditFragment.getStartIntent(ctx, orderRecord2, true, price);
      roRwSwitchLogic().launch( intent);
    } else {
      logger().warning("openOrderEditActivity ignored - null context");
    }
  }

  @Override
  public void childNavigation(boolean isClose) {
  }

  /**
   * lineOrderId only appears in the debug log; the order record and price decide what the editor
   * opens.
   */
  private void openOrderEditActivity(Double price, OrderRecord2 orderRecord2, final Long lineOrderId) {
    if (ChartTraderModel.isDebug()) {
      logger().debug( ".openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
    }
    openOrderEditActivity(orderRecord2, price);
  }

  @Override
  public ChartTarget getChartPaintCallback() {
    return m_chartAdapter;
  }

  @Override
  public String loggerName() {
    return "ContractDetails4ChartSectionFragment";
  }

  /**
   * Marks the banner dismissed, then recomputes visibility rather than hiding it outright, so
   * shouldShowPrompt sees the new setting together with the record's restrictChart flag. Does
   * nothing when settings or the chart subscription are missing.
   */
  @Override
  public void onChartExchangeTimeZoneDiscoverabilityBannerDismissClicked() {
    PersistentSettingsApi settings = UserPersistentStorage.getInstance();
    ActivityStateHandler subscription = getChartSubscription();

    if (settings == null || subscription == null) {
      return;
    }

    settings.setChartExchangeBannerDismissedByUser(true);
    m_chartExchangeTimeZoneDiscoverabilityBannerViewHolder.setBannerVisible(
            TextSpanUtils.shouldShowPrompt(Boolean.TRUE.equals(((Record) subscription.getData()).restrictChart())));
  }

  /**
   * Does the same dismissal as the dismiss button, then shows the settings dialog with a flag that
   * onPrepareDialog consumes to expand the chart page straight away.
   */
  @Override
  public void onChartExchangeTimeZoneDiscoverabilityBannerTryItOutClicked() {
    PersistentSettingsApi settings = UserPersistentStorage.getInstance();
    ActivityStateHandler subscription = getChartSubscription();

    if (settings == null || subscription == null) {
      return;
    }

    settings.setChartExchangeBannerDismissedByUser(true);
    m_chartExchangeTimeZoneDiscoverabilityBannerViewHolder.setBannerVisible(
            TextSpanUtils.shouldShowPrompt(Boolean.TRUE.equals(((Record) subscription.getData()).restrictChart())));

    Activity activity = getActivity();

    if (activity != null) {
      Bundle args = new Bundle();
      args.putBoolean("PRE_OPEN_CHART_TIME_ZONE_SETTINGS_PAGE", true);
      // Id 40 is the settings dialog case handled by onCreateDialog and onPrepareDialog.
      activity.showDialog(40, args);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // the settings dialog is refitted to the new configuration
    if (m_chartSettingsDialog != null) {
      m_chartSettingsDialog.refitBottomSheet();
    }
  }

  /**
   * Builds the settings dialog only while a chart adapter exists; otherwise it breaks out to the
   * base class.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
    switch (id) {
      case 40 : {
        if (m_chartAdapter != null) {
          boolean isDarkTheme = ThemeUtils.isDarkMode(activity);

          ChartSettingsDialog dlg = new ChartSettingsDialog(activity, m_chartAdapter, fragmentLogic().getContractData().getRecord(), getSubscription(), isDarkTheme);
          // Removing the dialog on dismiss makes the next showing of id 40 build a fresh dialog
          // bound to the current adapter.
          dlg.setOnDismissListener( dlgInterface -> {
            m_chartSettingsDialog = null;
            activity.removeDialog(40);
          });
          m_chartSettingsDialog = dlg;
          return dlg;
        }
      } break;
    }
    return super.onCreateDialog(id, args, activity);
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate( R.layout.contract_details_4_chart_section, container, false);

    // The banner calls back into this fragment through the TimeZoneBannerListener methods.
    m_chartExchangeTimeZoneDiscoverabilityBannerViewHolder = new TimeZoneBannerView(view.findViewById(R.id.chart_exchange_time_zone_banner), this);

    m_chartHolder = view.findViewById( R.id.chart_holder);

    // The adapter needs a live activity, so view creation fails fast rather than building a chart
    // without one.
    FragmentActivity activity = getActivity();
    if (activity == null) {
      throw new IllegalStateException("Can't init chart. Activity is null");
    }

    // ChartAdapter init
    m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, getChartSubscription(), ChartView.Mode.contractDetails4, fragmentLogic().getContractData().getRecord()) {
      // Detaching the chart view triggers a resize through the same liveness checks as every other
      // resize.
      @Override
      public void onViewDetached() {
        refreshSize();
      }
      public final void refreshSize() {
        refreshChartSize(ContractDetails4ChartSectionFragment.this);
      }
      // Every action picked for a touched line ends in the order editor; the event type is
      // ignored.
      @Override
      public void onTraderLineTouched( final ChartTraderLine line, MotionEvent motionEvent) {
        final ChartView chartView = getChartView();
        ChartLineSelector.ChartLineActionListener listener = new ChartLineSelector.ChartLineActionListener() {
          @Override
          public void onLineAction( final Double price, final OrderRecord2 orderRec, final Long lOrderID, SecurityEventType type) {
            openOrderEditFromLine(ContractDetails4ChartSectionFragment.this, price, orderRec, lOrderID);
          }
          @Override
          public Context context() {
            return ContractDetails4ChartSectionFragment.this.getContext();
          }
        };
        ChartLineSelector.onChartLineClick(listener, line, motionEvent, chartView);
      }

      // After the base handling, a dirty paint result schedules a resize by posting to the holder
      // instead of resizing inline.
      @Override
      public void onBitmapReady( TimeSeriesKey dataKey, ChartPaintData paintData) {
        super.onBitmapReady(dataKey, paintData);
        if (paintData.isDirty()) {
          {
            View holder = ContractDetails4ChartSectionFragment.getChartHolder(ContractDetails4ChartSectionFragment.this);
            holder.post( () -> refreshSize() );
          }
        }
      }
    };

    // The adapter's root view becomes the holder's child; a click on it opens the full-screen
    // chart.
    View chartView = m_chartAdapter.getRootView();
    m_chartHolder.addView(chartView);

    m_chartAdapter.setChartClickListener( view1 -> showFullScreenChart());
    return view;
  }

  /**
   * Upgrade flags are synced with true only when the fragment is not saving instance state;
   * showFullScreenChart syncs them with false before leaving.
   */
  @Override
  public void onDestroyGuarded() {
    if (m_chartAdapter != null) {
      ActivityStateMask states = states();
      m_chartAdapter.destroy();
      if (! states.isSaveInstanceState()) {
        ChartAdapter.syncUpgradeFlags(true);
      }
      m_chartAdapter = null;
    }
  }

  /**
   * Saves into the same subscription bundle that onResumeGuarded restores from.
   */
  @Override
  public void onPauseGuarded() {
    super.onPauseGuarded();
    if (m_chartAdapter != null) {
      m_chartAdapter.saveState(getChartSubscription().getSavedState());
    }
  }

  /**
   * For id 40 the dialog is refreshed from the current chart each time it is shown, and the
   * pre-open key is removed after use so a later showing with the same args does not expand it
   * again.
   */
  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    switch (id) {
      case 40: {
        if (dialog instanceof ChartSettingsDialog) {
          ChartSettingsDialog csd = (ChartSettingsDialog) dialog;
          csd.refreshFromChart();

          // check if we should pre-open the time zone settings page
          if (args != null && args.getBoolean("PRE_OPEN_CHART_TIME_ZONE_SETTINGS_PAGE", false)) {
            args.remove("PRE_OPEN_CHART_TIME_ZONE_SETTINGS_PAGE");
            csd.expandChart();
          }
        }
        return true;
      }

      default:
        return super.onPrepareDialog(id, dialog, args);
    }
  }

  /**
   * Resets order lines and turns chart trading off before restoring the saved chart state. With
   * the chart time zone feature on, a true result from updateWarning also suppresses the chart
   * banner until the next login; otherwise that result is ignored.
   */
  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    final ChartSubscription subscription = getChartSubscription();
    if (subscription != null) {
      if (m_chartAdapter != null) {
        ChartTraderModel chartModel = subscription.getChartModel();

        chartModel.resetOrderLines();
        chartModel.setChartTraderEnabled(false);
        Bundle savedState = subscription.getSavedState();
        m_chartAdapter.restoreState(savedState);
        if (AllowedFeatures.isChartTimeZoneEnabled()) {
          PersistentSettingsApi settings = UserPersistentStorage.getInstance();
          if (settings != null) {
            if (m_chartAdapter.updateWarning(true)) {
              settings.setDoNotShowChartBannerUntilNextLogin(true);
            }
          }
        } else {
          m_chartAdapter.updateWarning(true);
        }

        m_chartExchangeTimeZoneDiscoverabilityBannerViewHolder.setBannerVisible(
                TextSpanUtils.shouldShowPrompt(Boolean.TRUE.equals(((Record) subscription.getData()).restrictChart())));
      }
      // Subscribing and sizing are posted to the holder and run even when the adapter is gone;
      // updateChartSizeIfLive then re-checks the fragment state.
      m_chartHolder.post( () -> {
        subscription.subscribeToChart();
        updateChartSizeIfLive();
      });
    }
  }

  /**
   * Stores the first-seen time only once; later calls leave it unchanged. The value is whole epoch
   * seconds times 1000, so it has no sub-second part.
   */
  @Override
  public void onShownToUser() {
    PersistentSettingsApi settings = UserPersistentStorage.getInstance();

    if (settings != null && !settings.hasFirstTimeUserSeenChartBanner()) {
      ZonedDateTime timestampInUtc = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of("UTC"));
      long timestampInMillis = timestampInUtc.toEpochSecond() * 1000;
      settings.setFirstTimeUserSeenChartBannerMillis(timestampInMillis);
    }
  }

  @Override
  public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(v, savedInstanceState);

    // Wait until the chart holder is laid out, its width after onCreateView is not final
    m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      // Runs once, because it unregisters itself first. It stops if the adapter is already gone;
      // otherwise it requests a layout and resizes 1000 ms later.
      @Override
      public void onGlobalLayout() {
        getChartHolder(ContractDetails4ChartSectionFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (getChartAdapter(ContractDetails4ChartSectionFragment.this) == null) {
          return;
        }
        getChartHolder(ContractDetails4ChartSectionFragment.this).requestLayout();
        // Post a delayed resize
        View view = getChartHolder(ContractDetails4ChartSectionFragment.this);
        view.postDelayed( () -> refreshChartSize(ContractDetails4ChartSectionFragment.this), 1000);
      }
    });

    // Hide the banner once the user has set the chart time zone
    LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
    List<String> actions = ListUtils.asList("sab.gt.CHART_TIME_ZONE_SET_BY_USER");
    Lifecycle lifecycle = lifecycleOwner.getLifecycle();
    // The observer is bound to the view lifecycle, so it stops with the view. Any matching
    // broadcast hides the banner whatever the record says, and the callback returns Unit because
    // it is a Kotlin function type.
    TwsLocalBroadcastObserver twsLocalBroadcastObserver = new TwsLocalBroadcastObserver(actions, (c, i) -> {
      m_chartExchangeTimeZoneDiscoverabilityBannerViewHolder.setBannerVisible(false);
      return Unit.INSTANCE;
    });
    lifecycle.addObserver(twsLocalBroadcastObserver);
  }

  /**
   * A restrictChart value of true tears the chart down, and the adapter stays null until the view
   * is created again, so later record changes are not forwarded.
   */
  @Override
  public void updateFromRecordUi( Record record, MarketDataChanges changes) {
    if (m_chartAdapter != null) {
      Boolean restrictChart = record.restrictChart();
      if (Boolean.TRUE.equals(restrictChart)) {
        logger().warning("got delayed restrictChart flag - hiding chart");
        m_chartAdapter.destroy();
        m_chartAdapter = null;
      }
    }
    if (m_chartAdapter != null) {
      m_chartAdapter.onRecordChanged( record);
    }
  }

  // *********************************************** static accessors ******************************************************************************

  /**
   * Get the {@link ChartAdapter}
   * @param contractDetails4ChartSectionFragment The containing fragment for the chart
   * @return The {@link ChartAdapter} in use by this fragment
   */
  public static ChartAdapter getChartAdapter(ContractDetails4ChartSectionFragment contractDetails4ChartSectionFragment) {
    return contractDetails4ChartSectionFragment.m_chartAdapter;
  }

  /**
   * Get the {@link ViewGroup} containing the chart
   * @param contractDetails4ChartSectionFragment The containing fragment for the chart
   * @return The {@link ViewGroup} for the chart
   */
  public static ViewGroup getChartHolder(ContractDetails4ChartSectionFragment contractDetails4ChartSectionFragment) {
    return contractDetails4ChartSectionFragment.m_chartHolder;
  }

  /**
   * Opens the order editor for a chart line
   * @param contractDetails4ChartSectionFragment The containing fragment for the chart
   * @param price The price from the chart
   * @param orderRec The {@link OrderRecord2} associated with the chart
   * @param lOrderId The order ID from the chart
   */
  public static void openOrderEditFromLine(ContractDetails4ChartSectionFragment contractDetails4ChartSectionFragment, Double price, final OrderRecord2 orderRec, final Long lOrderId) {
    contractDetails4ChartSectionFragment.openOrderEditActivity(price, orderRec, lOrderId);
  }

  /**
   * Updates the chart size if the fragment is live
   * @param contractDetails4ChartSectionFragment The containing fragment for the chart
   */
  public static void refreshChartSize(ContractDetails4ChartSectionFragment contractDetails4ChartSectionFragment) {
    // Used by the adapter subclass and the delayed resize; the liveness checks live in
    // updateChartSizeIfLive.
    contractDetails4ChartSectionFragment.updateChartSizeIfLive();
  }

  /**
   * Goes through getOrCreateSubscription, so calling it can create the section subscription as a
   * side effect.
   */
  private ChartSubscription getChartSubscription() {
    return getOrCreateSubscription().chartSubscription(); // getOrCreateSubscription() -> will create if not yet
  }

  /**
   * Ignored while paused. Upgrade flags are synced with false only when an adapter exists. The
   * full-screen activity is then started with the contract data, and a NameNotFoundException from
   * building the intent is logged, not rethrown.
   */
  private void showFullScreenChart() {
    ActivityStateMask states = states();
    logger().debug( ".showFullScreenChart showFullScreenChart() states: " + states);
    if (! states.isPaused()) {
      if (m_chartAdapter != null) {
        ChartAdapter.syncUpgradeFlags(false);
      }
      try {
        Intent intent = FullScreenChartActivity.createIntent(getActivity(), false, this, fragmentLogic().getContractData());
        startActivity(intent); // sab/gt/chart/FullScreenChartActivity
      } catch (PackageManager.NameNotFoundException e) {
        logger().err(".showFullScreenChart error: " + e, e);
      }
    } else {
      logger().warning( ".showFullScreenChart: ContractDetails4ChartSectionFragment is paused");
    }
  }

  /**
   * Width always comes from the holder. Height starts square and is replaced only when the
   * coordinator, app bar, bottom sheet header, price panel and market data holder are all found.
   * Example: width 1080, coordinator 2000, app bar 600, visible market data 200 and header 100
   * give 2000 - (600 - 200) - 100 = 1500. That is not below 1080 / 4 = 270, so the height stays
   * 1500 with larger charts or halves to 750 without.
   */
  private void updateChartSize() {
    if (m_chartAdapter == null) {
      return;
    }
    int availableWidth = m_chartHolder.getWidth();
    // square chart unless all views of interest are found
    int desiredAvailableHeight = availableWidth;
    logger().debug( ".updateChartSize width=" + availableWidth);

    View parentView = BaseUIUtil.findViewInAncestors( m_chartHolder, R.id.coordinator);
    if (parentView != null) {
      int coordinatorHeight = parentView.getMeasuredHeight();
      View appBarLayout = parentView.findViewById( R.id.appBarLayout);
      if (appBarLayout != null) {
        int appBarMeasuredHeight = appBarLayout.getMeasuredHeight();
        int appBarHeight = appBarLayout.getHeight();

        View bottomSheetHeaderContainer = parentView.findViewById( R.id.bottom_sheet_header_container);
        if (bottomSheetHeaderContainer != null) {
          int bottomSheetHeaderContainerHeight = bottomSheetHeaderContainer.getMeasuredHeight();
          View pricePanel = parentView.findViewById( R.id.pricePanel);
          if (pricePanel != null) {
            int pricePanelHeight = pricePanel.getMeasuredHeight(); // incl. mktDataHolder

            View mktDataHolder = pricePanel.findViewById( R.id.mkt_data_holder);
            if (mktDataHolder != null) {
              int mktDataHolderHeight = 0;
              // A hidden market data holder counts as zero; when visible, its height is taken off
              // the app bar height subtracted below, so the chart gets that space.
              if (mktDataHolder.getVisibility() == View.VISIBLE) {
                mktDataHolderHeight = mktDataHolder.getMeasuredHeight();
              }
              desiredAvailableHeight = coordinatorHeight - (appBarMeasuredHeight - mktDataHolderHeight) - bottomSheetHeaderContainerHeight;
              logger().debug( ".updateChartSize  availableHeight=" + desiredAvailableHeight + " : coordinatorHeight=" + coordinatorHeight
                      + " - (appBarMeasuredHeight=" + appBarMeasuredHeight + " - mktDataHolderHeight=" + mktDataHolderHeight + ")"
                      + " - bottomSheetHeaderContainerHeight=" + bottomSheetHeaderContainerHeight + ";  appBarHeight=" + appBarHeight + "; pricePanelHeight=" + pricePanelHeight);

              boolean largerCharts = AppConfig.instance.getLargerCharts();
              // Tiny case example: a computed height of 200 with width 1080 is below 270, so the
              // height becomes 540 with larger charts or 270 without.
              if (desiredAvailableHeight < (availableWidth / 4)) {
                // tiny chartHolder case - derive the height from the width
                int divider;
                if (largerCharts) {
                  divider = 2;
                } else {
                  divider = 4;
                }
                desiredAvailableHeight = availableWidth / divider; // don't let tiny chartHolder to produce tiny chart
                logger().debug( ".updateChartSize   small availableHeight: largerCharts=" + largerCharts + "; use 1/|" + divider + " of width: " + desiredAvailableHeight);
              } else {
                if (! largerCharts) {
                  desiredAvailableHeight /= 2;
                }
                logger().debug( ".updateChartSize   largerCharts=" + largerCharts + " -> height=" + desiredAvailableHeight);
              }
            }
          }
        }
      }
    }

    m_chartAdapter.setChartSize(availableWidth, desiredAvailableHeight);
  }

  /**
   * Sizes only when the fragment is resumed, added, not destroyed and attached to an activity. Any
   * other state is logged with each condition, so skipped resizes can be traced.
   */
  private void updateChartSizeIfLive() {
    if (isResumed() && isAdded() && ! isDestroyed()) {
      Activity activity = getActivity();
      if (activity != null) {
        updateChartSize();
        return;
      }
    }
    logger().warning( ".updateChartSizeIfLive skipped: isResumed=" + isResumed()+ "; isAdded=" + isAdded() + "; isDestroyed=" + isDestroyed() + "; activity=" + getActivity());
  }
}
