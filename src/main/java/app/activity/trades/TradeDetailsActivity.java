/*
 * Shows the details of one executed trade as a table of label/value rows, plus action buttons for
 * the trade and its parent order. onCreateGuarded builds the list, header and price panel, and
 * reads the aggregated trade and symbol from the intent. Each onTradeDetailsUi overload flattens
 * its trade object into updateUi's arguments, and updateUi rebuilds the rows and buttons. The
 * subscription record and the loaded order then arrive through updateFromRecord and
 * onOrderStatusUpdate. Those callbacks store m_record and re-enable or dim the buttons that
 * updateUi created, so click handlers do nothing until a record is present.
 */
package app.activity.trades;

import static app.shared.ui.component.PrivacyDisplayMode.HIDE;
import static app.shared.ui.component.PrivacyDisplayMode.MASK;
import static app.shared.ui.component.PrivacyDisplayMode.NORMAL;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.core.util.Pair;

import app.compat.AndroidResources;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import app.contract.state.ContractSelectedParcelable;

import control.Control;
import control.Record;
import control.SecurityEventType;

import rentenex.TradeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import orders.OrderSubscription;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.contractdetails.PricePanelViewModel;
import app.activity.contractdetails2.OrderActions;
import sab.gt.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.shared.ui.table.TableAdapter2;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import orders.format.TradeColumnUtils;

import app.trades2.TradeCodeSpans;

import utils.DateFormats;
import utils.MessageUtils;
import utils.TextSpanUtils;

import ws.services.AggTradeDataService;

public class TradeDetailsActivity extends BaseTradeDetailsActivity implements ConfigMenuProvider {

	/**
	 * Its item list is cleared and refilled on every updateUi call, so it never holds rows from an
	 * earlier trade.
	 */
	private TradeDetailRowAdapter m_adapter;
	private TradePricePanel m_pricePanel;
	private ViewGroup m_tradeAndOrderActionsContainer;
	private Flow m_tradeAndOrderActionsFlow;
	private ViewGroup m_tradeOnlyActionsContainer;
	private Flow m_tradeOnlyActionsFlow;
	private View m_closeButton;
	private View m_exitStrategyButton;
	private View m_duplicateOrderButton;
	private View m_oppositeOrderButton;
	private View m_createAlertButton;
	private View m_manageRecInv;
	/**
	 * Set only in updateFromRecord; every action click handler checks it for null and does nothing
	 * before the first record arrives.
	 */
	private Record m_record;
	private String m_symbol;
	/**
	 * Built from the JSON intent extra in onCreateGuarded; it stays null when the extra is absent
	 * or fails to parse.
	 */
	private AggTradeDataService.AggTrade m_unlimitedTrade;
	private View m_bottomPanel;
	private View m_liquidationWarningContainer;
	private ViewGroup m_tradeOrderDetailsPanel;
	private TextView m_tradeOrderDetailsDescription;
	private ChevronView m_tradeOrderDetailsChevron;

	/**
	 * Ensures the bond report listener is installed once, on the first updateFromRecord call,
	 * capturing that call's record.
	 */
	private boolean m_listenersSet = false;

	@Override
	public int contentViewId() {
		return R.layout.trade_detail;
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_privacy_back_3dot;
	}


	@Override
	public void onTradeDetailsUi(TradeRecord tr, boolean fromLiquidationTrade) {
		updateUi(tr.getTimeInForce(), tr.getSettlement(), tr.getText(), tr.getRoute(), tr.getNote(), tr.getReason(),
				tr.getRawQuantity(), tr.getExchange(), tr.getOwner(),
				tr.getCounterparty(), tr.getBook(), tr.getStatus(), tr.getVenue(),
				TradeColumnUtils.formatTime(tr, Calendar.getInstance()),
				TradeColumnUtils.formatCommission(tr), TradeColumnUtils.formatNetAmount(tr), TradeColumnUtils.formatRealizedPnl(tr),
				tr.isReplaced(), tr.isCancelled(), tr.isZeroValued(),
				tr.getTimestamp(), tr.getType(), tr.getSide(), tr.isRouted(), tr.getClientId(), tr.getModel(),
				tr.isPending(), tr.isPartial(), tr.isFilled(), tr.getDate(), tr.getBroker(), fromLiquidationTrade, null, tr.getOrderId());
	}


