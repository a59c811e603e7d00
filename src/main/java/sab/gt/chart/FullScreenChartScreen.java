/*
 * Keeps the state of a full-screen chart screen across activity instances: the chart state
 * handler, a presenter that carries the chart's data listener, and a confirmation dialog for
 * turning the trading view off. When the handler is created for a ChartSubscriptionKey, it reuses
 * the chart model, orders model and saved state of a chart already open for the same contract,
 * found either directly or through the contract details chart section. Attaching and detaching the
 * activity are routed crosswise through the base class, as the comments below describe. Starting
 * and stopping wrap the presenter around the base class's own state changes.
 */
package sab.gt.chart;

import android.app.Activity;
import android.os.Bundle;

import app.client.SubscriptionManager;

import app.records.RecordHolder;

import app.activity.contractdetails2.ContractDetailsSubscription2;
import sab.gt.activity.contractdetails4.ContractDetailsActivity4;
import sab.gt.activity.contractdetails4.section.chart.ChartSectionSubscription;
import sab.gt.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.chart.ChartSubscription;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.chart.FullScreenChartSubscription;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;

import app.orders.ui.RefreshableList;

import utils.MessageUtils;

import app.compat.AndroidResources;

import control.Record;

public class FullScreenChartScreen extends StatefulActivityHolder implements ChartSubscription
{
	/**
	 * Subscription key that also carries the contract to borrow chart state from (-1 for none),
	 * the chart mode, and the section key used to find the contract details chart section.
	 */
	static public final class ChartSubscriptionKey extends BaseSubscription.SubscriptionKey {

		private final String sectionKey;
		private final int contractId;
		private final boolean tradingView;

		public ChartSubscriptionKey(BaseSubscription.SubscriptionKey copy, int contractId, boolean tradingView, String sectionKey) {
			super(copy);
			this.contractId = contractId;
			this.tradingView = tradingView;
			this.sectionKey = sectionKey;
		}
	}

	public final FullScreenChartSubscription chartPresenter;
	/**
	 * Handler assigned in createStateHandlerForKey and null until then; onActivityReady
	 * dereferences it and getSubscriptionProvider returns it, so that creation must happen first.
	 */
	public app.shared.activity.base.ChartSubscription chartScreen;

	/**
	 * Created by the field initializer, so the dialog exists before the constructor body runs.
	 */
	public final TvOffConfirmation tvOffConfirmation = new TvOffConfirmation();
	public final boolean tradingView;

	public FullScreenChartScreen(Record contractDetailsSubscription, ChartSubscriptionKey key) {
		super(key);
		this.tradingView = key.tradingView;
		// The presenter receives this screen and the given record, and the screen registers with
		// SubscriptionManager at once; startState registers it again on every start.
		chartPresenter = new FullScreenChartSubscription(this, contractDetailsSubscription);
		SubscriptionManager.addSubscription(this);
	}

	@Override
	public void setDataListener(RecordHolder dataListener) {
		chartPresenter.setSubscription(dataListener);
	}

