/*
 * Connects a screen's chart view to streamed time-series data for the record the screen shows.
 * subscribeToChart builds a TimeSeriesKey from the record and the saved chart preferences, and
 * subscribeChart asks TimeSeriesManager for data on the worker thread, with the inner
 * TimeSeriesDataProcessor as the callback. The processor's key decides which replies count: data,
 * errors and bitmaps for any other key are dropped. Accepted data is synced with the orders list,
 * painted through ChartPainter into ChartPaintData and handed to paintCallback, either directly or
 * through a ChartBitmapThread. paintCallback is set when a host binds and cleared by resetChart.
 * SubscriptionStateManager delays an action until study configs are loaded, showing a cancellable
 * hourglass if they are slow.
 */
package app.shared.activity.base;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import text.CoreUtils;
import app.orders.ui.BaseListState;
import app.orders.ui.RefreshableList;
import app.study.ChartType;
import app.study.StudyCapabilities;
import app.study.StudyConfigManager;
import app.study.TimeSeriesKey;
import app.tablemodel.ItemVector;

import control.AllowedFeatures;
import control.Control;
import control.PriceRule;
import control.Record;
import control.SecurityEventType;

import history.DataCallback;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import history.TimeSeriesPan;

import res.DimenRes;
import res.StringIds2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.activity.base.ActivityHost;
import shared.app.WorkerThreadManager;
import app.shared.chart.ChartBitmapThread;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartPainter;
import app.shared.chart.ChartPaintData;
import app.shared.chart.ChartPrefsSync;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartTheme;
import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.TwsLocalBroadcastObserver;

/**
 * Acts as the ChartTarget for its own painting. Size, theme and cancel checks go to paintCallback,
 * and while no host is bound they fall back to width and height 0, ChartTheme.DEFAULT and never
 * cancelled.
 */
public class ChartSubscription extends ActivityStateHandler implements ChartTarget {
	/**
	 * Read from resources once, when the class loads. It is the text shown when the data has no
	 * ticks or the view has no size.
	 */
	public static final String DEFAULT_KEY = AndroidResources.getString(StringIds2.NO_CHART_DATA);

	/**
	 * This interface is implemented by Activity supporting chart subscriptions
	 */
	public interface ChartPaintActivity {
		/**
		 * @return	The target
		 */
		ChartTarget getChartPaintCallback();

		void updateChartSize();
		/**
		 * @return If true do subscribeToChart();
		 */
		boolean subscribeInBind();
	}

	public interface ChartPaintFragment {
		ChartTarget getChartPaintCallback();
	}

	/** A screen that shows this subscription's chart in its chart view. */
	public interface Callback {
		ChartView chartView();
	}

	/**
	 * Both shorter constructors only build a ChartTraderModel for the given mode and then delegate
	 * to the model constructor.
	 */
	public ChartSubscription(StatefulActivityHolder parentActivity, boolean fullScreen, ChartView.Mode viewMode) {
		this(parentActivity, fullScreen, new ChartTraderModel(viewMode));
	}

	public ChartSubscription(StatefulActivityHolder parentActivity, boolean fullScreen, ChartView.Mode viewMode, boolean submitOnBoundLines) {
		this(parentActivity, fullScreen, new ChartTraderModel(viewMode, submitOnBoundLines));
	}

	/**
	 * lineListener is created once so that the same instance can be added in bindActivity and
	 * removed in resetChart. initViewMode needs chartModel, so it runs last. Through
	 * setShowJaltaVio it also posts an orders sync to the worker.
	 */
	public ChartSubscription(StatefulActivityHolder activity, boolean fullScreen, ChartTraderModel model) {
		this.parentActivity = activity;
		this.fullScreen = fullScreen;
		this.lineListener = (line, e) -> onLineEvent(line, e);
		chartModel = model;
		initViewMode();
	}

	public ChartTraderModel getChartModel() {
		return chartModel;
	}

	/**
	 * Does not show the text at once. It posts applyProgressMessage, so the text replaces the
	 * message only if key is still the processor's key when the worker runs it. Without a worker
	 * the call only logs.
	 */
	@Override public void showError(final String message, final TimeSeriesKey key) {
		final WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
		if (worker == null) {
			getLogger().warning(".showProgress AWorker is null");
			return;
		}
		worker.post(() -> applyProgressMessage(key, message));
	}

	/**
	 * Left empty on purpose: touches on trader lines reach the host through onLineEvent, which
	 * forwards them to paintCallback.
	 */
	@Override public void onTraderLineTouched(ChartTraderLine line, MotionEvent e) {
	}

	@Override
	public ChartTheme getLookAndFeel() {
		return paintCallback != null ? paintCallback.getLookAndFeel() : ChartTheme.DEFAULT;
	}

	@Override
	public int getPaintHeight() {
		return paintCallback != null ? paintCallback.getPaintHeight() : 0;
	}

	@Override
	public boolean isCancelled(ContractDescriptor conidEx) {
		return paintCallback != null && paintCallback.isCancelled(conidEx);
	}

	/**
	 * Only hosts that implement ChartPaintFragment get a paint callback and a bind. For any other
	 * host, paintCallback keeps its current value.
	 */
	@Override public void onAttachHost(ActivityHost parent) {
		if (parent instanceof ChartPaintFragment) {
			paintCallback = ((ChartPaintFragment)parent).getChartPaintCallback();
			bindActivity(parent.getActivity());
		}
	}

	@Override
	public void onAttachTo(ActivityHost parent) {
		// Runs before the base attach. Zeroing the stored chart size makes the next subscribeChart
		// for the same cached key see a size change and repaint for the new host.
		resetChart();
		super.onAttachTo(parent);
	}

	@Override public void onActivityResumed(Activity activity) {
		resetChart();
	}

	/**
	 * The activity counterpart of onAttachHost. Only activities that implement ChartPaintActivity
	 * provide a callback and get bound.
	 */
	@Override public void onActivityCreated(Activity activity) {
		if (activity instanceof ChartPaintActivity) {
			paintCallback = ((ChartPaintActivity)activity).getChartPaintCallback();
			bindActivity(activity);
		}
	}

	/**
	 * The worker part stops painting, unsubscribes the processor and clears its key, so replies
	 * that arrive late fail the key comparison and are dropped. clearChart runs at once on the
	 * calling thread.
	 */
	public void onConnectionLost(final ContractDescriptor conidEx) {
		WorkerThreadManager.getWorker().post(new Runnable() {
			@Override
			public void run() {
				stopBitmapThread();
				getControl().getTimeSeries().unsubscribe(timeSeriesProcessor);
				timeSeriesProcessor.setKey(null, fullScreen);
				message = null;
				chartData = null;
			}
		});
		clearChart();
		// ordersPaused is true only when onSubscribe started the orders model itself, so only a
		// model this subscription started gets stopped here.
		if (ordersPaused) {
			BaseListState model = ordersModel;
			if (model != null && model.isStarted()) {
				// to minimize traffic (updates) in BG -> stop model until Foreground
				model.stop();
				ordersPaused = false;
			}
		}
	}