	@Override
	public void onTradeDetailsUi(AggTradeDataService.AggTrade tr, AggTradeDataService.AggTradeDetails details) {


		// Values the aggregated trades service lacks, such as the owner name and tradeQtyDetails,
		// go to updateUi as empty or null, which makes updateUi skip their rows.
		Character type = tr.getSide().getCode();
		String secondaryLabel = tr.getSide().getLabel();
		String qty = TradeColumnUtils.formatNumber(tr.getSize());
		String currency = tr.getCurrency();
		String price = tr.getFormattedPrice();
		String exchange = tr.getExchange();
		String acctName = tr.getAccountId();
		String execId = tr.getTradeId();
		// Empty strings rather than null when no details were fetched, so the matching ID rows are
		// left out by the isNotEmpty checks.
		String exchOrderId = details != null ? details.getExchangeOrderId() : "";
		String orderId = details != null ? details.getCcpOrderId() : "";
		String tradeAccount = tr.getAccountId();
		String time = DateFormats.fullTimestampFormat.format(tr.getTradeTime());
		String cmnsOrFee = TradeColumnUtils.formatNumber(tr.getCommission());
		String netAmt = TradeColumnUtils.formatNumber(tr.getNetAmount());
		String realizedPnl = TradeColumnUtils.formatNumber(tr.getRealizedPnl());
		boolean recurring = details != null && details.isRecurringInvestment();
		boolean pending = tr.isPendingFund();
		// With details, the service's zero-commission flag picks the "regulatory fee" label;
		// without them, only a commission of exactly 0.0 does.
		boolean isRegulatoryFee = details != null ? details.isZeroCommission() : tr.getCommission() == 0.0;
		// The aggregated trade names its order by its own order id (as the TradeRecord path passes getOrderId()).
		Long parentOrderId = tr.getOrderId() > 0 ? Long.valueOf(tr.getOrderId()) : null;
		String contractInfo = tr.getContractDescription();

		String orderDesc;
		// Falls back to the side label, size, symbol and order type joined by single spaces when
		// the details carry no full description.
		if(details != null && CoreUtils.isNotEmpty(details.getFullDescription()))
			orderDesc = details.getFullDescription();
		else
			orderDesc = tr.getSide().getLabel() + " " + tr.getSize() + " " + tr.getSymbol() + " " + tr.getOrderType();

		boolean showClose = details != null && details.canClosePosition();
		// The close-position order later uses the current position size from the details, not the
		// size of this trade.
		String closeQty = details != null ? TradeColumnUtils.formatNumber(details.getPosition()) : "";
		// The aggregated trades service sends no note.
		String note = null;
		boolean showExitStrategy = details != null && details.hasExitStrategy();
		boolean showDuplicate = details != null && details.isAllowDuplicateOpposite();
		boolean taxEligible = details != null && details.isAllowTaxOptimizer();
		String contractId = tr.getConidEx();
		String ownerName = "";
		boolean isLiquidationTrade = details != null && details.isLiquidationTrade();
		ArrayList<Pair<String, String>> tradeCodes = tr.getCodes();
		// Without details the submitter is the empty owner name, so no Submitter row is shown.
		String submitter = details != null ? details.getSubmitter() : ownerName;
		// The empty acctId passed here reaches the tax-lot click handler, which then hands the
		// optimizer a null account id and relies on tradeAccount.
		updateUi(type, secondaryLabel, qty, null, currency, price, exchange, acctName, ownerName, execId, exchOrderId, orderId, tradeAccount,
				time, cmnsOrFee, netAmt, realizedPnl,
				recurring, pending, isRegulatoryFee, parentOrderId, contractInfo, orderDesc, showClose, closeQty, note,
				showExitStrategy,	showDuplicate, taxEligible, contractId , "", isLiquidationTrade, tradeCodes, submitter );

	}

