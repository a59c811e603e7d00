/*
 * Keeps the state behind a futures spread screen for one contract and one chosen exchange.
 * Subscribing, or changing the exchange, sends a spread request for "conid@exchange" through
 * Control and keeps the returned request id. A successful reply is posted back and rebuilt into
 * items: one SectionItem per section, each holding MonthItems whose contracts are split into front
 * and back lists. The click state in spreadData is kept unless the group layout changed, and the
 * fragment is refreshed at the end. A failure clears the request id and shows the failure message
 * through the dialog state.
 */
package caltelor;

import app.clicks.ClickState;
import app.clicks.ContractItem;
import app.clicks.MonthItem;
import app.clicks.SectionItem;
import app.clicks.ValueBox;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import control.Control;
import app.activity.base.ActivityHost;
import sab.gt.activity.caltelor.ContractArgs;
import sab.gt.activity.caltelor.CalteLorFragment;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import spreadapi.SpreadListener;
import chain.ContractData;
import chain.MonthData;
import chain.SectionData;
import app.watchlist.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class CalteLorSubscription extends ActivityStateHost {

	/**
	 * Fixed at construction; market holds the symbol from the args, while exchange can change
	 * later through setExchange.
	 */
	public final String conid;
	public final String market;

	/**
	 * Null until the first successful reply and again after setExchange; otherwise one SectionItem
	 * per received section, in reply order.
	 */
	public List<ValueBox> items;
	/**
	 * Replaced with a fresh ClickState, never cleared in place, by clearSpreads and when
	 * applySpreads finds a layout change.
	 */
	public ClickState spreadData = new ClickState();
	public QuotePersistentItem request;

	public String exchange;
	/**
	 * Id of the pending spread request; both callback paths set it back to null.
	 */
	public String requestId;

	public final ActivityStateHost.MessageDialogState callbacks = new ActivityStateHost.MessageDialogState();

	public CalteLorSubscription(BaseSubscription.SubscriptionKey key, ContractArgs args) {
		super(key);

		this.conid = args.getConid();
		this.exchange = args.getExchange();
		this.market = args.getSymbol();
	}

	public static List getItemsOf(CalteLorSubscription instance) { return instance.items; }
	public static ActivityStateHost.MessageDialogState getCallbacks(CalteLorSubscription instance) { return instance.callbacks; }

	public static void setItems(CalteLorSubscription instance, List items) {
		instance.items = items;
	}

	@Override
	public String loggerName() {
		return "CalteLorSubscription";
	}

	public static void setRequestId(CalteLorSubscription instance, String id) { instance.requestId = id; }

	public static void setSpreadData(CalteLorSubscription instance, ClickState instance1) { instance.spreadData = instance1; }


	/**
	 * Only elements whose getValue() is 0 pass this filter, and clearSpreads then casts them to
	 * SectionItem, so such elements must be SectionItem instances or the cast throws
	 * ClassCastException.
	 */
	public static boolean isEmptyGroup(ValueBox element) { return element.getValue() == 0; }

	public static SectionItem asSpreadGroup(ValueBox element) {
		return (SectionItem)element;
	}

	public static void refreshView(CalteLorSubscription activity) {
		activity.updateFragment();
	}

	/**
	 * Drops the built request and the click state, then resets each group that passes
	 * isEmptyGroup; with items still null only the first two steps happen.
	 */
	public void clearSpreads() {
		this.request = null;
		this.spreadData = new ClickState();

		if (items != null) {
			items.stream().filter(CalteLorSubscription::isEmptyGroup)
				.map(CalteLorSubscription::asSpreadGroup)
				.forEach(SectionItem::resetState);
		}
	}

	public List getItems() {
		return items;
	}

	public ClickState getSpreadData() {
		return spreadData;
	}

	public void setExchange(String value) {

		// Setting items to null before re-requesting makes the next applySpreads see a changed
		// layout, so the click state is reset for the new exchange.
		items = null;
		exchange = value;
		requestFutureSpreads();
	}

	public final void updateFragment() {
		ActivityHost host = getHost();
		// Does nothing while no host is attached; the host's fragment must be a CalteLorFragment
		// or the cast fails.
		if (host != null) ((CalteLorFragment)host.getFragment()).setData();
	}

	public QuotePersistentItem getRequest() {
		return request;
	}

	/**
	 * The descriptor gets the given secType, but the builder overrides the sec type with the BAG
	 * code and uses market (the symbol) as the underlying.
	 */
	public void buildRequest(String secType) {
		this.request = new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(secType))
			.withUnderlying(market)
			.withSecType(SecType.BAG.getCode())
			.build();
	}

	public String getExchange() {
		return exchange;
	}

	@Override
	public void onRelease() {
		// Nothing to do
	}

	@Override
	public void onSubscribe(){
		requestFutureSpreads();
	}

	public final void requestFutureSpreads() {
		// For example conid "123" and exchange "CME" give "123@CME"; a null exchange would yield
		// "123@null".
		final String fullConid = this.conid+"@"+this.exchange;
		getLogger().log("Requesting Future Spreads for conidEx="+fullConid, true);

		// The previous request id, null if nothing is pending, goes to forwardToDispatcher before
		// it is overwritten by the id of the new request.
		control.Control.getInstance().forwardToDispatcher(requestId);
		requestId = Control.getInstance().sendFundRequest(fullConid, new SpreadRequestCallback());
	}

	public class SpreadRequestCallback implements SpreadListener {
		@Override
		public void onFailure(String failureMessage) {
			getLogger().err("Future Spread request fails. Reason: " + failureMessage);

			setRequestId(CalteLorSubscription.this, null);
			// Shows the failure text with finishTask as the dialog's action.
			getCallbacks(CalteLorSubscription.this).showWith( failureMessage,
				CalteLorSubscription.this.finishTask);
		}

		@Override
		public void onSuccess(final List spreads) {
			getLogger().log("Request Future Spreads ");
			// applySpreads is deferred through post rather than run directly on the listener's
			// call.
			post( () -> applySpreads(spreads));
		}

		public final void applySpreads(List spreads) {

			// Each element of spreads is expected to be a SectionData; the casts in the layout
			// check and in the loop depend on it.
			setRequestId(CalteLorSubscription.this, null);

			// Reset the spread state when the layout of the groups changed
			if (getItemsOf(CalteLorSubscription.this) == null
				|| getItemsOf(CalteLorSubscription.this).size() != spreads.size()
				|| !(IntStream.range(0, spreads.size()).allMatch(

				i -> (  getItemsOf(CalteLorSubscription.this).get(i) instanceof SectionItem )
					&& ((SectionData)spreads.get(i)).getMonths().size()
					== ((SectionItem)getItemsOf(CalteLorSubscription.this).get(i)).getContracts().size()))
			) {
				// Reached when items is null, the counts differ, or at some index the old item is
				// not a SectionItem or its getContracts() size differs from the new section's
				// month count. Old sizes 2,4,1 against new month counts 2,4,1 keep the state;
				// 2,5,1 resets it.
				setSpreadData(CalteLorSubscription.this, new ClickState());
			}

			// items is rebuilt from scratch into a new list, so old SectionItems are dropped even
			// when the layout matched.
			setItems(CalteLorSubscription.this, new ArrayList<>());

			for (SectionData section : (List<SectionData>)spreads) {

				List<MonthItem> months = new ArrayList<>();
				for (MonthData month : section.getMonths()) {

					ArrayList<ContractItem> frontContracts = new ArrayList<>();
					ArrayList<ContractItem> backContracts = new ArrayList<>();

					// Every contract becomes a ContractItem carrying its section and month
					// timestamps, placed in the front list when isFront() is true, otherwise in
					// the back list.
					for (ContractData contract : month.getContracts())
						if (contract.isFront()) frontContracts.add(new ContractItem(contract, section.getTimestamp(), month.getTimestamp()));
						else backContracts.add(new ContractItem(contract, section.getTimestamp(), month.getTimestamp()));

					months.add(new MonthItem(month, frontContracts, backContracts));
				}
				// Spread group
				getItemsOf(CalteLorSubscription.this)
					.add(new SectionItem(section, months));
			}
			// The view is refreshed once, after every section has been added.
			refreshView(CalteLorSubscription.this);
		}
	}
}