	@Override
	public void onSubscribe() {
		// The contract is set on the trader model before anything else. The orders model is
		// started only if it is not running, and ordersPaused records that this subscription
		// started it.
		chartModel.setContract((Record)getData());
		if (ordersModel != null) {
			if (!ordersModel.isStarted()) {
				ordersModel.start();
				ordersPaused = true;
			}
		}
		subscribeToChart();
		requestAlerts();
	}

	/**
	 * Without persistent storage nothing happens. Otherwise the id is saved and broadcast, and a
	 * repaint happens only if timeZoneChanged finds a difference from the cached zone values.
	 */
	public void setChartTimeZone(ChartTimeZoneType timeZoneType) {
		PersistentSettingsApi ps = UserPersistentStorage.getInstance();
		if (ps == null) {
			return;
		}
		ps.setChartTimeZoneTypeId(timeZoneType.getId());
		TwsLocalBroadcastObserver.sendAction("sab.gt.CHART_TIME_ZONE_SETTING_CHANGED");
		if (timeZoneChanged()) {
			updateTimeZone();
			paintChart(chartData);
		}
	}

	public RefreshableList getOrdersModel() {
		return ordersModel;
	}

	public void panBackward() {
		// Keeps the current period and bar size but sets a BACKWARD pan. subscribeChart always
		// sends a new request for pan keys.
		updateTimeSeriesKey(null, true);
	}

	@Override
	public String getLogName() {
		return "ChartSubscription";
	}

	public void resetSubscription() {
		// Clearing the processor key first makes the key comparison in subscribeChart fail, so a
		// new request is always sent instead of reusing cached data.
		timeSeriesProcessor.setKey(null, fullScreen);
		final TimeSeriesManager timeSeries = getControl().getTimeSeries();
		timeSeries.reset();
		subscribeToChart();
	}

	public final void removeOrdersListener() {
		if (ordersListener != null && ordersModel != null) {
			ordersModel.removePendingAction(ordersListener);
		}
	}

	/**
	 * Requests the StudyConfig and runs the action when it is received; gives up if the connection is lost.
	 * @param   onSuccess   Called after check StudyConfig availability
	 */
	public void runWhenReady(Runnable onSuccess) {
		// A new manager is made only when none exists or the last one is done. While one is
		// pending, later calls are ignored, and so are their actions.
		if (subscriptionState == null || subscriptionState.isDone()) {
			subscriptionState = new SubscriptionStateManager();
			subscriptionState.start(() -> resetThenRun(onSuccess));
		}
	}

	/**
	 * Compares the record's exchange name and the global time zone type with the cached fields and
	 * updates the cache. So a second call with no change in between returns false. Only an
	 * exchange change is broadcast. With no record, the cache is left as it is.
	 */
	public final boolean timeZoneChanged() {
		Record c = (Record)getData();
		if (c == null) {
			return false;
		}
		boolean isTimeZoneChanged = false;
		final String at = c.getExchangeName();
		final ChartTimeZoneType tz = ChartHelper.getChartTimeZoneType();
		if (!Objects.equals(at, exchangeTimeZone)) {
			exchangeTimeZone = at;
			TwsLocalBroadcastObserver.sendAction("sab.gt.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED");
			isTimeZoneChanged = true;
		}
		if (!Objects.equals(tz, timeZoneType)) {
			timeZoneType = tz;
			isTimeZoneChanged = true;
		}
		return isTimeZoneChanged;
	}

	/**
	 * Stores the time series as default and current chart period, if it is not empty.
	 * @param timeSeries	Period label
	 */
	public void saveTimeSeries(String timeSeries) {
		// Null or empty labels are ignored. In bar size mode, updateTimeSeriesKey passes a null
		// period, so nothing is saved from there.
		if (CoreUtils.isNotEmpty(timeSeries)) {
			AppConfig.INSTANCE.setDefaultFullChartPeriod(timeSeries);
			AppConfig.INSTANCE.setChartPeriod(timeSeries);
		}
	}

	/**
	 * Stores the period or the bar size of the key, and its chart type, as the chart defaults.
	 * @param timeSeriesKey	Key to store
	 */
	public void saveChartKey(final TimeSeriesKey timeSeriesKey) {
		// Period and bar size exclude each other: saving one clears the other. If a key had both,
		// the bar size wins because it is written last; for example, period "1M" with bar "1h"
		// leaves only "1h" saved. The key's chart type must not be null.
		final String timeSeries = timeSeriesKey.getLabel();
		if (CoreUtils.isNotEmpty(timeSeries)) {
			AppConfig.INSTANCE.setChartPeriodChanger("SUBSCRIPTION_CHANGER");
			AppConfig.INSTANCE.setChartPeriod(timeSeries);
			AppConfig.INSTANCE.setChartBarSize(null);
		}
		final String barSize = timeSeriesKey.getIntervalLabel();
		if (CoreUtils.isNotEmpty(barSize)) {
			AppConfig.INSTANCE.setChartBarSize(barSize);
			AppConfig.INSTANCE.setChartPeriod(null);
		}
		final ChartType chartType = timeSeriesKey.getChartType();
		AppConfig.INSTANCE.setChartType(chartType.getName());
	}

	/**
	 * The listener is removed from the old model before the model is replaced. The new Runnable is
	 * kept in ordersListener so that it can be removed later. ordersModel must not be null.
	 */
	public void setOrdersModel(RefreshableList ordersModel) {
		removeOrdersListener();
		this.ordersModel = ordersModel;
		ordersModel.addPendingAction(this.ordersListener = () -> onOrdersChanged());
	}

	public void setShowJaltaVio(boolean showLiveOrder) {
		chartModel.setShowJaltaVio(showLiveOrder);
		// The orders are re-synced on the worker so that the chart reflects the new setting.
		WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
		if (worker == null) {
			getLogger().warning(".setShowLiveOrder AWorker is null!");
		} else {
			worker.post(() -> onOrdersUpdated());
		}
	}

	/**
	 * @return	Saved state
	 */
	public Bundle getSavedState() {
		return savedState;
	}

	/**
	 * @param	savedState		Restored state
	 */
	public void setSavedState(Bundle savedState) {
		this.savedState = savedState;
	}

	/**
	 * Only a thread that is still alive is cancelled and cleared. The reference to a thread that
	 * has already finished is kept.
	 */
	public final void stopBitmapThread() {
		if (bitmapThread != null && bitmapThread.isAlive()) {
			bitmapThread.cancel();
			bitmapThread.interrupt();
			bitmapThread = null;
		}
	}

	public final void onOrdersUpdated() {
		syncWithOrdersModel();
	}

	public final void refreshOrders() {
		// Syncs the orders first, so the repaint draws the orders as they are now.
		syncWithOrdersModel();
		paintChart(chartData);
	}