	@Override
	public ActivityStateHandler createStateHandler() {
		// Builds a handler from the mode alone, without any borrowed model, orders model or saved
		// state, unlike createStateHandlerForKey.
		return new app.shared.activity.base.ChartSubscription(this, true, tradingView ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
	}

	@Override
	public ActivityStateHandler createStateHandlerForKey(BaseSubscription.SubscriptionKey key) {
		ChartSubscriptionKey chartKey = (ChartSubscriptionKey) key;

		boolean tradingView = chartKey.tradingView;
		int contractId = chartKey.contractId;
		ChartTraderModel model = null;
		RefreshableList ordersModel = null;
		Bundle state = null;
		// Only a real contract id triggers the lookup; with -1, model, ordersModel and state all
		// stay null and a fresh model is built below.
		if (contractId != -1) {
			app.shared.activity.base.ChartSubscription chart = ContractDetailsSubscription2.findSubscription(contractId);
			// The fallback key is nested: with a section key s, the fragment's class name plus
			// "_s" is looked up under a host key made of ContractDetailsActivity4's class name and
			// the contract id.
			if (chart == null) {
				// fall back to the chart section of the contract details screen
				String sectionHostScreen = ContractDetailsActivity4.class.getName();
				BaseSubscription.SubscriptionKey sectionHostScreenKey= new BaseSubscription.SubscriptionKey(sectionHostScreen, contractId);
				String sectionScreen = ContractDetails4ChartSectionFragment.class.getName() + "_" + chartKey.sectionKey;
				ChartSectionSubscription section = (ChartSectionSubscription) SubscriptionManager.getSubscription(new BaseSubscription.SubscriptionKey(sectionScreen, sectionHostScreenKey, contractId));
				if (section != null) {
					chart = section.chartSubscription();
				}
			}
			if (chart != null) {
				// In trading view the found chart's model is not reused, and a new
				// tradingView-mode model is built below, but the orders model and the saved state
				// are still taken over.
				model = tradingView ? null : chart.getChartModel();
				ordersModel = chart.getOrdersModel();
				state = chart.getSavedState();
			}
		}

		if (model == null) {
			model = new ChartTraderModel(tradingView ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader, true);
		}

		chartScreen = new app.shared.activity.base.ChartSubscription(this, true, model);
		if (ordersModel != null) {
			chartScreen.setOrdersModel(ordersModel);
		}
		if (state != null) {
			chartScreen.setSavedState(state);
		}
		return chartScreen;
	}

	/**
	 * Attaches the activity through onActivityReady.
	 */
	public void attachFullScreenActivity(FullScreenChartActivity activity) {
		onActivityReady(activity);
	}

	@Override
	public void attachActivity(Activity activity) {
		attachFullScreenActivity((FullScreenChartActivity)activity);
	}

	/**
	 * Hands the activity to the chart through the base class, then subscribes the presenter and
	 * connects the orders table, if there is one, to the activity. StatefulActivityHolder passes
	 * detachActivity on as onActivityCreated, where the chart takes the activity's paint target.
	 */
	public void onActivityReady(FullScreenChartActivity activity) {
		super.detachActivity(activity);
		chartPresenter.subscribe(activity);
		// The orders table is connected only after the presenter has subscribed, and only when the
		// handler has an orders model; otherwise this step is skipped.
		RecordTableModel orders = chartScreen.getOrdersModel();
		if (orders != null) {
			orders.setListener(new TableAdapter(activity(), null, -1));
		}
	}

	@Override
	public void detachActivity(Activity activity) {
		// The presenter releases the activity before the base class handling runs; the cast
		// assumes the activity is a FullScreenChartActivity.
		chartPresenter.onDetach((FullScreenChartActivity) activity);
		// StatefulActivityHolder passes attachActivity on as onActivityResumed, where the chart drops
		// the paint target (resetChart).
		super.attachActivity(activity);
	}

	@Override
	public void startState() {
        // Registration comes before the base class starts, and the presenter starts last;
        // stopState stops the presenter first and the base class after it.
        SubscriptionManager.addSubscription(this);
		super.startState();
		chartPresenter.startSubscription();
	}

	@Override
	public void stopState() {
		chartPresenter.stopSubscription();
		super.stopState();
	}

	public void showTvOffConfirm() {
		tvOffConfirmation.showConfirmDialog();
	}

	/**
	 * Confirmation dialog for turning the trading view off: confirm forwards to onTvOffConfirmed,
	 * while both cancel and discard forward to onTvOffCancelled, and each callback does nothing
	 * when no activity is attached.
	 */
	private final class TvOffConfirmation extends ConfirmDialogState {
		TvOffConfirmation() {
			super(R.string.I_AM_SURE, R.string.GO_BACK, Integer.MAX_VALUE);
		}

		@Override
		public void onConfirm() {
			MessageUtils.logInfo("ConfirmTvOff confirmed");

			FullScreenChartActivity holder = (FullScreenChartActivity) FullScreenChartScreen.this.activity();
			if (holder != null) {
				holder.onTvOffConfirmed();
			}
		}

		@Override
		public void onCancel4() {
			MessageUtils.logInfo("ConfirmTvOff cancelled");
			FullScreenChartActivity holder = (FullScreenChartActivity) FullScreenChartScreen.this.activity();
			if (holder != null) {
				holder.onTvOffCancelled();
			}
		}

		@Override
		public void onDiscard() {
			MessageUtils.logInfo("ConfirmTvOff discarded");
			FullScreenChartActivity holder = (FullScreenChartActivity) FullScreenChartScreen.this.activity();
			if (holder != null) {
				holder.onTvOffCancelled();
			}
		}

		public void showConfirmDialog() {
			show(AndroidResources.getString(R.string.TV_CHART_OFF_CONFIRM));
		}
	}

	@Override
	public RecordHolder getDataListener() {
		// The data listener is kept in the presenter, the same place setDataListener stores it.
		return chartPresenter.getSubscription();
	}

	@Override
	public StatefulActivityHolder getChartContext() {
		return this;
	}

	@Override
	public app.shared.activity.base.ChartSubscription getSubscriptionProvider() {
		return chartScreen;
	}
}
