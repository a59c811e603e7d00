/*
 * Builds and runs a bottom-sheet dialog for changing how the current record's chart is drawn:
 * chart type, bar size or period, several on/off display options, and the chart time zone. The
 * constructor inflates the layout and hides rows the record or feature flags do not allow. It then
 * loads the current chart state through refreshFromChart, and wires the listeners only after that,
 * so loading does not fire them. Most user changes go to a listener that adjusts the dependent
 * selections, stores display flags in AppConfig and calls updateChart; that builds a TimeSeriesKey
 * from the widgets in createRequest and resubscribes through the host's ChartSubscription. The
 * subscription's ready flag decides whether the settings list or the time-zone header shows, and
 * the nested BarSize and ChartPeriod classes map keys to localized labels.
 */
package app.shared.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.compat.AndroidResources;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.ChartTimeZoneType;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.SelectionAdapter;
import app.shared.ui.TimeZoneSelectorHolder;
import app.shared.ui.WrappingBottomSheetDialog;
import app.shared.ui.component.ToggleGroup;
import app.shared.util.BaseUIUtil;

import app.study.ChartType;
import app.study.StudyCapabilities;
import app.study.TimeSeriesKey;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import history.TimePeriods;
import history.TimeSeriesPan;

import res.DimenRes;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringVector;
import utils.TextSpanUtils;
import utils.TwsLocalBroadcastObserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class ChartSettingsDialog
    extends WrappingBottomSheetDialog
    implements TimeZoneSelectorHolder.Listener {
  /**
   * Read once when the class loads and shared by every dialog; fitBottomSheet uses it as the lower
   * bound of the peek height.
   */
  public static final int minPeekHeight = (int) AndroidResources.getDimensionWithSystemFallback(
      DimenRes.chartSettingsMinPeekHeight);
  /**
   * Upper bound on the sheet width in pixels, applied in fitBottomSheet against the screen width.
   */
  public static final int maxDialogWidth = (int) AndroidResources.getDimensionWithSystemFallback(
      DimenRes.chartSettingsMaxWidth);
  /**
   * True only when the cache manager enables study configuration and the record's default key is
   * allowed; it gates the extended row, its container, its listener and the StudySettingsPanel.
   */
  public final boolean extendedOptionsEnabled;
  public final ViewGroup settingsContainer;
  public final View contentView;
  public final TextView timeZoneLabel;
  public final ImageView timeZoneArrow;
  public final TimeZoneSelectorHolder headerPresenter;
  /**
   * Stays null unless extendedOptionsEnabled, so each use outside the extended-toggle branch
   * checks for null first.
   */
  public StudySettingsPanel timeZoneView;
  public final ToggleGroup priceSourceSelector;
  public final OptionAdapter sourceAdapter;
  public final OptionAdapter periodAdapter;
  public final CompoundButton firstToggle;
  public final CompoundButton secondToggle;
  public final CompoundButton thirdToggle;
  public final CompoundButton fourthToggle;
  public final CompoundButton fifthToggle;
  public final CompoundButton extendedToggle;
  public final View firstRow;
  public final View secondRow;
  public final View studiesRow;
  public final Record record;
  public final StatefulActivityHolder activityProvider;
  public final ChartAdapter host;
  /**
   * Current chart type; refreshFromChart sets it from the chart's key, the toggle group and the
   * two list listeners change it, and createRequest sends it.
   */
  public ChartType sourceMode;
  public final ToggleGroup.ToggleGroupHost toggleListener = new ToggleGroup.ToggleGroupHost() {
    @Override
    public void onToggle(Object value) {
      onSourceChanged((ChartType) value);
    }

    @Override
    public Context context() {
      return getContext();
    }

    // Makes the period and bar-size lists agree with the chosen type. For a non-bar type, the
    // bar-size selection is cleared and a period is chosen: the selected one, or else one derived
    // from the selected bar size by TimePeriods.nextPeriod, and if neither is among caps.getKeys
    // it falls back to the first allowed key. For a bar type, a selected period the record cannot
    // show for bars is replaced by caps.resolveValue.
    public void onSourceChanged(ChartType sourceMode) {
      ChartSettingsDialog.this.sourceMode = sourceMode;
      String key = record.getRecordId();
      StudyCapabilities caps = record.getStudyCapabilities();
      String periodKey = periodAdapter.getSelectedItem();
      if(!ChartType.isBarFamily(ChartSettingsDialog.this.sourceMode)) {
        String sourceKey = sourceAdapter.getSelectedItem();
        if(periodKey == null && sourceKey != null) {
          periodKey = TimePeriods.nextPeriod(sourceKey);
        }
        StringVector keys = caps.getKeys(key);
        if(periodKey == null || !keys.contains(periodKey)) {
          periodKey = keys.getItem(0);
        }
        periodAdapter.setSelectedItem(periodKey);
        sourceAdapter.setSelectedItem(null);
      } else if(periodKey != null && !caps.isVisibleFor(key, periodKey)) {
        periodKey = caps.resolveValue(key);
        periodAdapter.setSelectedItem(periodKey);
      }
      // Pushes the possibly changed type back to the toggle group before the new subscription is
      // built.
      applySourceMode();
      updateChart();
    }
  };
  private final DefaultLifecycleObserver resumeObserver = new DefaultLifecycleObserver() {
    @Override
    public void onResume(LifecycleOwner owner) {
      ChartSettingsDialog.this.refreshFromChart();
    }
  };
  /**
   * Shared by all six toggles and told apart by identity. The larger-charts toggle resizes the
   * chart through the owner activity and does not resubscribe; the second toggle only redraws the
   * view; every other toggle stores its flag and calls updateChart.
   */
  public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if(buttonView == ChartSettingsDialog.this.thirdToggle) {
        AppConfig.instance.setLargerCharts(isChecked);
        Activity activity = ChartSettingsDialog.this.getOwnerActivity();
        if(activity instanceof ChartSubscription.ChartPaintActivity) {
          ((ChartSubscription.ChartPaintActivity) activity).updateChartSize();
        }
        // Called on the host after a resize instead of updateChart, so no new chart request
        // follows this toggle.
        ChartSettingsDialog.this.host.onViewDetached();
      } else if(buttonView == ChartSettingsDialog.this.secondToggle) {
        AppConfig.instance.setShowJaltaVio(isChecked);
        ChartSubscription callback = ChartSettingsDialog.this.host.getCallback();
        if(callback != null) {
          callback.setShowJaltaVio(isChecked);
        }
        // This flag changes only drawing, so an invalidate is enough and the data stays
        // subscribed.
        ChartSettingsDialog.this.host.getChartView().invalidate();
      } else {
        if(buttonView == ChartSettingsDialog.this.firstToggle) {
          AppConfig.instance.setChartOrth(isChecked);
        } else if (buttonView == ChartSettingsDialog.this.fourthToggle) {
          AppConfig.instance.setChartIndicators(isChecked);
        } else if (buttonView == ChartSettingsDialog.this.fifthToggle) {
          AppConfig.instance.setChartAnnotations(isChecked);
        } else if (buttonView == ChartSettingsDialog.this.extendedToggle) {
          // The panel is saved before the studies flag is stored, and its items are rebuilt after,
          // so they match the new flag. This branch is reached only when extendedOptionsEnabled,
          // the only case that attaches the listener and creates the panel.
          ChartSettingsDialog.this.timeZoneView.saveAndRefresh();
          AppConfig.instance.setChartStudies(isChecked);
          ChartSettingsDialog.this.timeZoneView.updateItems();
        }
        ChartSettingsDialog.this.updateChart();
      }
    }
  };

  public ChartSettingsDialog(Activity context, ChartAdapter host, Record record,
      StatefulActivityHolder activityProvider, boolean altListIcons) {
    super(context);
    // The owner activity is read back later by the checked listener and by onStart and onStop,
    // which cast it to FragmentActivity, so the activity passed in must be one.
    this.setOwnerActivity(context);
    this.host = host;
    this.record = record;
    this.activityProvider = activityProvider;
    String key = record.getRecordId();
    StudyCapabilities options = record.getStudyCapabilities();
    // The default key of the record must be allowed for the extended study options to appear at
    // all.
    boolean allowDefault = options.isAllowed(options.defaultKey(key));
    AllowedFeatures cache = Control.getInstance().getCacheManager();
    this.extendedOptionsEnabled = cache.isStudyConfigEnabled() && allowDefault;
    this.contentView = this.getLayoutInflater().inflate(
        LayoutIds.chartSettingsDialog, null);
    this.headerPresenter = new TimeZoneSelectorHolder(
        this.contentView.findViewById(ViewIds.timeZoneSelector), this);
    this.settingsContainer = this.contentView.findViewById(
        ViewIds.settingsContainer);
    ViewGroup timeZoneRow = this.contentView.findViewById(
        ViewIds.timeZoneRow);
    BaseUIUtil.setVisibleOrGone(timeZoneRow, AllowedFeatures.isChartTimeZoneEnabled());
    this.timeZoneLabel = this.contentView.findViewById(ViewIds.timeZoneLabel);
    ImageView icon = this.contentView.findViewById(ViewIds.timeZoneRowIcon);
    // Rotates the row icon to point toward the trailing side: 90 degrees in right-to-left layouts
    // and -90 otherwise.
    icon.setRotation(BaseUIUtil.isRtlLayout() ?90 : -90);
    this.timeZoneArrow = this.contentView.findViewById(ViewIds.timeZoneArrow);
    timeZoneRow.setOnClickListener((v) -> {
      this.onTimeZoneClicked(v);
    });
    ViewGroup toggles = this.contentView.findViewById(ViewIds.chartTypeToggles);
    // Clears any views the layout placed in the container before the ToggleGroup adds one per
    // entry in ChartType.BASIC_TYPES.
    toggles.removeAllViews();
    this.priceSourceSelector = new ToggleGroup(toggleListener,12, toggles,
        altListIcons, ChartType.BASIC_TYPES);

    RecyclerView data = this.contentView.findViewById(ViewIds.sourceList);
    data.setHasFixedSize(true);
    // The bar-size list shows only the allowed keys of the record, while the period list below
    // shows getKeys; onSourceChanged checks periods against that same getKeys list.
    StringVector displayed = options.getAllowedKeys(key);
    this.sourceAdapter = new ChartSettingsTypeAdapter(displayed, data.getContext());
    data.setAdapter(this.sourceAdapter);

    RecyclerView selector = this.contentView.findViewById(ViewIds.periodList);
    selector.setHasFixedSize(true);
    StringVector periodKeys = options.getKeys(key);
    this.periodAdapter = new ChartSettingsAdapter(periodKeys, selector.getContext());
    selector.setAdapter(this.periodAdapter);

    this.firstRow = this.contentView.findViewById(
        ViewIds.orthRow);
    this.firstRow.setVisibility(options.isEnabled() ? View.VISIBLE : View.GONE);
    this.firstToggle = this.contentView.findViewById(
        ViewIds.orthToggle);
    View tradeRow = this.contentView.findViewById(ViewIds.jaltaVioRow);

    // The second toggle's row shows only when the chart trader feature is on and ChartTraderModel
    // says this record supports it.
    BaseUIUtil.setVisibleOrGone(tradeRow,
        cache.isChartTraderEnabled() && ChartTraderModel.isChartTraderAvailable(record));

    this.secondToggle = this.contentView.findViewById(
        ViewIds.jaltaVioToggle);
    // Set before the listener is attached, so restoring the saved value fires nothing.
    this.secondToggle.setChecked(AppConfig.instance.getShowJaltaVio());
    View studiesRow = this.contentView.findViewById(
        ViewIds.largerChartsRow);
    BaseUIUtil.setVisibleOrGone(studiesRow, cache.isChartTraderEnabled() );
    this.thirdToggle = this.contentView.findViewById(ViewIds.largerChartsToggle);
    this.thirdToggle.setChecked(AppConfig.instance.getLargerCharts());

    this.secondRow = this.contentView.findViewById(
        ViewIds.indicatorsRow);
    this.secondRow.setVisibility(options.isVisible(key) ? View.VISIBLE : View.GONE);
    this.fourthToggle = this.contentView.findViewById(ViewIds.indicatorsToggle);

    View extendedRow = this.contentView.findViewById(ViewIds.studiesRow);
    BaseUIUtil.setVisibleOrGone(extendedRow, this.extendedOptionsEnabled);

    View zoneContainer = this.contentView.findViewById(ViewIds.studiesContainer);
    BaseUIUtil.setVisibleOrGone(zoneContainer, this.extendedOptionsEnabled);
    this.extendedToggle = this.contentView.findViewById(ViewIds.studiesToggle);

    StringVector keys = options.listAnalysisKeys();
    this.studiesRow = this.contentView.findViewById(
        ViewIds.annotationsRow);
    // The annotations row, held in the field named studiesRow, is hidden when there are no
    // analysis keys; createRequest then sends no parameters even if its toggle is checked.
    this.studiesRow.setVisibility(keys.isEmpty() ? View.GONE : View.VISIBLE);
    this.fifthToggle = this.contentView.findViewById(ViewIds.annotationsToggle);

    // Runs while no listeners are attached, so the widgets take the chart's state without
    // triggering subscriptions. It does nothing when the host has no callback yet, and the widgets
    // then keep their layout defaults.
    refreshFromChart();

    // Makes the stored studies flag match what the toggle shows after loading, e.g. a chart whose
    // key has options checks the toggle and the flag is set to true here.
    if(extendedOptionsEnabled &&
        this.extendedToggle.isChecked() != AppConfig.instance.getChartStudies()) {
      AppConfig.instance.setChartStudies(this.extendedToggle.isChecked());
    }

    // Picking a bar size clears the period, and a non-bar type is switched to BAR, since only bar
    // types use a bar size. The null check skips the callback raised when the other listener
    // clears this list.
    this.sourceAdapter.setSelectionListener(new SelectionAdapter.OnSelectionListener() {
      @Override
      public void onSelectionChanged(SelectionAdapter list, int[] select, int[] deselect) {
        String key = (String)list.getSelectedItem();
        if(key != null) {
          ChartSettingsDialog.this.periodAdapter.setSelectedItem(null);
          if(!ChartType.isBarFamilyName(ChartSettingsDialog.this.sourceMode.getName())) {
            ChartSettingsDialog.this.sourceMode = ChartType.BAR;
            ChartSettingsDialog.this.applySourceMode();
          }
          ChartSettingsDialog.this.updateChart();
        }
      }
    });
    // Picking a period clears the bar size. If the type is a bar type the record cannot show for
    // that period, it falls back to LINE before resubscribing.
    this.periodAdapter.setSelectionListener(new SelectionAdapter.OnSelectionListener() {
      @Override
      public void onSelectionChanged(SelectionAdapter list, int[] select, int[] deselect) {
        String key = (String)list.getSelectedItem();
        if(key != null) {
          ChartSettingsDialog.this.sourceAdapter.setSelectedItem(null);
          String recordId = ChartSettingsDialog.this.record.getRecordId();
          StudyCapabilities caps = ChartSettingsDialog.this.record.getStudyCapabilities();
          if (ChartType.isBarFamilyName(ChartSettingsDialog.this.sourceMode.getName())) {
            if (!caps.isVisibleFor(recordId, key)) {
              ChartSettingsDialog.this.sourceMode = ChartType.LINE;
              ChartSettingsDialog.this.applySourceMode();
            }
          }

          ChartSettingsDialog.this.updateChart();
        }
      }
    });
    // Each row click flips its toggle, which then goes through checkedListener like a direct tap.
    this.firstRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ChartSettingsDialog.this.firstToggle.setChecked(!ChartSettingsDialog.this.firstToggle.isChecked());
      }
    });
    this.firstToggle.setOnCheckedChangeListener(this.checkedListener);
    tradeRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ChartSettingsDialog.this.secondToggle.setChecked(!ChartSettingsDialog.this.secondToggle.isChecked());
      }
    });
    this.secondToggle.setOnCheckedChangeListener(this.checkedListener);

    studiesRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ChartSettingsDialog.this.thirdToggle.setChecked(!ChartSettingsDialog.this.thirdToggle.isChecked());
      }
    });
    this.thirdToggle.setOnCheckedChangeListener(this.checkedListener);
    this.secondRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ChartSettingsDialog.this.fourthToggle.setChecked(!ChartSettingsDialog.this.fourthToggle.isChecked());
      }
    });
    this.fourthToggle.setOnCheckedChangeListener(this.checkedListener);
    this.studiesRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ChartSettingsDialog.this.fifthToggle.setChecked(!ChartSettingsDialog.this.fifthToggle.isChecked());
      }
    });
    this.fifthToggle.setOnCheckedChangeListener(this.checkedListener);
    // Without extended options the row and container are gone and timeZoneView stays null, so no
    // listener is attached to avoid touching the panel.
    if(this.extendedOptionsEnabled) {
      extendedRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ChartSettingsDialog.this.extendedToggle.setChecked(!ChartSettingsDialog.this.extendedToggle.isChecked());
        }
      });
      this.extendedToggle.setOnCheckedChangeListener(this.checkedListener);
    }
    this.setContentView(this.contentView);
    // Must follow setContentView, because fitBottomSheet reaches the bottom-sheet view through the
    // content view's grandparent.
    fitBottomSheet(this.contentView);

    if(extendedOptionsEnabled) {
      this.addTimeZoneView((ViewGroup) zoneContainer);
    }

    this.setCanceledOnTouchOutside(true);
  }

  /**
   * Sizes the sheet for the screen shape. Portrait takes half the height as the peek height and
   * landscape takes two thirds, each at least minPeekHeight. For example, height 2000 and width
   * 1000 give a peek of 1000, while height 1000 and width 2000 give 666 by integer division. The
   * width is cut to maxDialogWidth on the existing layout params.
   */
  public static void fitBottomSheet(View contentView) {
    View bottomSheet = (View) contentView.getParent().getParent();
    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
    DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsFor(contentView.getContext());
    int height = metrics.heightPixels;
    int width = metrics.widthPixels;
    behavior.setPeekHeight(height > width ? Math.max(height / 2, minPeekHeight) : Math.max(height
        * 2 / 3, minPeekHeight));
    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
    params.width = Math.min(metrics.widthPixels, maxDialogWidth);
  }
  /**
   * Called when user clicks on timezone row.
   */
  private void onTimeZoneClicked(View anchor) {
    // Clicking the time zone row does not open a picker here; it marks the chart ready, which
    // switches the sheet to the header view.
    expandChart();
  }

  /**
   * Recomputes the sheet size for the current display metrics, e.g. after a configuration change.
   */
  public void refitBottomSheet() {
    fitBottomSheet(contentView);
  }

  /**
   * Called when source changes.
   */
  public final void applySourceMode() {
    // Changes only the toggle group's selection; callers that want a new chart call updateChart
    // after this.
    priceSourceSelector.selectValue(sourceMode);
  }

  public final void updateTimeZoneState() {
    String exchangeCode = record.getB0Data();
    // Special-period security types get no exchange zone name in the header.
    headerPresenter.bind(ChartHelper.isSpecialPeriod(record.getSecTypeEnum()) ? null :
            ChartHelper.getTimeZoneDisplayName(exchangeCode),
        ChartHelper.getDefaultTimeZoneName(),
        ChartHelper.isMissingExchangeZone(exchangeCode),
        ChartHelper.getChartTimeZoneType());
  }

  /**
   * Builds the request from the widgets. Indicator and annotation keys are sent only when their
   * toggle is checked and its row is visible, so a hidden row never adds keys. The side flag
   * follows the same rule, and the stored alerts are loaded only when the default key is allowed.
   * A null period or bar size passes through as null.
   */
  public final TimeSeriesKey createRequest() {
    StudyCapabilities caps = this.record.getStudyCapabilities();
    String key = this.record.getRecordId();
    String[] options = this.fourthToggle.isChecked() && this.secondRow.getVisibility() == View.VISIBLE ? caps.listAllowedKeys(key).toStringArray()
        : null;
    String[] parameters = this.fifthToggle.isChecked() && this.studiesRow.getVisibility() == View.VISIBLE ? caps.listAnalysisKeys().toStringArray() : null;
    boolean side = this.firstToggle.isChecked() && this.firstRow.getVisibility() == View.VISIBLE ;
    String defaultSource = caps.defaultKey(key);
    List<String> alerts = caps.isAllowed(defaultSource) ? ChartSubscription.loadAlerts(key) : null;
    MessageUtils.logDebug("ChartSettingsDialog.createRequest() " +
    "defaultSourcePrice=" + defaultSource + " studiesConfig=" + alerts);

    TimeSeriesKey tsk = new TimeSeriesKey(this.record.contractDescriptor(),
        defaultSource,
        this.periodAdapter.getSelectedItem(),
        this.sourceAdapter.getSelectedItem(),
        this.sourceMode,
        options, parameters, alerts, side,
        ChartHelper.isPlatformEnabled(key), TimeSeriesPan.NONE);
    return tsk;
  }

  public boolean isExtendedChecked() {
    return this.extendedToggle.isChecked();
  }

  /**
   * Called by the broadcast observer added in onCreate; the Unit return fits its Kotlin function
   * type.
   */
  public final Unit onTimeZoneAvailabilityChanged(String action, Bundle extras) {
    updateTimeZoneState();
    updateTimeZoneLabel();
    return Unit.INSTANCE;
  }

  /**
   * Does nothing without a callback; otherwise marks the chart ready so syncSheetState hides the
   * settings and lays the sheet out for the chart.
   */
  public void expandChart() {
    ChartSubscription callback = this.host.getCallback();
    if(callback == null) {
      return;
    }
    callback.setReady(true);
    syncSheetState();
  }

  public void setExtendedChecked(boolean checked) {
    this.extendedToggle.setChecked(checked);
  }

  /**
   * Resubscribes with a fresh key on every call; without a callback the change stays only in the
   * widgets.
   */
  public final void updateChart() {
    ChartSubscription callback = this.host.getCallback();
    if(callback != null ) {
      callback.subscribeChart(createRequest(), true);
    }
  }

  /**
   * Ready hides the settings container and shows the time-zone header; not ready does the reverse.
   * The sheet's layout params and behavior are changed only on the ready path and are not reset
   * when it turns false.
   */
  public final void syncSheetState() {
    ChartSubscription callback = this.host.getCallback();
    if(callback == null) {
      return;
    }
    boolean ready = callback.isReady();
    BaseUIUtil.setVisibleOrGone(settingsContainer, !ready);
    headerPresenter.setVisible(ready);
    View bottomSheet = findViewById(R.id.design_bottom_sheet);
    if(bottomSheet != null) {
      // while the chart is shown, let the sheet fill the height and rest half expanded
      if (ready) {
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomSheet.setLayoutParams(params);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setFitToContents(false);
        behavior.setState(6);
      }
    }
  }

  /**
   * Copies the chart's current key into the widgets. Empty labels become null selections, so
   * neither list shows a stale choice, and each option toggle is checked when its array or list in
   * the key is non-empty. When it runs on resume after the listeners are attached, any toggle
   * whose state changes fires checkedListener.
   */
  public void refreshFromChart() {
    ChartSubscription callback = this.host.getCallback();
    if (callback == null) {
      return;
    }
    updateTimeZoneState();
    updateTimeZoneLabel();
    syncSheetState();
    TimeSeriesKey key = callback.getCurrentKey();
    if (key != null) {
      ChartType sourceMode = key.getChartType();
      this.sourceMode = sourceMode;
      this.priceSourceSelector.selectValue(sourceMode);
      String itemKey = key.getIntervalLabel();
      this.sourceAdapter.setSelectedItem(CoreUtils.isEmpty(itemKey) ? null : itemKey );
      String periodKey = key.getLabel();
      this.periodAdapter.setSelectedItem(CoreUtils.isEmpty(periodKey) ? null : periodKey);
      this.firstToggle.setChecked(key.getSideFlag());
      this.fourthToggle.setChecked(key.getParameters() != null && key.getParameters().length > 0);
      this.fifthToggle.setChecked(key.getDefaults() != null && key.getDefaults().length > 0);
      if(this.extendedOptionsEnabled) {
        List options = key.getOptions();
        this.extendedToggle.setChecked(options != null && !options.isEmpty());
      }
      // These two come from AppConfig, not from the key, because createRequest does not send them.
      this.secondToggle.setChecked(AppConfig.instance.getShowJaltaVio());
      this.thirdToggle.setChecked(AppConfig.instance.getLargerCharts());
    }
  }

  public final void updateTimeZoneLabel() {
    String exchangeCode = this.record.getB0Data();
    // The arrow shows only when the exchange has no known time zone.
    BaseUIUtil.setVisibleOrGone(this.timeZoneArrow, ChartHelper.isMissingExchangeZone(this.record.getB0Data()));
    ChartTimeZoneType settingMode = ChartHelper.getChartTimeZoneType();
    // Special-period types show no zone name; otherwise LOCAL mode shows the device default zone
    // and any other mode shows the exchange's zone.
    String name = ChartHelper.isSpecialPeriod(this.record.getSecTypeEnum()) ? null :
        (settingMode == ChartTimeZoneType.LOCAL ? ChartHelper.getDefaultTimeZoneName() : ChartHelper.getTimeZoneDisplayName(exchangeCode));
    CharSequence description = TextSpanUtils.buildItemText(settingMode.getSettingDisplayName(), name, false, this.timeZoneLabel.getContext());
    this.timeZoneLabel.setText(description);
  }

  @Override
  public void onTimeZoneSelected(ChartTimeZoneType type) {
    ChartSubscription callback = host.getCallback();
    if(callback != null) {
      callback.setChartTimeZone(type);
    }
    updateTimeZoneState();
    updateTimeZoneLabel();
    if (type == ChartTimeZoneType.EXCHANGE) {
      PersistentSettingsApi api = UserPersistentStorage.getInstance();
      if (api != null) {
        api.setChartTimeZoneSetByUser(true);
        TwsLocalBroadcastObserver.sendAction("sab.gt.CHART_TIME_ZONE_SET_BY_USER");
      }
    }
  }

  @Override
  public void cancel() {
    super.cancel();
    ChartSubscription callback = host.getCallback();
    if(callback != null ) {
      callback.setReady(false);
    }
  }

  @Override
  public void onCloseRequested() {
    ChartSubscription callback = host.getCallback();
    if(callback == null) {
      return;
    }
    callback.setReady(false);
    syncSheetState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Tied to the dialog's own lifecycle, so time zone availability broadcasts update the header
    // and label only while the dialog lives.
    this.getLifecycle().addObserver(new TwsLocalBroadcastObserver(
            Collections.singletonList("sab.gt.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED"), this::onTimeZoneAvailabilityChanged));
  }

  @Override
  public void onStart() {
    // Paired with the call in onStop that passes false.
    host.getChartView().stopScroll(4L, true);
    ((FragmentActivity) getOwnerActivity()).getLifecycle().addObserver(resumeObserver);
    super.onStart();
  }

  @Override
  public void onStop() {
    // The panel exists only with extended options, hence the null check.
    if(timeZoneView != null) {
      this.timeZoneView.dismissAll();
    }
    host.getChartView().stopScroll(4L, false);
    ((FragmentActivity) getOwnerActivity()).getLifecycle().removeObserver(resumeObserver);
    super.onStop();
  }

  /**
   * Creates the study panel, adds it to the container, and makes each change in the panel
   * resubscribe the chart. Its contents load only once the activity's state handler reports ready.
   */
  public final void addTimeZoneView(ViewGroup container) {
    this.timeZoneView = new StudySettingsPanel(this, this.record.getRecordId(), new ChartPrefsSync.PrefsListener() {
      @Override
      public void onPrefsChanged() {
        ChartSettingsDialog.this.updateChart();
      }
    });
    container.addView(this.timeZoneView.getPanel());
    // load the panel contents only once the chart is ready
    ((ChartSubscription) activityProvider.getStateHandler()).runWhenReady(new Runnable() {
      @Override
      public void run() {
        // The dialog may have closed before the chart became ready; loading then is skipped.
        if(ChartSettingsDialog.this.isShowing()) {
          // Posting runs the load on the decor view's message queue, after the current work on
          // that thread finishes.
          ChartSettingsDialog.this.getWindow().peekDecorView().post(new Runnable() {
            @Override
            public void run() {
              if(timeZoneView != null) {
                ChartSettingsDialog.this.timeZoneView.saveAndRefresh();
                ChartSettingsDialog.this.timeZoneView.refresh();
              }
            }
          });
        }
      }
    });
  }



  /**
   * One selectable bar size, keyed by its tag and shown with a long and a short localized label.
   */
  public static class BarSize implements OptionAdapter.Option {

    /**
     * Static and shared by every dialog; the static block fills it, and findOrAdd can add to it
     * later.
     */
    public static final Map<String, BarSize> sizes = new HashMap<>();

    public final String key;
    public final String label;
    public final String shortLabel;

    static {
      register("1min", StringIds2.barSize1min, StringIds2.barSize1minShort);
      register("2min", StringIds2.barSize2min, StringIds2.barSize2minShort);
      register("5min", StringIds2.barSize5min, StringIds2.barSize5minShort);
      register("15min", StringIds2.barSize15min, StringIds2.barSize15minShort);
      register("30min", StringIds2.barSize30min, StringIds2.barSize30minShort);
      register("1h", StringIds2.barSize1h, StringIds2.barSize1hShort);
      register("4h", StringIds2.barSize4h, StringIds2.barSize4hShort);
      register("1d", StringIds2.barSize1d, StringIds2.barSize1dShort);
      register("1w", StringIds2.period1w, StringIds2.period1wShort);
      register("1m", StringIds2.period1m, StringIds2.period1mShort);
    }

    /**
     * A resource id of -1 means no translation, and the raw key is then used as the label.
     */
    public BarSize(String key, int labelKey, int shortKey) {
      this.key = key;
      if(labelKey == -1) {
        this.label = key;
      } else {
        this.label = AndroidResources.getString(labelKey);
      }
      if(shortKey == -1) {
        this.shortLabel = key;
      } else {
        this.shortLabel = AndroidResources.getString(shortKey);
      }
    }

    public static void register(String key, int labelKey, int shortLabel) {
      sizes.put(key, new BarSize(key, labelKey, shortLabel));
    }

    public static BarSize find(String barsize) {
      return sizes.get(barsize);
    }

    /**
     * Unknown keys are logged and cached with their raw key as labels, so each key is logged only
     * the first time it is looked up.
     */
    public static BarSize findOrAdd(String barsize) {
      BarSize size = sizes.get(barsize);
      if(size == null) {
        MessageUtils.logError("no translation for BarSize[" +  barsize +"]");
        size = new BarSize(barsize, -1, -1);
        sizes.put(barsize, size);
      }
      return size;
    }

    @Override
    public String getTitle() {
      return label;
    }

    @Override
    public String getDescription() {
      return shortLabel;
    }

    @Override
    public String tag() {
      return key;
    }
  }

  /**
   * One selectable chart period, built the same way as BarSize but with its own map.
   */
  public static class ChartPeriod implements OptionAdapter.Option {

    public static final Map<String, ChartPeriod> periods = new HashMap<>();

    public final String key;
    public final String label;
    public final String shortLabel;


    /**
     * Items should appear in incremental time order
     */
    static {
      register("2h", StringIds2.period2h, StringIds2.period2hShort);
      register("1d", StringIds2.period1d, StringIds2.period1dShort);
      register("2d", StringIds2.period2d, StringIds2.period2dShort);
      register("1w", StringIds2.period1w, StringIds2.period1wShort);
      register("1m", StringIds2.period1m, StringIds2.period1mShort);
      register("3m", StringIds2.period3m, StringIds2.period3mShort);
      register("6m", StringIds2.period6m, StringIds2.period6mShort);
      register("1y", StringIds2.period1y, StringIds2.period1yShort);
      register("2y", StringIds2.period2y, StringIds2.period2yShort);
      register("5y", StringIds2.period5y, StringIds2.period5yShort);
    }

    public ChartPeriod(String key, int labelKey, int shortKey) {
      this.key = key;
      if(labelKey == -1) {
        this.label = key;
      } else {
        this.label = AndroidResources.getString(labelKey);
      }
      if(shortKey == -1) {
        this.shortLabel = key;
      } else {
        this.shortLabel = AndroidResources.getString(shortKey);
      }
    }

    private static void register(String key, int labelKey, int shortLabel) {
      periods.put(key, new ChartPeriod(key, labelKey, shortLabel));
    }

    public static ChartPeriod find(String period) {
      return periods.get(period);
    }

    /**
     * Like BarSize.findOrAdd: a missing period is logged once, then stored with its key as both
     * labels.
     */
    public static ChartPeriod findOrAdd(String period) {
      ChartPeriod item = periods.get(period);
      if(item == null) {
        MessageUtils.logError("no translation for ChartPeriod[" +  period +"]");
        item = new ChartPeriod(period, -1, -1);
        periods.put(period, item);
      }
      return item;
    }


    @Override
    public String getTitle() {
      return label;
    }

    @Override
    public String getDescription() {
      return shortLabel;
    }

    @Override
    public String tag() {
      return key;
    }
  }
}
