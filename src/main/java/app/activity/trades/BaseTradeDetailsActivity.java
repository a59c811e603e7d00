/*
 * Base screen that shows one trade's details and, on request, an explanation of a liquidation
 * trade. onCreateGuarded picks the subscription, reads the liquidation flag and sets the subclass
 * layout. Trade data comes in through the two onTradeDetails overloads, which pass it on to the
 * subclass onTradeDetailsUi hooks. For the explanation, onLqtClicked opens dialog 178, which
 * onCreateDialog builds and stores in m_cqeDialog. onCqeSucceeded and onCqeFailed then update that
 * same dialog.
 */
package app.activity.trades;

import android.app.Dialog;
import android.os.Bundle;

import clarification.ClarificationCache;

import app.client.SubscriptionManager;

import app.compat.AndroidResources;

import control.Record;

import app.net.CqeManager;
import app.net.ServiceResponse;

import crypto.ContractClarificationOrigin;

import app.dialogs.HtmlMessageDialog;

import java.util.List;

import orders.OrderSubscription;

import app.activity.trades.InfoTable.InfoRowBase;
import app.activity.trades.InfoTable.TooltipRow;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsToolbar;
import app.shared.ui.table.TableAdapter2;

import text.CoreUtils;

import rentenex.TradeRecord;

import ws.services.AggTradeDataService;

public abstract class BaseTradeDetailsActivity<T extends TradeDetailsSubscription> extends BaseActivity<T> {

	/**
	 * Read once from the intent extra, defaulting to false, and passed along with every
	 * TradeRecord update.
	 */
	private boolean                       m_liquidationTrade;
	/**
	 * Null until onCreateGuarded runs, so getSubscription and the dialog code depend on that call
	 * having happened.
	 */
	private T                    m_tradeSubscription;
	/**
	 * Null until dialog 178 is first created; the null checks in the callbacks cover results that
	 * arrive before the dialog was ever opened.
	 */
	private HtmlMessageDialog m_cqeDialog;

	public abstract T createSubscription(String tradeId, String tradeTime);

	@Override @SuppressWarnings("unchecked")
	public T getSubscription() {
		return m_tradeSubscription;
	}

	@Override public boolean supportsTheming() {
		return true;
	}
	@Override public boolean supportsTooltips() {
		return true;
	}
	@Override public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		return SubscriptionManager.tradeDetailsKey;
	}
	@Override public boolean isTransparent() {
		return true;
	}

	public abstract int contentViewId();
	public abstract void updateFromRecord(Record record);

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {

		final T savedSubscription = locateSubscription();

		m_liquidationTrade = getIntent().getBooleanExtra("sab.gt.trade.liquidation", false);
		String tradeId = getIntent().getStringExtra("sab.gt.trade.execId");
		String tradeTime = getIntent().getStringExtra("sab.gt.trade.time");
		// Reusing the located subscription keeps the existing one across activity recreation; only
		// a fresh start builds a new one from the intent's trade id and time.
		m_tradeSubscription = savedSubscription == null ? createSubscription(tradeId, tradeTime) : savedSubscription;

		setContentView(contentViewId());

		TwsToolbar toolbar = getTwsToolbar();

		if (toolbar != null) {
			toolbar.getNavigationView().setOnClickListener(v -> finish());
		}
	}

	public void onTradeDetails(final TradeRecord tradeDetails) {
		// Null records and updates that arrive while the screen is paused or destroyed are
		// dropped, so the subclass hook only runs on a live screen.
		if (tradeDetails != null && !isPausedOrDestroyed()) {
			onTradeDetailsUi(tradeDetails, m_liquidationTrade);
		}
	}

	public abstract void onTradeDetailsUi(final TradeRecord tradeDetails, final boolean liquidationTrade);

	public void onTradeDetails(final AggTradeDataService.AggTrade tradeDetails, final AggTradeDataService.AggTradeDetails aggDetails) {
		if (tradeDetails != null && !isPausedOrDestroyed()) {
			onTradeDetailsUi(tradeDetails, aggDetails);
		}
	}

	public abstract void onTradeDetailsUi(final AggTradeDataService.AggTrade tradeDetails, final AggTradeDataService.AggTradeDetails aggDetails);

	public abstract void onOrderStatusUpdate( OrderSubscription orderSubscription, boolean destroyed );

	public void addContractClarificationRow(final String clarificationHash, final TableAdapter2 adapter, List<InfoRowBase> items) {
		// The row is added only for a non-blank hash that the clarification cache still allows to
		// be requested for the POSITION origin; otherwise items is left unchanged.
		if (CoreUtils.isNotBlank(clarificationHash) && ClarificationCache.getInstance().canRequest(clarificationHash, ContractClarificationOrigin.POSITION)) {
			final TooltipRow clarificationRow = new TooltipRow(clarificationHash);

			clarificationRow.setTooltip(closed -> {
				// Closing removes the row from the adapter's own item list, not from the items
				// list passed in; the adapter is notified in both cases.
				if (closed) {
					adapter.getItems().remove(clarificationRow);
				}

				adapter.notifyDataSetChanged();
			});
			items.add(clarificationRow);
		}
	}

	public void onLqtClicked() {
		// The dialog is requested before the explanation call so that both the request below and
		// the fallback branch can act on m_cqeDialog.
		showDialog(178);

		if (CqeManager.getManager().isServiceAvailable("explain_liquidation_trades")) {
			m_tradeSubscription.explainLiquidation(this);
		} else{
			if (m_cqeDialog != null) {
				m_cqeDialog.hideLoading();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		if (id == 178) {
			// The dismiss action removes dialog 178, so the next showDialog builds it again and
			// picks up the subscription's current getCqeResult.
			m_cqeDialog = HtmlMessageDialog.createSimple(this, AndroidResources.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION), m_tradeSubscription.getCqeResult(), () -> removeDialog(id));

			m_cqeDialog.setTitle(R.string.TRADE_LIQUIDATION_MESSAGE);
			return m_cqeDialog;
		}
		return super.onCreateDialog(id, args);
	}

	public void onCqeSucceeded(ServiceResponse serviceResponse) {
		if (m_cqeDialog != null) {
			m_cqeDialog.setContent(serviceResponse);
		}
	}

	public void onCqeFailed() {
		if (m_cqeDialog != null) {
			m_cqeDialog.hideLoading();
		}
	}
}