	/**
	 * Snapshots the items into ordersCopy. That field is volatile because it is written here and
	 * read by syncWithOrdersModel on the worker. A repaint is posted only when chart data already
	 * exists; otherwise the copy waits for applyChartData. ordersModel must be set.
	 */
	public final void onOrdersChanged() {
		final TimeSeriesData data = chartData;
		final ItemVector models = ordersModel.getItems();
		if (ChartTraderModel.isDebug()) {
			getLogger().debug("orders changed (num=" + models.size() + ") - chart repaint? m_data=" + data);
		}
		ordersCopy = new ObjectVector(models);
		if (data != null) {
			WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
			if (worker == null) {
				getLogger().warning(".setOrdersModel AWorker is null");
			} else {
				worker.post(() -> refreshOrders());
			}
		}
	}

	/**
	 * Requires a record whenever an account exists. The symbol and description are only used for
	 * the debug log; the alert listener is set up with the account alone.
	 */
	public final void requestAlerts() {
		final Account ca = getControl().getCurrentAccount();
		if (ca != null) {
			final Record contract = (Record)getData();
			final String shortSymbol = contract.getDisplayExchange();
			final String contractDescription = contract.getContractDescription();
			if (ChartTraderModel.isDebug()) {
				getLogger().debug("requestAlerts  shortSymbol=" + shortSymbol + "; contractDescription1=" + contractDescription + " ...");
			}
			chartModel.initAlertListener(ca);
		}
	}

	/**
	 * In tradingView mode no time series is requested, but the model is still activated.
	 */
	public void subscribeToChart() {
		if (getData() != null) {
			final TimeSeriesKey timeSeriesKey = getCurrentKey();
			if (timeSeriesKey != null) {
				if (chartModel.getMode() != ChartView.Mode.tradingView) {
					subscribeChart(timeSeriesKey, false);
				}
				chartModel.activateIfEnabled();
			} else {
				getLogger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no timeSeriesKey");
			}
		} else {
			getLogger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no Record");
		}
	}

	/**
	 * Subscribes to the key on the worker thread.
	 * @param timeSeriesKey	Key to subscribe to
	 * @param isFromSelector	If true the key is also stored as the chart default
	 */
	public void subscribeChart(final TimeSeriesKey timeSeriesKey, boolean isFromSelector) {
		// Contracts with legs are skipped without any message to the view. Only keys that come
		// from the selector are saved as the chart default.
		final ContractDescriptor conidEx = timeSeriesKey.getSource();
		if (conidEx != null && conidEx.hasLegs()) {
			return;
		}
		if (isFromSelector) {
			saveChartKey(timeSeriesKey);
		}
		final WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
		if (worker == null) {
			getLogger().err(".subscribeToChart ignored. worker is null");
		} else {
			worker.post(new Runnable() {
				// The bar limit depends on the parent activity and on chartDimension, so it
				// changes after bindActivity reads the dimension from the activity.
				public final int maxBars(final TimeSeriesKey key) {
					final Activity context = parentActivity.activity();
					final int dimension = chartDimension;
					return ChartPainter.maxBarsCount(context, dimension, key);
				}

				public final void requestData() {
					// Resetting needsInit makes the first data of this request activate the trader
					// model again.
					timeSeriesProcessor.resetInit();
					final TimeSeriesManager timeSeries = getControl().getTimeSeries();
					timeSeries.requestChart(timeSeriesKey, maxBars(timeSeriesKey), SourceWidget.QUOTE_DETAILS, timeSeriesProcessor);
				}

				@Override
				public void run() {
					// The posted task may run after the screen has been destroyed, so it stops
					// there.
					if (parentActivity.isDestroyed()) {
						getLogger().warning(".subscribeToChart inWorker ignored - Parent subscription destroyed");
						return;
					}
					final int width = getPaintWidth();
					final int height = getPaintHeight();
					if (Control.isGlobalPaused()) {
						getLogger().log("Subscribe to chart:", true);
					}
					final TimeSeriesKey currentKey = timeSeriesProcessor.getKey();
					final TimeSeriesManager timeSeries = getControl().getTimeSeries();
					final int maxBars = maxBars(timeSeriesKey);

					// Cached means the manager already holds data for this key, bar limit and
					// widget.
					boolean isCached = timeSeries.isKeyMatching(timeSeriesKey, maxBars, SourceWidget.QUOTE_DETAILS);
					// A pan always needs more data, so it bypasses the cache check.
					if (timeSeriesKey.getPan().isPan()) {
						requestData();
					} else if (CoreUtils.objectsEqual(timeSeriesKey, currentKey) && isCached) {
						if (Control.isGlobalPaused()) {
							getLogger().log("Chart keys are equal:" + timeSeriesKey.getKey(), true);
						}
						if (paintCallback != null) {
							if (chartData != null || message != null) {
								if (chartHeight != height || chartWidth != width
										|| timeSeriesKey.getChartType() != currentKey.getChartType()) { // canvas dimensions or chart type changed
									timeSeriesProcessor.setKey(timeSeriesKey, fullScreen);
									if (Control.isGlobalPaused()) {
										if (chartWidth != width) {
											getLogger().log("Chart width changed form:" + chartWidth + " to:" + width, true);
										} else if (chartHeight != height) {
											getLogger().log("Chart height changed form:" + chartHeight + " to:" + height, true);
										} else {
											getLogger().log("Chart bitmap is empty", true);
										}
									}
									stopBitmapThread();
									chartWidth = width;
									chartHeight = height;
									if (chartData != null) {
										// Painting needs ticks and a non-zero size. Otherwise the
										// default text is shown instead.
										if (chartData.getTickCount() > 0 && chartWidth > 0 && chartHeight > 0) {
											paintChart(chartData);
										} else {
											message = getDefaultKey();
										}
									}
									if (message != null) {
										notifyChartChanged();
									}
								}
							}
						} else {
							if (Control.isGlobalPaused()) {
								getLogger().log("Delegate is null", true);
							}
						}
					} else {
						if (Control.isGlobalPaused()) {
							getLogger().log("New chart data requested for period:" + timeSeriesKey.getKey(), true);
						}
						// The key is set before the request so that replies for the previous key
						// are dropped. The progress text is delivered with panning enabled, and
						// chartData is cleared until the new data arrives.
						timeSeriesProcessor.setKey(timeSeriesKey, fullScreen);
						stopBitmapThread();
						message = AndroidResources.getFormattedString(StringIds2.REQUESTING_CHART_DATA, timeSeriesKey.getDescription());
						chartData = null;
						notifyCurrentKey(true);
						requestData();
					}
				}
			});
		}
	}