	/**
	 * The inflated button gets a generated id because a ConstraintLayout Flow arranges the views
	 * it references by id. The button is added to the container first, and then to the flow, which
	 * positions it.
	 */
	private View addTradeAction(ViewGroup container, Flow flow, int imageResource, int textResource) {
		View button = getLayoutInflater().inflate(R.layout.trade_details_order_action_button, container, false);
		button.setId(View.generateViewId());
		container.addView(button);
		flow.addView(button);
		ImageView icon = button.findViewById(R.id.trade_action_icon);
		icon.setImageResource(imageResource);
		TextView text = button.findViewById(R.id.trade_action_text);
		text.setText(textResource);
		return button;
	}


	/**
	 * Re-evaluated in updateFromRecord, because the subscription's record and instrument may not
	 * be ready when updateUi first creates the button.
	 */
	private boolean allowCreateAlertButton() {
		TradeDetailsSubscription subscription = getSubscription();
		Record record = subscription.getRecord();
		return subscription.hasInstrument() && record.isQ1True();
	}

	private boolean allowOppositeOrder(OrderSubscription order) {
		return order != null && !order.oppositeOrderRestricted();
	}

	/**
	 * For an order-linked trade, conid2 carries the parent order id and the screen opens only when
	 * the subscription already holds a loaded order. A trade-only strategy passes null instead.
	 */
	private void onExitStrategyButtonClick(Character side, Long conid2, boolean exitStrategyForOrder) {
		if(m_record != null) {
			OrderActions actions = new OrderActions(this, ContractSelectedParcelable.fromRecord(m_record));
			if(exitStrategyForOrder) {
				OrderSubscription order = getSubscription().getOrder();
				if(order != null && order.hasOrder()) {
					OrderActions.showExitStrategyForSide(this, actions.getContractData(), side, conid2);
				}
			} else {
				OrderActions.showExitStrategyForSide(this, actions.getContractData(), side, null);
			}
		}
	}


