/*
 * Drives a book-trader style table for one contract. It requests order rules through Control's
 * dispatcher and keeps the outstanding request id. It also binds to the shared style buffer
 * (rowStorage), whose specs hold each row's price text, buy and sell orders, parent order ids and
 * focus. start must run first: it asks for rules (waiting for an AccountAllocationListener while
 * accounts load), takes the buffer, attaches storageListener and requests the style for the
 * current account. Buffer callbacks refresh rows, rebuild them into OrderViewModels on the UI
 * thread, or clear the table on error. close detaches the buffer and unsubscribes the pending
 * listener.
 */
package app.shared.activity.alrafen;

import account.Account;
import account.AccountAllocationListener;

import amc.table.ListState;

import android.content.Context;

import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import app.order.AlraFenView;
import app.order.OrderViewModel;
import app.shared.util.ThemeUtils;
import app.strings.UiStrings;

import control.Control;

import orders.OrderRulesCallback;
import orders.OrderRulesParams;
import orders.OrderRulesResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.ColorRes;
import res.StringIds2;

import style.StyleController;
import style.StyleListener;
import style.StyleSpec;

import text.CoreUtils;
import text.Logger;

import utils.BaseLogger;
import utils.MessageUtils;
import utils.StringVector;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class AlraFenLogic {
	/**
	 * The hash code in the tag tells apart the logs of several instances that are alive at once.
	 */
	public final Logger logger = new BaseLogger("AlraFenLogic@"+this.hashCode());
	public final ContractDescriptor conidEx;
	public final AlraFenTableModel table;
	public final AlraFenView tableListener;
	/**
	 * Stays null until a rules response arrives; it is cleared on error and on reload.
	 */
	public OrderRulesResponse orderRules;
	/**
	 * Non-empty while a rules request is outstanding, which makes subscribeOrderRules return
	 * early; both callbacks clear it.
	 */
	public String rulesRequestId;
	/**
	 * Null until start runs; every row query logs and returns a neutral value while it is null.
	 */
	public StyleController rowStorage;
	/**
	 * Only set when accounts were still loading at start; close unsubscribes it.
	 */
	public AccountAllocationListener pendingTask;
	/**
	 * Holds resolved color values, not column indices; they are passed to recreateRows as the
	 * bid/ask range when rows are rebuilt in dark mode.
	 */
	public final int bidColumn;
	public final int askColumn;
	/**
	 * Posted to the UI thread when the buffer reports an error: it empties the list state and
	 * redraws.
	 */
	public final Runnable clearRowsTask = new Runnable(){
					@Override
					public void run() {
						table.setState(ListState.EMPTY, null);
						table.refreshAll();
					}
				};

	public AlraFenLogic(String conidEx, AlraFenTableModel table, AlraFenView activity) {
		this.conidEx = new ContractDescriptor(conidEx, false);
		
		if (logger.extLogEnabled()){
			logger.debug(String.format("created for ConidEx [%s]", this.conidEx.getConId() + (CoreUtils.isNotEmpty(this.conidEx.getSymbol()) ? ("@" + this.conidEx.getSymbol()) : "")));
		}
		
		this.table = table;
		this.tableListener = activity;
		this.bidColumn = AndroidResources.getColor(ColorRes.book_trader_bid);
		this.askColumn = AndroidResources.getColor(ColorRes.book_trader_ask);
	}

	public String getStorageKey() {
		return this.rowStorage != null ? this.rowStorage.getFontName() : null;
	}

	/**
	 * Clears the style request with nulls, drops the listener and resets the shared buffer, so no
	 * further callbacks reach this instance.
	 */
	public void close() {
		if (this.rowStorage != null){
			this.rowStorage.requestStyle(null, null, null);
			this.rowStorage.setListener(null);
			this.rowStorage.reset();
		}
		if (this.pendingTask != null) {
			this.pendingTask.unsubscribe();
		}
	}

	/**
	 * Does not cancel anything itself: it shows the chosen side's orders for the row with a title
	 * such as the localized bid-side label plus the row price. 'B' selects buy orders and any
	 * other char selects sell orders; a null order list shows nothing.
	 */
	public void cancelRowOrders(char activeSide, int row) {
		
		if (this.rowStorage == null){
			this.logger.err(".cancelOrdersInRow can't cancel orders. Storage is null");
			return;
		}

		StyleSpec item = this.rowStorage.getSpec(row);
		if (item != null) {			
			boolean activeSideIsBid = activeSide == 'B';
			StringVector orderList = activeSideIsBid ? item.getBuyOrders() : item.getSellOrders();
			if (orderList != null) {
				String sideTitle = UiStrings.replaceArg(UiStrings.get(UiStrings.side_orders), UiStrings.get(activeSideIsBid ? UiStrings.bid_side : UiStrings.ask_side)).trim();
				String orderInfo = sideTitle + " " + getRowPrice(row);
				this.tableListener.showMessage(orderInfo, orderList);
			}
		}
	}

	public String getConidEx() {
		return this.conidEx.getDescriptor();
	}

	/**
	 * Builds {"FG":["JPS"]} as the rules request preset; returns null if the JSON cannot be built.
	 */
	public final JSONObject createOrderRulesPreset() {
		JSONObject result = null;
		try{
			result = new JSONObject();			
			JSONArray fields = new JSONArray();			
			fields.put("JPS");
			result.put("FG", fields);
		}catch (JSONException e){
			this.logger.err(".createJsonPreset cannot create json preset for order rules request");
		}
		
		return result;
	}
	
	/**
	 * 'S' reads the sell parent id and 'B' the buy one; any other side, a missing row or a missing
	 * id yields null. Long.parseLong throws on a non-numeric id.
	 */
	public Long getParentOrderId(char side, int row){
		if (this.rowStorage == null){
			this.logger.err(".getParentOrderId error. Storage is null");
			return null;
		}

		StyleSpec item = this.rowStorage.getSpec(row);

		String id = null;

		if (item != null) {
			if (side == 'S') {
				id = item.getSellParentOrderId();
			} else if (side == 'B') {
				id = item.getBuyParentOrderId();
			}
		}
		
		return id != null ? Long.parseLong(id) : null;
	}
	
	/**
	 * Scans from the top and returns the first row with a parent order id on the given side ('B'
	 * is buy, anything else is sell), or -1 when none exists or there is no buffer.
	 */
	public int getParentOrderRowIndex(char side) {
		
		if (this.rowStorage == null){
			this.logger.err(".getParentOrderRowIndex can't parent order row. Storage is null");
			return -1;
		}

		for (int index = 0; index<this.rowStorage.size(); index++){
			StyleSpec item = this.rowStorage.getSpec(index);
			if (item != null) {		
				String orderId = side == 'B' ? item.getBuyParentOrderId() : item.getSellParentOrderId();
				if (orderId != null){
					return index;
				}
			}
		}
		
		return -1;		
	}

	/**
	 * Row price text, without anything up to and including an '@' sign.
	 */
	public String getRowPrice(int row) {
		if (this.rowStorage == null){
			this.logger.err(".getRowPrice can't get price. Storage is null");
			return null;
		}

		StyleSpec item = this.rowStorage.getSpec(row);
		if (item != null) {
			String result = item.getPriceText();
			// For example, "2 @ 101.25" becomes "101.25"; text without '@' is returned unchanged.
			int st = result.indexOf('@');
			int end = result.length();
			if (st != -1) {
				result = result.substring(st+1, end).trim();
			}
			return result;
		}
		return null;
	}

	public final boolean isRowFocused(int row) {
		if (this.rowStorage == null){
			this.logger.err(".isRowFocused can't detect focus. Storage is null");
			return false;
		}

		StyleSpec item = this.rowStorage.getSpec(row);
		if (item != null) {			
			return item.isFocused();
		}
		return false;
	}

	public boolean hasRow(int row) {
		return this.rowStorage != null && this.rowStorage.size() > row;
	}

	/**
	 * Replaces the table's item vector in place and redraws, so it must run on the UI thread;
	 * recreateRows posts it through runOnUi.
	 */
	public final void replaceRows(OrderViewModel[] rows) {
		Vector<Object> existingRows = this.table.getItems();
		existingRows.removeAllElements();
		Collections.addAll(existingRows, rows);
		this.table.refreshAll();
	}

	public OrderRulesResponse getOrderRules() {
		return this.orderRules;
	}

	/**
	 * Builds one model per buffer row off the UI thread, applies the bid/ask pair with setRange,
	 * then swaps the whole array in on the UI thread.
	 */
	public void recreateRows(int bid, int ask) {
		if (this.rowStorage == null){
			this.logger.err(".cancelOrdersInRow can't recreate rows. Storage is null");
			return;
		}

		int rowCount = this.rowStorage.size();
		OrderViewModel[] rows = new OrderViewModel[rowCount];
		for (int i=0; i<rowCount; i++){
			OrderViewModel rowData = this.tableListener.createOrderModel(this.rowStorage.getSpec(i));
			rows[i] = rowData;
			rowData.setRange(bid, ask);
		}
		this.tableListener.runOnUi(() -> replaceRows(rows));
	}
	
	/**
	 * Forwards the old request id to the dispatcher and clears it, so that subscribeOrderRules is
	 * not blocked by its early return and a fresh request goes out.
	 */
	public void reload(){
		if (CoreUtils.isNotEmpty(this.rulesRequestId)) {
			Control.getInstance().forwardToDispatcher(this.rulesRequestId);
			this.rulesRequestId = null;
		}
		this.orderRules = null;		
		subscribeOrderRules(this.conidEx.getDescriptor());
	}

	public boolean rowHasOrders(char side, int row){
		
		if (this.rowStorage == null){
			this.logger.err(".rowHasOrders can't get orders. Storage is null");
			return false;
		}

		StyleSpec item = this.rowStorage.getSpec(row);
		if (item == null) {
			return false;
		}
		return (side == 'B' && item.getBuyOrders() != null) || (side == 'S' && item.getSellOrders() != null);
	}

	public final void subscribeOrderRules(final String conidEx){
		// Only one rules request is kept outstanding at a time.
		if (CoreUtils.isNotEmpty(this.rulesRequestId)) {
			return;
		}

		if (this.logger.extLogEnabled()){
			this.logger.debug(String.format(".subscribeOrderRules requesting rules for conidEx: %s. TimeStamp: %s", conidEx, System.currentTimeMillis()));
		}
		// Both callbacks clear the request id, so a later reload or subscribe can send again. A
		// success stores the rules and asks the view to show loading; an error clears the rules
		// and shows the error.
		OrderRulesCallback prl = new OrderRulesCallback(){
				@Override
				public void onError(String error) {
					AlraFenLogic.this.rulesRequestId = null;
					AlraFenLogic.this.orderRules = null;
					if (AlraFenLogic.this.logger.extLogEnabled()){
						AlraFenLogic.this.logger.debug("orderRulesProcessor.fail: " + error);
					}
					AlraFenLogic.this.tableListener.showError(error);
				}
				@Override
				public void onRulesReceived(OrderRulesResponse orderRules){
					AlraFenLogic.this.rulesRequestId = null;
					if (AlraFenLogic.this.logger.extLogEnabled()){
						AlraFenLogic.this.logger.debug(String.format("String.format(orderRulesProcessor.onOrderRules requestRules OK: TimeStamp: %s Response: %s", System.currentTimeMillis(), orderRules));
					}
					AlraFenLogic.this.orderRules = orderRules;
					AlraFenLogic.this.tableListener.showLoading();
				}
			};
		
			Control.getInstance().forwardToDispatcher(this.rulesRequestId);
			this.orderRules = null;
			// Rules are always requested for side 'B' with the preset fields; the returned id
			// marks the request as outstanding.
			this.rulesRequestId = Control.getInstance().sendOrderOnce(new OrderRulesParams(conidEx, 'B', createOrderRulesPreset(), null), prl);
	}

	public void start(){
		final String conidEx = this.conidEx.getDescriptor();
		
		// While accounts are loading, the rules request is deferred until onAllocationReady.
		if (Control.getInstance().getCacheManager().isWaitingForAccounts()){
			this.pendingTask = new AccountAllocationListener("AlraFenLogic") {
							@Override
							public void onAllocationReady() {
								AlraFenLogic.this.subscribeOrderRules(conidEx);
							}
						};							
		}else{
			subscribeOrderRules(conidEx);
		}

		// The buffer comes from Control, and it is taken even when the rules request is deferred.
		this.rowStorage = Control.getInstance().ensureOptionBuffer();
		this.rowStorage.setListener(this.storageListener);
		Account activeAcc = Control.getInstance().getCurrentAccount();
		if (activeAcc != null){
			this.rowStorage.requestStyle(activeAcc.getId(), this.conidEx.getConId(), this.conidEx.getSymbol());
		}
		
		// Subscribing last means the deferred rules request can only start after the buffer and
		// listener are in place.
		if (this.pendingTask != null) {
			this.pendingTask.subscribe();
		}
					
	}

	public final StyleListener storageListener = new StyleListener(){
		@Override
		public void onError(String error) {
			AlraFenLogic.this.tableListener.runOnUi(AlraFenLogic.this.clearRowsTask);
			AlraFenLogic.this.logger.err("m_listener.fail: " + error);
			AlraFenLogic.this.tableListener.showFailure(FailReason.findByError(error));
		}		

		@Override
		public void onItemsChanged(int[] modifiedRows, boolean recreate, boolean releaseDialog, int styleIndex, boolean recenter){
			if (releaseDialog){
				AlraFenLogic.this.tableListener.dismiss();
			}

			if (recreate){				
				if (recenter) {
					Context context = AlraFenLogic.this.table.getHostContext();
					if (context != null && ThemeUtils.isDarkMode(context)){
						AlraFenLogic.this.recreateRows(AlraFenLogic.this.bidColumn, AlraFenLogic.this.askColumn);
					}else{
						AlraFenLogic.this.recreateRows(AlraFenLogic.this.rowStorage.getBackgroundId(), AlraFenLogic.this.rowStorage.getForegroundId());
					}
				} else {
					AlraFenLogic.this.table.refreshAll();
				}
			}else{
				AlraFenLogic.this.table.refreshRows(modifiedRows);
				if (styleIndex >= 0) {
					if (AlraFenLogic.this.isRowFocused(styleIndex)){
						AlraFenLogic.this.tableListener.recenterTable(styleIndex);
					} 
				}
			}
		}
	};

	public enum FailReason{
		Canceled,
		Other;
		
		/**
		 * Only Canceled can pass the filter, so the result is Canceled when the text equals
		 * "Canceled" or the localized canceled string (ignoring case), and Other in every other
		 * case.
		 */
		public static FailReason findByError(final String errorText){
			return Arrays.stream(FailReason.values())
																		.filter(reason -> FailReason.isCanceled(errorText, reason)) 
																		.findAny()
																		.orElse(FailReason.Other);
		}
		
		private static boolean isCanceled(String errorText, FailReason reason){
			return reason == FailReason.Canceled && (
							MessageUtils.equalsIgnoreCaseSafe(errorText, "Canceled")
							|| MessageUtils.equalsIgnoreCaseSafe(errorText, AndroidResources.getString(StringIds2.canceled))
			);
		}
	}	
}