	/**
	 * Called when a bitmap is painted; on the worker thread bitmaps of an outdated key are dropped.
	 * @param timeSeriesKey		Bitmap key
	 * @param chartData			Bitmap data
	 */
	@Override
	public void onBitmapReady(final TimeSeriesKey timeSeriesKey, final ChartPaintData chartData) {
		// The key check happens on the worker in applyBitmap, so a bitmap painted for a key that
		// has since been replaced is discarded.
		final WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
		if (worker == null) {
			getLogger().warning(".onBitmapReady AWorker is null");
		} else {
			worker.post(()-> applyBitmap(timeSeriesKey,chartData));
		}
	}

	/**
	 * Does nothing without a processor key or data. Studies count as on when the key has at least
	 * one parameter. The result is marked dirty when the data is only a snapshot. Data with zero
	 * ticks becomes a message-only paint whose text is DEFAULT_KEY.
	 */
	public final void paintChart(TimeSeriesData chartData1) {
		final TimeSeriesKey timeSeriesKey = timeSeriesProcessor.getKey();
		if (timeSeriesKey != null) {
			if (chartData1 != null) {
				ChartPaintData chartData = null;
				String[] parameters = timeSeriesKey.getParameters();
				boolean isStudyOn = parameters != null && parameters.length > 0;
				chartData1.logPanState();
				if (chartData1.getTickCount() > 0) {
					final Record instrument = (Record)getData();
					final ChartPainter painter = new ChartPainter(chartData1, isStudyOn, timeSeriesKey.getChartType(), false, chartModel, instrument);
					final ChartPaintData.Full fullChartData = new ChartPaintData.Full(painter, isStudyOn, fullScreen, true, chartModel.getMode());
					fullChartData.setDirty(chartData1.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
					chartData = fullChartData;
				} else {
					message = DEFAULT_KEY;
					chartData = new ChartPaintData(message);
				}
				// useBitmapThread is a static field shared by all instances and false by default.
				// The direct path calls onBitmapReady, which still goes through the worker and its
				// key check.
				if (useBitmapThread) {
					bitmapThread = new ChartBitmapThread(this, chartData1, toContract(currentKey()), chartData, chartDimension);
					bitmapThread.start();
					if (Control.isGlobalPaused()) {
						getLogger().log("Bitmap thread started:" + timeSeriesKey.getSource() + " " + chartData1.getTimePeriod(), true);
					}
				} else {
					onBitmapReady(chartData1.getKey(), chartData);
					if (Control.isGlobalPaused()) {
						getLogger().log("Will use realtime chart painting:" + timeSeriesKey.getSource() + " " + chartData1.getTimePeriod(), true);
					}
				}
			}
		}
	}

	public final void resetChart() {
		// Removes the line listener, drops the host callback and zeroes the stored size. The size
		// reset is what lets subscribeChart detect a new view.
		chartModel.removeListener(lineListener);
		paintCallback = null;
		chartHeight = 0;
		chartWidth = 0;
	}

	@Override
	public void onUnsubscribe(Object key) {
		// Unsubscribing is handled like a lost connection for that contract.
		onConnectionLost(toContract(key));
	}

	/**
	 * The screens store the record's conidEx string as the key (setKeyData(record.getStreamKey(),
	 * record)); the chart works on its ContractDescriptor.
	 */
	public static ContractDescriptor toContract(Object key) {
		// Null and ContractDescriptor keys are returned as they are. Any other object is rebuilt
		// from its toString.
		if (key == null || key instanceof ContractDescriptor) {
			return (ContractDescriptor) key;
		}
		return new ContractDescriptor(key.toString());
	}

	/** Charts the record under its conidEx key (subscribes at once when started). */
	public void subscribeRecord(String conidEx, Record record) {
		subscribeWith(conidEx, record);
	}

	/** The screen switched to another record: its chart replaces the current one. */
	public void loadRecord(String conidEx, Record record) {
		subscribeRecord(conidEx, record);
	}

	public final void clearChart() {
		// Only the alert subscription is dropped here. Chart data is cleared by the worker task in
		// onConnectionLost.
		chartModel.unsubscribeAlerts();
	}

	/**
	 * There is no price rule before the first data arrives, so an order sync does nothing until
	 * then.
	 */
	public PriceRule getPriceRule() {
		// The price series' rule (PriceDataSource.getControl: the chart data's price rule).
		return chartData != null ? chartData.getPriceSeries().getControl() : null;
	}

	/**
	 * Needs both chart data and a record. The exchange name is applied as the data's time zone.
	 */
	public final void updateTimeZone() {
		if (chartData != null) {
			Record rec = (Record)getData();
			if (rec != null) {
				final String at = rec.getExchangeName();
				chartData.setExchangeTimeZone(at);
			}
		}
	}

	/**
	 * Live orders are shown only when the cache manager enables them. Then the saved preference
	 * decides, except in the two exit-strategy modes and post-trade mode, which turn them on
	 * anyway. For example, enabled with a saved false in exitStrategy gives true.
	 */
	public final void initViewMode() {
		boolean live = Control.getInstance().getCacheManager().isJaltaVioEnabled();
		ChartView.Mode mode = chartModel.getMode();
		boolean isExitStrategy = mode == ChartView.Mode.exitStrategy || mode == ChartView.Mode.exitStrategyNoParabola || mode == ChartView.Mode.postTradeExperience;
		boolean isPersistantJaltaVioEnabled = (live && (AppConfig.INSTANCE.getShowJaltaVio() || isExitStrategy));
		setShowJaltaVio(isPersistantJaltaVioEnabled);
	}

	/**
	 * Sets the data's security type from the record's code. This only applies when both the record
	 * and chart data exist.
	 */
	public final void updateChartAccount() {
		Record contract = (Record)getData();
		if (contract != null) {
			if (chartData != null) {
				chartData.setSecurityType(SecType.fromCode(contract.getSecurityType()));
			}
		}
	}

	/**
	 * Stores the current study configs, then runs the action.
	 * @param   onSuccess   Action to run
	 */
	public static void resetThenRun(final Runnable onSuccess) {
		// Saves the study and group config texts loaded so far, sets the sync flag and then runs
		// the action on the calling thread.
		AppConfig.INSTANCE.setChartStudyConfig(StudyConfigManager.studyConfigText);
		AppConfig.INSTANCE.setChartStudyGroupConfig(StudyConfigManager.groupConfigText);
		ChartPrefsSync.ensureFlagSet();
		onSuccess.run();
	}

	public static String getDefaultKey() {
		return DEFAULT_KEY;
	}

	public static Control getControl() {
		return Control.getInstance();
	}

	/**
	 * This is the fallback that buildTimeSeriesKey passes when no chart period is saved.
	 */
	public final String getDefaultBarSize() {
		return AllowedFeatures.isInternalBuild()? "1d" : "2h";
	}

	/**
	 * A null activity only logs. Otherwise the activity's chart dimension replaces the one set
	 * when the field was initialised, the line listener is added, and the chart repaints if the
	 * time zone moved. It subscribes only when the activity asks for it.
	 */
	public final void bindActivity(Activity activity) {
		if (activity == null) {
			getLogger().err(".bindInt: activity is null");
		} else {
			chartDimension = (int)activity.getResources().getDimension(DimenRes.CHART_DIMENSION);
			chartModel.addListener(lineListener);
			initViewMode();
			boolean isTimeZoneChanged = timeZoneChanged();
			if (isTimeZoneChanged) {
				updateTimeZone();
				paintChart(chartData);
			}
			if (activity instanceof ChartPaintActivity && ((ChartPaintActivity)activity).subscribeInBind()) {
				subscribeToChart();
			}
		}
	}

	/**
	 * Applies the time zone and security type to the current data before repainting it.
	 */
	public void refreshChart() {
		if (timeZoneChanged()) {
			updateTimeZone();
		}
		updateChartAccount();
		paintChart(chartData);
	}

	public final void onLineEvent(ChartTraderLine line,MotionEvent e) {
		// Repaints for every line event. The event is forwarded to the host only when the line has
		// a known side or a selected button.
		paintChart(chartData);
		if (line != null && paintCallback != null) {
			if (line.getSide() != SecurityEventType.UNKNOWN || line.getSelectedButton() != null) {
				paintCallback.onTraderLineTouched(line, e);
			}
		}
	}

	/**
	 * Needs a price rule (from chart data), an orders model and an orders snapshot. If any of
	 * these is missing, the call logs and skips. The model keeps its own increment rules and axis
	 * values.
	 */
	public final void syncWithOrdersModel() {
		final ObjectVector orders = ordersCopy;
		final PriceRule priceRule = getPriceRule();
		if (priceRule != null) {
			if (ordersModel != null) {
				if (orders != null) {
					// The loaded increment rules and axis values of the model's price rules are kept.
					chartModel.syncWithOrdersModel(orders, priceRule, chartModel.priceRule.priceIncrementRules,
							chartModel.priceRule.priceAxisValues);
				} else {
					getLogger().warning(".syncWithOrdersModel() no ordersCopy - ignore");
				}
			} else {
				getLogger().warning(".syncWithOrdersModel() no ordersModel ignore");
			}
		} else {
			getLogger().warning(".syncWithOrdersModel() no priceRule - ignore");
		}
	}

	/**
	 * Sends the current message field with panning disabled.
	 */
	public final void notifyChartChanged() {
		notifyCurrentKey(false);
	}

	/**
	 * Sends the given text rather than the message field, with panning off, and only when a record
	 * is set.
	 */
	public final void notifyDelegateMessage(final TimeSeriesKey key, final String message) {
		if (getData() != null) {
			final boolean isPanEnabled = false;
			notifyDelegateWithMessage(key, message, isPanEnabled);
		} else {
			getLogger().warning(".notifyDelegateMessage ignored null params");
		}
	}

	/**
	 * A new message-only paint is built for each call. The message may be null.
	 */
	public final void notifyDelegateWithMessage(final TimeSeriesKey key, final String message, boolean isPanEnabled) {
		if (paintCallback != null) {
			paintCallback.onBitmapReady(key, new ChartPaintData(message, isPanEnabled));
		}
	}

	/**
	 * Uses the message field. A null key is skipped without a log.
	 */
	public final void notifyDelegate(final TimeSeriesKey key, boolean isPanEnabled) {
		if (getData() != null) {
			if (key != null) {
				notifyDelegateWithMessage(key, message, isPanEnabled);
			}
		} else {
			getLogger().warning(".notifyDelegateMessage ignored null params");
		}
	}

	public final void notifyCurrentKey(boolean isPanEnabled) {
		notifyDelegate(getCurrentKey(), isPanEnabled);
	}

	/**
	 * Progress text for any key other than the current one is ignored.
	 */
	public final void applyProgressMessage(TimeSeriesKey key, String message1) {
		if (CoreUtils.objectsEqual(key, timeSeriesProcessor.getKey())) {
			message = message1;
			notifyChartChanged();
		}
	}

	/**
	 * The error text of the delivered paint becomes the message, so later message-only
	 * notifications repeat it. The paint goes out under the processor's key.
	 */
	public final void applyBitmap(TimeSeriesKey key, ChartPaintData chartData) {
		if (CoreUtils.objectsEqual(key, timeSeriesProcessor.getKey())) {
			this.message = chartData.getErrorText();
			deliverBitmap(chartData);
		}
	}

	public final void deliverBitmap(final ChartPaintData chartData) {
		if (paintCallback != null) {
			paintCallback.onBitmapReady(timeSeriesProcessor.getKey(), chartData);
		}
	}

	/**
	 * The selected label becomes a period or a bar size, depending on the current key.
	 */
	public void changeTimeSeries(String timeSeries) {
		updateTimeSeriesKey(timeSeries, false);
	}

	public void unregisterOrdersListener() {
		removeOrdersListener();
	}

	/**
	 * The current key decides the mode. If it has a bar size, the selection becomes the bar size;
	 * otherwise it becomes the period. For example, with a current bar "1h" and selection "1d" the
	 * result is bar "1d" and period null. A backward pan keeps both labels. If both end up empty,
	 * only an error is logged. The new key is saved as the default.
	 */
	public final void updateTimeSeriesKey(String timeSeries, boolean isPanBackward) {
		TimeSeriesKey timeSeriesKey = getCurrentKey();
		if (timeSeriesKey != null) {
			TimeSeriesPan pan = TimeSeriesPan.NONE;
			String barSize;
			String period;
			if (isPanBackward) {
				pan = TimeSeriesPan.BACKWARD;
				barSize = timeSeriesKey.getIntervalLabel();
				period = timeSeriesKey.getLabel();
			} else {
				String intervalLabel = timeSeriesKey.getIntervalLabel();
				period = null;
				if (intervalLabel != null) {
					barSize = timeSeries;
				} else {
					barSize = null;
					period = timeSeries;
				}
			}
			if (CoreUtils.isEmpty(period) && CoreUtils.isEmpty(barSize)) {
				getLogger().err(".updateTimeSeriesKey TimeSeries & Bar Size selector failed to select proper value:" + timeSeries);
				return;
			}
			saveTimeSeries(period);
			subscribeChart(timeSeriesKey.withLabelAndInterval(period, barSize, pan), true);
		} else {
			getLogger().err(".updateTimeSeriesKey getTimeSeriesKey returns null");
		}
	}

	/**
	 * Switches the current key to line chart, or from line to the other chart type, and subscribes to it.
	 * @return	The new chart type, or null if there is no current key
	 */
	public ChartType toggleChartType() {
		// Any type other than LINE toggles to LINE, and LINE toggles to CANDLE. Needs a record.
		TimeSeriesKey timeSeriesKey = getCurrentKey();
		if (timeSeriesKey != null) {
			ChartType current = timeSeriesKey.getChartType();
			ChartType chartType = ChartType.LINE;
			if (current == chartType) {
				chartType = ChartType.CANDLE;
			}
			Record record = (Record)getData();
			String conidExStr = record.getSymbolKey();
			StudyCapabilities sopt = record.getStudyCapabilities();
			String defaultTimeSeries = sopt.defaultKey(conidExStr);
			String timeSeries = timeSeriesKey.getLabel();
			// Candles may not be offered for the current line period. In that case the nearest
			// visible period is used, unless none is found.
			if (chartType == ChartType.CANDLE && !sopt.isVisibleFor(conidExStr, timeSeries)) {
				String nearest = findNearestBarSize(timeSeries, sopt.listVisibleKeys(conidExStr));
				if (!CoreUtils.isEmpty(nearest)) {
					getLogger().log("bar chart does not support selected line timePeriod=" + timeSeries
							+ "; switching to nearest supported " + nearest, true);
					timeSeries = nearest;
				}
			}
			// Study keys are passed only when the mode wants volume for the new type. The key is
			// saved as the default because it goes through the selector path.
			subscribeChart(timeSeriesKey.withChartType(chartType, timeSeries, defaultTimeSeries,
					chartModel.getMode().wantVolume(chartType) ? sopt.listAllowedKeys(conidExStr).toStringArray() : null), true);
			return chartType;
		}
		return null;
	}

	/**
	 * @param timeSeriesKey	Current key
	 * @return	List of available periods or bar sizes
	 */
	public List getContractDetails(TimeSeriesKey timeSeriesKey) {
		// Needs a record. It casts getData without checking.
		return ((Record)getData()).getTimePeriodOrBarSizeList(timeSeriesKey);
	}

	/**
	 * @return	TimeSeriesKey of the current contract, or null
	 */
	public TimeSeriesKey getCurrentKey() {
		// Rebuilt on every call from the record and the saved preferences, so changes to AppConfig
		// show up at once. Returns null, with a warning, if either the record or the key is
		// missing.
		final Record c = (Record)getData();
		final ContractDescriptor conidExFull = toContract(currentKey());
		if (conidExFull == null || c == null) {
			getLogger().warning(getClass().getSimpleName() + " returning null TimeSeriesKey since record=" + c + "; conidEx=" + conidExFull);
			return null;
		}
		return buildTimeSeriesKey(c, conidExFull);
	}

	/**
	 * Starts from LINE for limited contracts and BAR for others. A saved chart type name overrides
	 * this when it resolves to a type.
	 */
	public TimeSeriesKey buildTimeSeriesKey(Record record, ContractDescriptor conidEx) {
		String conidExStr = record.getSymbolKey();
		StudyCapabilities sopt = record.getStudyCapabilities();
		ChartType chartType = sopt.isLimited(conidExStr) ? ChartType.LINE : ChartType.BAR;
		String ssChartType = AppConfig.INSTANCE.getChartType();
		if (ssChartType != null) {
			ChartType t = ChartType.fromName(ssChartType);
			if (t != null) {
				chartType = t;
			}
		}
		final ChartView.Mode mode = chartModel.getMode();
		boolean wantExtras = mode.wantExtras();
		boolean wantVolume = mode.wantVolume(chartType);
		String timeSeries = AppConfig.INSTANCE.getChartPeriod(getDefaultBarSize());
		String barSize = AppConfig.INSTANCE.getChartBarSize();
		boolean isRegularTrading = AppConfig.INSTANCE.getChartOrth() && sopt.isEnabled();
		boolean isAlwaysOnStudies = AppConfig.INSTANCE.getChartIndicators();
		boolean isAlwaysOnAnnotations = AppConfig.INSTANCE.getChartAnnotations();

		String defaultTimeSeries = sopt.defaultKey(conidExStr);
		// Alerts load only when the default key is allowed and the mode wants extras.
		List selectedAlerts = sopt.isAllowed(defaultTimeSeries) && wantExtras ? loadAlerts(conidExStr) : null;
		List barSizes = sopt.getAllowedKeys(conidExStr);
		List timePeriods = sopt.getKeys(conidExStr);
		boolean isLimitedChart = sopt.isLimited(conidExStr);
		// There is a bar size selector when more than one bar size is allowed or the chart is not
		// limited.
		boolean isBarSizeSelector = barSizes.size() > 1 || !isLimitedChart;
		// Period mode applies to a limited chart with no selector or no saved bar size. For
		// example, a limited chart with one allowed bar size and no saved period takes the last
		// listed period as the period. The chart turns to LINE when there is no selector or the
		// period is not visible, and the bar size is cleared.
		if (isLimitedChart && (!isBarSizeSelector || !CoreUtils.isNotEmpty(barSize))) {
			// Non-line charts may only use the visible periods; line charts may use any period.
			List periods = chartType != ChartType.LINE ? sopt.listVisibleKeys(conidExStr) : timePeriods;
			if (CoreUtils.isEmpty(timeSeries)) {
				timeSeries = (String)periods.get(periods.size() - 1);
			} else if (!periods.contains(timeSeries)) {
				timeSeries = findNearestBarSize(timeSeries, periods);
			}
			if (!isBarSizeSelector || !sopt.isVisibleFor(conidExStr, timeSeries)) {
				chartType = ChartType.LINE;
			}
			barSize = null;
		} else {
			// Bar size mode: LINE is raised to BAR, and a missing or unlisted bar size is replaced
			// by the nearest listed one. So the key carries a period or a bar size, never both.
			chartType = chartType == ChartType.LINE ? ChartType.BAR : chartType;
			barSize = CoreUtils.isEmpty(barSize) || !barSizes.contains(barSize) ? findNearestBarSize(barSize, barSizes) : barSize;
			timeSeries = null;
		}
		// Study and analysis keys are added only when the user turned them on and the mode wants
		// volume or extras.
		String[] studyParams = isAlwaysOnStudies && wantVolume ? sopt.listAllowedKeys(conidExStr).toStringArray() : null;
		String[] analysisParams = isAlwaysOnAnnotations && wantExtras ? sopt.listAnalysisKeys().toStringArray() : null;
		return new TimeSeriesKey(conidEx, defaultTimeSeries, timeSeries, barSize, chartType, studyParams, analysisParams, selectedAlerts,
				isRegularTrading, ChartHelper.isPlatformEnabled(conidExStr), TimeSeriesPan.NONE);
	}

	/**
	 * Converts a bar size label such as 5min, 1h or 1d to a comparable number.
	 * @param s	String
	 * @return The number, or null if the label cannot be parsed
	 */
	public static Integer parseBarSize(String s) {
		String num = null;
		Integer timemodifier = 1;
		if (s.endsWith("min")) {
			num = s.substring(0, s.indexOf("min"));
		} else if (s.endsWith("h")) {
			num = s.substring(0, s.indexOf("h"));
			timemodifier = 60;
		} else if (s.endsWith("d")) {
			num = s.substring(0, s.indexOf("d"));
			timemodifier = 1440;
		} else if (s.endsWith("w")) {
			num = s.substring(0, s.indexOf("w"));
			timemodifier = 10080;
		} else if (s.endsWith("m")) {
			num = s.substring(0, s.indexOf("m"));
			timemodifier = 43200 * 7;
		} else if (s.endsWith("y")) {
			num = s.substring(0, s.indexOf("y"));
			timemodifier = 3679200;
		}
		if (CoreUtils.isNotEmpty(num)) {
			try {
				return Integer.parseInt(num) * timemodifier;
			} catch (NumberFormatException error) {
				MessageUtils.logWarning("Can't parse string to number. String: " + num);
			}
		}

		return null;
	}

	/**
	 * @param currentBarSize	Bar size to match
	 * @param availableSizes	Allowed bar sizes
	 * @return the available size nearest to the given one
	 */
	public static String findNearestBarSize(String currentBarSize, List availableSizes) {
		// A single entry is returned without parsing. An empty list throws an exception.
		if (availableSizes.size() == 1) {
			return (String)availableSizes.get(0);
		}
		if (availableSizes.isEmpty()) {
			throw new IllegalArgumentException("No allowed sizes for bar chart");
		}
		// A null or unparsable current size counts as 0, so the smallest parsable entry wins.
		Integer barSizeToFind = currentBarSize != null ? parseBarSize(currentBarSize) : null;
		if (barSizeToFind == null) {
			barSizeToFind = 0;
		}
		// Maps parsed values to the original labels. The labels are parsed in lower case, and
		// equal values keep the label seen last.
		Map barSizes = new HashMap();
		final Iterator iter = availableSizes.iterator();
		while (iter.hasNext()) {
			String next = (String)iter.next();
			final Integer val = parseBarSize(next.toLowerCase());
			if (val != null) {
				barSizes.put(val, next);
			}
		}
		Integer best = null;
		int bestValue = Integer.MAX_VALUE;
		Iterator intIter = barSizes.keySet().iterator();
		// Keeps the value closest to the target. For example, with target "45min" and options
		// 30min, 1h and 1d, the distances are 15, 15 and 1395. Ties go to whichever comes first in
		// HashMap order. If no entry parsed, the result is null.
		while(intIter.hasNext()) {
			Integer i = (Integer)intIter.next();
			int diff = Math.abs(barSizeToFind - i);
			if (diff < bestValue) {
				bestValue = diff;
				best = i;
			}
		}
		return (String)barSizes.get(best);
	}

	/**
	 * @param conIdEx1	Symbol key
	 * @return	Selected study titles, or null if studies are not enabled
	 */
	public static List loadAlerts(String conIdEx1) {
		// Needs a symbol key, studies in the cache manager and the studies preference. Otherwise
		// it returns null.
		return conIdEx1 != null && getControl().getCacheManager().hasStudies() && AppConfig.INSTANCE.getChartStudies() ?
				StudyConfigManager.getSelectedTitles(conIdEx1) : null;
	}

	@Override
	public int getPaintWidth() {
		return paintCallback != null ? paintCallback.getPaintWidth() : 0;
	}

	/** The orders shown on the chart (the contract's order list). */
	public void setJaltaVioModel(RefreshableList ordersModel) {
		setOrdersModel(ordersModel);
	}

	public ChartTraderModel getChartTraderModel() {
		return getChartModel();
	}

	/** The parameters of the chart now shown (its time series key), null before the first request. */
	public TimeSeriesKey getParams() {
		return getCurrentKey();
	}

	public boolean isActive() {
		return isSubscribed();
	}

	/** Requests the chart when not yet requested; returns the type of the chart shown. */
	public ChartType subscribeDefault() {
		if (!isSubscribed()) {
			subscribeToChart();
		}
		TimeSeriesKey key = getCurrentKey();
		return key != null ? key.getChartType() : null;
	}

	/** The chart view has its size now: the chart is requested for it. */
	public void onLayoutReady() {
		subscribeToChart();
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Static, so these settings apply to every subscription at once.
	 */
	public static boolean useBitmapThread = false;
	public static boolean debugEnabled = false;

	/**
	 * The processor's key is the single reference for staleness. chartDimension starts from the
	 * system fallback until bindActivity reads it from the activity. message is the text shown
	 * when there is no bitmap. chartWidth and chartHeight are the size last painted for, and they
	 * are 0 after resetChart. ordersPaused means this subscription started the orders model.
	 */
	public final StatefulActivityHolder parentActivity;
	public final boolean fullScreen;
	public final ChartTraderModel chartModel;
	public final TimeSeriesDataProcessor timeSeriesProcessor = new TimeSeriesDataProcessor();
	public final ChartTraderModel.ChartTraderListener lineListener;
	public boolean ready = false;
	public ChartTimeZoneType timeZoneType = ChartHelper.getChartTimeZoneType();
	public String exchangeTimeZone = null;
	public int chartDimension = ((int)AndroidResources.getDimensionWithSystemFallback(DimenRes.CHART_DIMENSION));
	public ChartTarget paintCallback;
	public SubscriptionStateManager subscriptionState;
	public Bundle savedState = new Bundle();
	public String message;
	public TimeSeriesData chartData;
	public int chartHeight;
	public int chartWidth;
	public RefreshableList ordersModel;
	public volatile ObjectVector ordersCopy;
	public Runnable ordersListener;
	public boolean ordersPaused;
	public ChartBitmapThread bitmapThread;

	/**
	 * Receives replies from the time-series manager and moves them to the worker. Each apply
	 * method acts only if the reply's key equals the key this processor currently holds.
	 */
	public class TimeSeriesDataProcessor implements DataCallback {
		public volatile TimeSeriesKey key;
		public volatile boolean fullScreen;
		public boolean needsInit = true;
		public TimeSeriesDataProcessor() {
		}

		@Override
		public void onData(TimeSeriesKey timeSeriesKey, TimeSeriesData chartData) {
			WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
			if (worker == null) {
				getLogger().warning(".onTimeSeriesDataReceived AWorker is null");
			} else {
				final TimeSeriesDataProcessor processor = this;
				worker.post(()-> processor.applyChartData(timeSeriesKey,chartData));
			}
		}

		public TimeSeriesKey getKey() {
			return key;
		}

		/**
		 * Both fields are volatile because the worker writes them while replies are read on other
		 * threads.
		 */
		public void setKey(TimeSeriesKey key, boolean fullScreen) {
			this.key = key;
			this.fullScreen = fullScreen;
		}

		/**
		 * Equality depends only on key and fullScreen, so two processors with the same key compare
		 * equal. hashCode adds 31 when fullScreen is set.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TimeSeriesDataProcessor that = (TimeSeriesDataProcessor)o;
			return CoreUtils.objectsEqual(key, that.key) && fullScreen == that.fullScreen;
		}

		@Override
		public int hashCode() {
			return (fullScreen ? 31 : 0) + (key != null ? key.hashCode() : 0);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("TimeSeriesDataProcessor[");
			sb.append("#").append(System.identityHashCode(this));
			sb.append(" ").append(hashCode());
			sb.append("; fullScreen=").append(fullScreen);
			sb.append("; m_key=").append(key);
			sb.append(']');
			return sb.toString();
		}

		@Override
		public void onError(TimeSeriesKey timeSeriesKey, TimeSeriesKey fullRequestKey, final String error) {
			WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
			if (worker == null) {
				getLogger().warning("TimeSeriesDataProcessor.fail AWorker is null");
			} else {
				TimeSeriesDataProcessor processor = this;
				worker.post(()-> processor.applyFailure(timeSeriesKey,fullRequestKey, error));
			}
		}

		/**
		 * With no full-request key, the whole request failed: the data is dropped and the error
		 * becomes the current message. Otherwise only a message for the full-request key is sent,
		 * and the current data is kept.
		 */
		public final void applyFailure(TimeSeriesKey timeSeriesKey, TimeSeriesKey fullRequestKey, String error) {
			if (CoreUtils.objectsEqual(key, timeSeriesKey)) {
				if (fullRequestKey == null) {
					ChartSubscription.this.chartData = null;
					ChartSubscription.this.message = error;
					notifyDelegate(key, false);
				} else {
					notifyDelegateMessage(fullRequestKey, error);
				}
			}
		}

		public void resetInit() {
			needsInit=true;
		}

		/**
		 * Accepted data is given the time zone and security type, synced with the orders and
		 * activated once per request. Then it is repainted if it has ticks. Zero ticks show the
		 * default text through showError, which posts again to the worker.
		 */
		public final void applyChartData(TimeSeriesKey timeSeriesKey, final TimeSeriesData chartData) {
			if (CoreUtils.objectsEqual(key, timeSeriesKey)) {
				ChartSubscription.this.chartData = chartData;
				if (ChartSubscription.this.chartData != null) {
					updateTimeZone();
					updateChartAccount();
					if (ChartTraderModel.isDebug()) {
						getLogger().debug("got chart data, " + (ordersCopy == null ? "ordersCopy==null" : "orders num=" + ordersCopy.size()));
					}
					if (ordersModel != null) {
						syncWithOrdersModel();
					}
					if (needsInit) {
						chartModel.activateIfEnabled();
						needsInit = false;
					}
				}
				ChartSubscription.this.message = null;
				if (paintCallback != null) {
					stopBitmapThread();
					int size = ChartSubscription.this.chartData.getTickCount();
					getLogger().debug("got " + size + " chart bars");
					if (size > 0) {
						paintChart(ChartSubscription.this.chartData);
					} else {
						ChartSubscription.this.showError(getDefaultKey(), timeSeriesKey);
					}
				}
			}
		}
	}


	/**
	 * A state that waits 300 ms on its own Timer thread and then calls onTimerFired there.
	 * Clearing the state cancels the timer and nulls it, and the task checks for null, so a
	 * cleared state does not fire.
	 */
	public abstract class TimerState extends ActivityStateHost.AbstractState {
		public Timer timer;
		@Override public void onShow() {
		}
		@Override public void onHide() {
		}

		public TimerState(ActivityStateHost host)
		{
			// AbstractState is an inner class of ActivityStateHost, so its constructor has to be
			// called on the host instance.
			host.super();
		}
		@Override
		public void execute() {
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					if (timer != null) {
						onTimerFired();
					}
				}
			};
			timer = new Timer("TimerState");
			timer.schedule(tt, 300);
		}

		@Override
		public boolean clearCurrentState() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			return super.clearCurrentState();
		}