	/**
	 * Rebuilds the whole screen state; it dereferences m_adapter, m_pricePanel and the header
	 * views, so it must run after onCreateGuarded. It ends by installing the contract record,
	 * which triggers updateFromRecord.
	 */
	private void updateUi(Character type, String secondaryLabel, String qty, String tradeQtyDetails, String currency, String price,
						  String exchange, String acctName, String ownerName, String execId, String exchOrderId, String orderId, String tradeAccount, String time,
						  String cmnsOrFee, String netAmt, String realizedPnl, boolean recurring, boolean pending, boolean isRegulatoryFee, Long parentOrderId, String contractInfo,
						  String orderDesc, boolean showClose, String closeQty, String note, boolean showExitStrategy, boolean showDuplicate, boolean taxEligible,
						  String contractId,
						  String acctId, boolean isLiquidationTrade, ArrayList<Pair<String, String>> tradeCodes, String submitter) {


		// The adapter's own backing list, edited in place; the adapter is notified once after all
		// rows are added.
		final List rows = m_adapter.getItems();
		rows.clear();


		m_pricePanel.setNote(note);

		// Liquidation styling needs both the server feature flag and the trade's own flag.
		boolean isLiquidation = Control.getInstance().getCacheManager().liquidationTradesSupported() && isLiquidationTrade;

		// An unknown or null type code yields no Action row, and it also rules out the
		// portfolio-move size row below.
		SecurityEventType t = type != null ? SecurityEventType.fromCode( type ) : null;
		if ( t != null ) {
			// Liquidation takes precedence over pending. A pending buy shows the SIDE_PENDING
			// text, while a liquidated one gets the abbreviation in parentheses and no pending
			// wording.
			String line2 = CoreUtils.isNotEmpty(secondaryLabel) ? secondaryLabel : t.getSecondaryLabel();
			if ( isLiquidation )
				line2 = line2 + " (" + AndroidResources.getString( R.string.LIQUIDATION_TRADE_ABBREVATION ) + ")";
			else
				if (pending)
					line2 = AndroidResources.getFormattedString( R.string.SIDE_PENDING, line2 );
			// setLiquidation marks this row so that the list's item click listener opens the
			// liquidation details.
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.ACTION ), line2, NORMAL, false ).setLiquidation( isLiquidation ) ) );
		}

		// Display the tradeQtyDetails if available
		boolean addQuanGrossRow = CoreUtils.isNotEmpty(tradeQtyDetails)
				&& t != null
				&& t.isPortfolioMove();
		// For portfolio moves the detailed quantity replaces the plain size; otherwise the plain
		// size is used when present.
		if ( addQuanGrossRow )
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString(R.string.SIZE), tradeQtyDetails, NORMAL, false ) ) );
		else if (!CoreUtils.isEmpty(qty))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.SIZE ), qty, NORMAL, false ) ) );


		if (CoreUtils.isNotEmpty(price))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.PRICE ),
					TextSpanUtils.formatText(currency, price), NORMAL, true ) ) );

		if ( MessageUtils.hasItems(tradeCodes)) {
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString(R.string.TRADE_CODES), TradeCodeSpans.INSTANCE.styleTradeCodesWithNames( this, tradeCodes ), NORMAL, false ) ) );
		}

		if (CoreUtils.isNotEmpty(exchange))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.EXCHANGE ), exchange, NORMAL, false ) ) );

		if (CoreUtils.isNotEmpty(time))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.TIME ), time, NORMAL, false ) ) );

		if (CoreUtils.isNotEmpty(acctName)) {
			// The account is shown with MASK privacy, while the net amount and realized P&L below
			// use HIDE.
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.ACCOUNT ), acctName, MASK, true ) ) );
		}
		if (CoreUtils.isNotEmpty(ownerName)) {
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.NAME ), ownerName, NORMAL, false ) ) );
		}

		if (CoreUtils.isNotEmpty(cmnsOrFee))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( isRegulatoryFee ? R.string.REGULATORY_FEE : R.string.COMMISSION ),
					TextSpanUtils.formatText(currency, cmnsOrFee), NORMAL, false ) ) );


		if (CoreUtils.isNotEmpty(submitter))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.SUBMITTER ), submitter, NORMAL, false ) ) );

		if (CoreUtils.isNotEmpty(netAmt))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.NET_AMOUNT ),
					TextSpanUtils.formatText(currency, netAmt), HIDE, true ) ) );

		if (CoreUtils.isNotEmpty(realizedPnl))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.REALIZED_PNL ),
					TextSpanUtils.formatText(currency, realizedPnl), HIDE, true ) ) );

		if ( CoreUtils.isNotEmpty(execId)) {
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.EXCH_EXEC_ID ), execId, NORMAL, true ) ) );
		}

		if (CoreUtils.isNotEmpty(exchOrderId))
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.EXCH_ORDER_ID ), exchOrderId, NORMAL, true ) ) );

		if ( CoreUtils.isNotEmpty(orderId)){
			rows.add( InfoRow.create( new InfoRow.InfoRowBuilder( AndroidResources.getString( R.string.ORDER_ID ), orderId, NORMAL, true ) ) );
		}


		if (isLiquidation)
			m_liquidationWarningContainer.setVisibility(View.VISIBLE);

		// for crypto we show the contract info
		Record contractRecord = Control.getInstance().getRecordByConid(contractId);
		// Only crypto contracts get the extra contract clarification row. When the contract id has
		// no known record, that row is skipped.
		if ( contractRecord != null && SecType.isCrypto(SecType.fromCode(contractRecord.getSecType()))) {
			addContractClarificationRow(contractInfo, m_adapter, rows);
		}



		// For aggregated trades acctName and tradeAccount are the same id, so this starts true.
		// When the account is found, its tax-lot eligibility overrides it, so a found but
		// ineligible account hides the tax-lot button.
		boolean permitLiquidity = acctName != null && acctName.equals(tradeAccount);
		Account owningAccount = null;
		if ( CoreUtils.isNotEmpty( tradeAccount )) {
			owningAccount = AllocationDataHolder.findAccountByIdOrName( tradeAccount );
			if ( owningAccount != null )
				permitLiquidity = owningAccount.isTaxLotEligible();
		}
		ViewGroup buttonContainer = m_tradeOnlyActionsContainer;
		Flow buttonFlow = m_tradeOnlyActionsFlow;

		boolean hasOrderId = parentOrderId != null;
		// Trades with a parent order use the collapsible trade-and-order container and show the
		// order description panel; other trades use the trade-only container.
		if ( hasOrderId ) {
			buttonContainer = m_tradeAndOrderActionsContainer;
			buttonFlow = m_tradeAndOrderActionsFlow;

			m_tradeOrderDetailsDescription.setText(orderDesc);
			// Toggles the persisted expanded flag and updates the container and chevron to match;
			// the click does nothing when no persistent storage exists.
			m_tradeOrderDetailsPanel.setOnClickListener( v -> {
				PersistentSettingsApi ps = UserPersistentStorage.getInstance();
				if(ps != null) {
					boolean nextState = !ps.isTradeActionsExpanded();
					ps.setTradeActionsExpanded(nextState);
					if(nextState) {
						m_tradeAndOrderActionsContainer.setVisibility(View.VISIBLE);
						m_tradeOrderDetailsChevron.setDirection(Chevron.Direction.UP);
					} else {
						m_tradeAndOrderActionsContainer.setVisibility(View.GONE);
						m_tradeOrderDetailsChevron.setDirection(Chevron.Direction.DOWN);
					}
				}
			});
		}

		// Defaults to expanded when persistent storage is unavailable.
		boolean expanded = UserPersistentStorage.getInstance() == null || UserPersistentStorage.getInstance().isTradeActionsExpanded();

		// Turn trade and order details section on/off as whole
		BaseUIUtil.setVisibleOrGone( m_tradeOnlyActionsContainer, !hasOrderId );
		// Exactly one of the two button containers can be visible; the order container also needs
		// the expanded state.
		BaseUIUtil.setVisibleOrGone( m_tradeAndOrderActionsContainer, hasOrderId && expanded );
		m_tradeOrderDetailsChevron.setDirection( expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN );
		BaseUIUtil.setVisibleOrGone( m_tradeOrderDetailsPanel, hasOrderId );

		// Clean static trade actions button
		buttonContainer.removeViews( 1, buttonContainer.getChildCount() - 1 );

		if (showClose) {
			m_closeButton = addTradeAction(buttonContainer, buttonFlow, R.drawable.close_white, R.string.CLOSE_POSITION);
			m_closeButton.setOnClickListener(v -> {
				if (m_record != null) {
					OrderActions actions = new OrderActions(this, ContractSelectedParcelable.fromRecord(m_record));
					actions.createClosePositionOrder(closeQty);
				}
			});
		}

		// Once the order has been updated, neither the exit strategy nor the duplicate and
		// opposite actions are offered.
		boolean isOrderUpdated = getSubscription().isOrderUpdated();

		OrderSubscription order = getSubscription().getOrder();
		boolean hasOrderUpdate = order != null && order.hasOrder();

		// Add exit strategy button?
		boolean showExitStrategyButton = showExitStrategy && !isOrderUpdated;
		if (showExitStrategyButton ) {
			final boolean exitStrategyForOrder = hasOrderId;
			m_exitStrategyButton = addTradeAction(buttonContainer, buttonFlow, 2131231952, R.string.EXIT_STRATEGY);
			m_exitStrategyButton.setOnClickListener(v -> onExitStrategyButtonClick(type, parentOrderId, exitStrategyForOrder));
			// Example: a trade whose parent order has not loaded yet gets a dimmed button, which
			// onOrderStatusUpdate can enable later.
			boolean buttonEnabled = !hasOrderId || hasOrderUpdate;
			BaseUIUtil.setEnabledDimmed(m_exitStrategyButton, buttonEnabled);
		}

		// Add "order actions buttons"
		if (showDuplicate && hasOrderId && !isOrderUpdated) {
			// Duplicate and opposite buttons both call OrderActions.duplicateOrder, differing only
			// in the final flag.
			m_duplicateOrderButton = addTradeAction(buttonContainer, buttonFlow, 2131231109,R.string.DUPLICATE_ORDER);
			m_oppositeOrderButton = addTradeAction(buttonContainer, buttonFlow, 2131231953, R.string.OPPOSITE_ORDER);

			m_duplicateOrderButton.setOnClickListener( v->
					OrderActions.duplicateOrder(this, m_record, getSubscription().getOrder(), false));

			m_oppositeOrderButton.setOnClickListener( v-> OrderActions.duplicateOrder(this, m_record,
					getSubscription().getOrder(), true));

			BaseUIUtil.setEnabledDimmed(m_duplicateOrderButton, hasOrderUpdate);
			// Opposite also needs the loaded order to allow it.
			BaseUIUtil.setEnabledDimmed(m_oppositeOrderButton,
				hasOrderUpdate && allowOppositeOrder(order));
		}

		// Always added, but its enabled state depends on allowCreateAlertButton, which is checked
		// here and again in updateFromRecord.
		m_createAlertButton = addTradeAction(buttonContainer , buttonFlow, 2131231080, R.string.CREATE_ALERT);
		m_createAlertButton.setOnClickListener( v -> {
			if ( m_record != null ) {
				OrderActions actions = new OrderActions(this, ContractSelectedParcelable.fromRecord(m_record));
					Account activeAcct = AllocationDataHolder.findAccountByIdOrName(acctName);
					startActivity(OrderActions.buildAlertIntent(
							TradeDetailsActivity.this,
							actions.getContractData(),
							actions.getContractData().getSecTypeCode(),
							activeAcct));
				}
		});
		BaseUIUtil.setEnabledDimmed(m_createAlertButton, allowCreateAlertButton() );

		// add "Change Tax Lots Button" if allowed
		if ( Control.getInstance().getCacheManager().taxOptimizerAllowed() && taxEligible  && permitLiquidity && CoreUtils.isNotEmpty(execId)) {
			// Shown only when the feature is allowed, the trade is tax-eligible, permitLiquidity
			// holds and there is an execution id. Otherwise the reasons are logged when extended
			// logging is on.
			View taxlotButton = addTradeAction(buttonContainer, buttonFlow, 2131232040, R.string.CHANGE_TAX_LOTS);
			taxlotButton.setVisibility(View.VISIBLE);
			taxlotButton.setOnClickListener( v-> {
				// parseConId signals an unparsable id with Integer.MAX_VALUE, which is passed on
				// as a null conid.
				final int conid = ContractDescriptor.parseConId(contractId);
				Intent intent = TaxOptimizerWebAppActivity.getStartIntent( this, conid != Integer.MAX_VALUE ? conid : null, m_symbol, CoreUtils.isNotEmpty(acctId) ? acctId : null, execId, tradeAccount );
				intent.putExtra("sab.gt.activity.transparent", true);
				roRwSwitchLogic().startActivityChecked(intent);
			});
		} else if ( MessageUtils.hasExtLog() ) {
			// Each unmet condition adds its own phrase, so the log line names every reason the
			// button is hidden.
			MessageUtils.logWarning("Taxlot button was hidden due: "
					+ ( !Control.getInstance().getCacheManager().taxOptimizerAllowed()  ? " no allowed feature received" : "" )
					+ (!taxEligible       ? " no Tax eligible flag received" : "" )
					+ (!permitLiquidity   ? " trade was made not for accountStr" : "" )
					+ (CoreUtils.isEmpty(execId)    ? " no trade id found"  : "")
			);
		}

		// Refresh the table
		m_adapter.notifyDataSetChanged();

		// Set model
		getSubscription().setRecord(Control.getInstance().getRecordByConid(contractId));

		// Runs the record-dependent enabling right away, using the record just installed on the
		// subscription.
		updateFromRecord(getSubscription().getRecord());

		// Recurring investment
		if ( recurring ) {
			// The bottom panel is only ever made visible here, for recurring investments.
			m_bottomPanel.setVisibility(View.VISIBLE);
			m_manageRecInv.setOnClickListener( v -> getSubscription().showRecurringInvestment());
		}
	}

	@Override
	public void onOrderStatusUpdate(OrderSubscription order, boolean fromUpdate) {
		// Event-trading orders never re-enable these buttons, and neither does any call with
		// fromUpdate set.
		boolean hasOrder = order.hasOrder();
		boolean isEventTrading = hasOrder && order.isEventTrading();

		boolean enable = !fromUpdate && hasOrder && !isEventTrading;
		BaseUIUtil.setEnabledDimmed(m_exitStrategyButton, enable);
		BaseUIUtil.setEnabledDimmed(m_duplicateOrderButton, enable);
		// A dimmed opposite button stays dimmed when the order restricts opposite orders.
		BaseUIUtil.setEnabledDimmed(m_oppositeOrderButton, enable && allowOppositeOrder(order));
	}

	/**
	 * Its table starts with no column names; rows are supplied through updateUi.
	 */
	public static class TradeDetailRowAdapter extends TableAdapter2 {

		public TradeDetailRowAdapter(Activity context) {
			super(context, R.layout.trade_detail_row_layout, 0, new InfoTable(new String[0]));
		}
	}

	/**
	 * An inner class so its click handler can reach the activity's subscription to open instrument
	 * details.
	 */
	public class TradePricePanel extends PricePanelViewModel {
		public TradePricePanel(Activity activity, View panel, String description) {
			super(activity, panel, null, false);
			disableExchanges();

			getDescriptionView().setText(description);

			panel.findViewById(R.id.full_cd_icon).setVisibility(View.VISIBLE);
			// Tapping the panel opens the instrument details for the current subscription.
			panel.setOnClickListener( this::openLastExchange);
		}


		private void openLastExchange(View v) {
			TradeDetailsActivity.this.getSubscription().openInstrumentDetails();
		}

		@Override
		public void updateDescription() {
			// Description is set once in the constructor
		}

		/**
		 * Shows the note in the position area; the aggregated trade path always passes null.
		 */
		public void setNote(String s) {
			BaseUIUtil.setStatusText(getPositionHolder(), s);
		}

	}


	@Override
	public boolean configItemsPresent() {
		// The config menu has items only when feedback is allowed.
		return allowFeedback();
	}

	@Override
	public void onActivityResultGuarded(int  requestCode, int resultCode, Intent data) {
		// The exit strategy screen's result is handled before the base class sees the activity
		// result.
		OrderActions.handleExitStrategyResult(this,  requestCode, resultCode, data);
		super.onActivityResultGuarded( requestCode, resultCode, data);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		// The adapter and price panel created here must exist before any onTradeDetailsUi call,
		// since updateUi uses both.
		super.onCreateGuarded(savedInstanceState);

		m_adapter = new TradeDetailRowAdapter(this);

		final ListView listView = (ListView) findViewById(R.id.trade_list);
		listView.setAdapter(m_adapter);
		// The liquidation click listener is installed only when the server supports liquidation
		// trades.
		if(Control.getInstance().getCacheManager().liquidationTradesSupported() )
			listView.setOnItemClickListener((parent, view, position, id) -> {
				// The header counts as a list position. With one header, position 1 is the first
				// table row and a tap on the header itself is ignored.
				int pos = position - listView.getHeaderViewsCount();
				if (pos >= 0) {
					InfoTable.InfoRowBase row = (InfoTable.InfoRowBase) m_adapter.getItem(pos);
					// Liquidation rows open the liquidation details
					if (row.isLiquidationRow())
						onLqtClicked();
				}
			});

		View header = getLayoutInflater().inflate(R.layout.trade_detail_header, listView, false);
		listView.addHeaderView(header);

		listView.setNestedScrollingEnabled(true);

		// A missing extra leaves this empty, and unparsable JSON is only logged; in both cases
		// m_unlimitedTrade stays null.
		String aggTradeJson = "";

		if (getIntent().getExtras() != null) {
			aggTradeJson = getIntent().getExtras().getString("sab.gt.trade.unlimited.json");
		}

		try {
			if (CoreUtils.isNotEmpty(aggTradeJson)) {
				// The trade is parsed together with a serializable code-description map from the
				// same intent.
				m_unlimitedTrade = new AggTradeDataService.AggTrade(new JSONObject(aggTradeJson), (HashMap) getIntent().getSerializableExtra("sab.gt.trade.unlimited.code_desc"));
			}
		} catch (JSONException e) {
			MessageUtils.logError("TradeDetails: No valid unlimited trade object");
		}

		// m_symbol
		if (getIntent().getExtras() != null)
			m_symbol = getIntent().getExtras().getString("sab.gt.trade.symbol");
		else
			m_symbol = "";

		// The symbol extra wins; the aggregated trade's symbol fills in only when the extra is
		// empty.
		if (CoreUtils.isEmpty(m_symbol) && m_unlimitedTrade != null) {
			m_symbol = m_unlimitedTrade.getSymbol();
		}

		String contractDescription = "";
		if ( getIntent().getExtras() != null )
			contractDescription = getIntent().getExtras().getString("sab.gt.trade.info");

		// Falls back to the trade's contract description, then to its symbol, when the intent has
		// no description.
		if (CoreUtils.isEmpty(contractDescription) && m_unlimitedTrade != null) {
			if ( CoreUtils.isNotEmpty(m_unlimitedTrade.getContractDescription()) ) {
				contractDescription = m_unlimitedTrade.getContractDescription();
			} else
				contractDescription =  m_unlimitedTrade.getSymbol();
		}

		// May pass null when no aggregated trade came with the intent.
		getSubscription().setAggTrade(m_unlimitedTrade);

		BaseUIUtil.setHeaderText( (TextView) header.findViewById(R.id.watermark_text) );

		m_liquidationWarningContainer = header.findViewById(R.id.liquidation_container);

		m_tradeOrderDetailsPanel = header.findViewById(R.id.trade_order_details_panel);
		m_tradeOrderDetailsDescription = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_description);
		m_tradeOrderDetailsChevron = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_chevron);

		m_tradeAndOrderActionsContainer = header.findViewById(R.id.trade_order_action_buttons);
		m_tradeAndOrderActionsFlow = m_tradeAndOrderActionsContainer.findViewById(R.id.trade_actions_flow);

		m_tradeOnlyActionsContainer = header.findViewById(R.id.trade_only_action_buttons);
		m_tradeOnlyActionsFlow = m_tradeOnlyActionsContainer.findViewById(R.id.trade_actions_flow);

		m_bottomPanel = findViewById(R.id.bottomPanel);
		m_manageRecInv = findViewById(R.id.manage_recurring_investment);

		// Built last because it receives the contract description worked out above, which the
		// panel keeps for its lifetime.
		m_pricePanel = new TradePricePanel( this, findViewById(R.id.pricePanel), contractDescription);
	}


	@Override
	public TradeDetailsSubscription createSubscription(String userId, String deviceId ) {
		return new TradeDetailsSubscription( userId, deviceId, createSubscriptionKey() );
	}


	@Override
	public void updateFromRecord(Record  rec) {
		// Posts to the UI thread so that view updates run there whichever thread calls it.
		runOnUiThread(() -> {
			m_record = rec;

			if (!m_listenersSet) {
				m_pricePanel.setBondReportListener(v -> BaseUIUtil.openUrl(TradeDetailsActivity.this, rec.getSnapshotTimestamp()));
				m_listenersSet = true;
			}
			int stat = BaseUIUtil.getOrderStatusCode( rec, rec.getMarketDataStatus(), false );
			m_pricePanel.bindRecord( rec, stat );
			boolean enableCreateAlert = allowCreateAlertButton();
			BaseUIUtil.setEnabledDimmed(m_createAlertButton, enableCreateAlert);

			// Close stays enabled when the server always allows closing; otherwise it is enabled
			// only when the record is not close-restricted.
			boolean enableCloseButton = Control.getInstance().getCacheManager().closePositionAlwaysAllowed() || !rec.isCloseRestricted();
			BaseUIUtil.setEnabledDimmed(m_closeButton, enableCloseButton);
		});

	}

}