		public abstract void onTimerFired();
	}

	/**
	 * If study configs are already loaded, the action runs at once. Otherwise three things are set
	 * up: a dispatcher listener that gives up on disconnect, a timer that shows a cancellable
	 * hourglass after 300 ms, and a callback that runs the action when the configs arrive.
	 * Cancelling the hourglass sets completed, so the action is then skipped. isDone becomes true
	 * after a cancel, a disconnect or a run.
	 */
	public class SubscriptionStateManager {
		public final Runnable cleanupTask = new Runnable() {
			@Override
			public void run() {
				// Runs on the worker. It closes the hourglass, if one was shown, and clears the
				// activity's pending state.
				if (hourglassState != null) {
					hourglassState.stop();
					hourglassState = null;
					parentActivity.clearPendingState();
				}
			}
		};
		public boolean completed, scheduled;
		public LoadingHourglassState hourglassState;
		public TimerState timerState;
		public Runnable completionTask = new Runnable() {
			@Override
			public void run() {
				completed = true;
			}
		};

		/**
		 * Cancelling the timer first stops the hourglass from appearing if 300 ms have not yet
		 * passed.
		 */
		public void clearStates() {
			if (timerState != null) {
				timerState.clearCurrentState();
				timerState = null;
			}
			WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
			if (worker == null) {
				getLogger().warning(".clearStates AWorker is null");
			} else {
				worker.post(cleanupTask);
			}
		}

		public boolean isDone() {
			return completed || scheduled;
		}

		public void start(final Runnable action) {
			if (StudyConfigManager.isLoaded()) {
				action.run();
				scheduled = true;
			} else {
				Control.DispatcherListener callback = new Control.DispatcherListener() {
					@Override
					public void onUpdate() {
						// The listener removes itself on the first dispatcher update, so only that
						// update is checked for a lost connection.
						Control.getInstance().removeDispatcherListener(this);
						if (!Control.getInstance().isConnected()) {
							getLogger().err("Disconnected while waiting Studies config. cancel and dismiss");
							clearStates();
							scheduled = true;
						}
					}
				};
				Control.getInstance().addDispatcherListener(callback);
				timerState = new TimerState(parentActivity) {
					@Override
					public void onTimerFired() {
						hourglassState = new LoadingHourglassState(parentActivity, true, completionTask);
						hourglassState.startLoading();
					}

					@Override
					public String toString() {
						return "ChartSubscription.TimerState";
					}
				};
				timerState.startAction();
				// Removes the disconnect listener and closes the waiting UI before the action
				// runs. A request cancelled from the hourglass only logs.
				StudyConfigManager.whenConfigsLoaded(new Runnable() {
					@Override
					public void run() {
						Control.getInstance().removeDispatcherListener(callback);
						clearStates();
						if (completed) {
							getLogger().warning("got StudyConfig but request already canceled");
						} else {
							action.run();
						}
						scheduled = true;
					}
				});
			}
		}
	}

	/**
	 * A progress dialog state that may allow cancel and runs onCancel when cancelled. startLoading
	 * and stop wrap the base start and finish.
	 */
	public class LoadingHourglassState extends ActivityStateHost.ProgressDialogState {
		public LoadingHourglassState(ActivityStateHost host, boolean enableCancel, Runnable onCancel) {
			host.super(enableCancel, onCancel);
		}

		@Override
		public String toString() {
			return "ChartSubscription.LoadingHourglassState";
		}

		public void startLoading() {
			startAction();
		}

		public void stop() {
			finish();
		}
	}

}
