/*
 * Keeps a list of trade records fed by one subscription request and tells a view when that list
 * changes. load stores the filter, clears the list, posts LOADING and subscribes with the current
 * account's id and the filter's values. requestCallback then applies each result inside a task
 * given to postToUi, either replacing or merging rows, and posts UPDATE. The subscribed flag gates
 * load until unsubscribe clears it. trades, subscriptionId, loaded and filter are shared by these
 * paths.
 */
package amc.datamodel.trades;

import account.Account;

import control.Control;
import control.LoginTelemetryBase;

import rentenex.MessageCallback;
import rentenex.TradeRecord;
import rentenex.MessageCallbackAdapter;
import rentenex.MessageResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tasks.Notification2;

import filters.TradesFilter;

import app.shared.util.ResultCallback;

import utils.BaseLogger;
import utils.MessageUtils;

import fix.message.ApiMessage;

import app.flags.IntFlags;
import app.flags.BitMask;

/**
 *	Trades data model: keeps the trade list and the trades subscription.
 */
public abstract class TradesDataModel {

	/**
	 * Passed to view.onResult: CLEANUP after clearTrades, LOADING before a request is sent, UPDATE
	 * after a result or a filter change.
	 */
	public static enum TradesUpdateEvents { 
		CLEANUP, 
		UPDATE, 
		LOADING;
	};

	/**
	 * Raw list whose elements are cast to TradeRecord when read; getTradeList and getTrades both
	 * return this same list.
	 */
	public List trades = new ArrayList();
	public String subscriptionId;
	public ResultCallback view;
	/**
	 * A null filter admits every incoming row.
	 */
	public TradesFilter filter;
	
	public final BaseLogger log = new BaseLogger("TradesDataModel.");
	
	/**
	 * One callback is shared by every load; onFail sets loaded so isLoaded does not stay false
	 * after an error.
	 */
	public final MessageCallback requestCallback = new MessageCallback() {
		
		@Override
		public void onFail( final String errorMsg) {
			loaded = true;
		    final String message = "requestTrades.fail: " + errorMsg;
		    log.warning(message );
		    onError(message);
		}
		
		@Override
		public void onMessage( final MessageResult result) {
		    if (log.extLogEnabled()) {
		    	log.debug("requestTrades.OK: " + result);
		    }
			// Rows are changed only inside the posted task, on whatever thread postToUi runs it.
			postToUi(new Notification2( "TradesTableModel.onTrades") {
				@Override
				public void run() {
					final boolean aIsRejected = result.isRejected();
					final List aResultFields = result.getFields();
					if (aIsRejected) {
						// replace the existing list with the received one
						trades.clear();
						for (Object row : aResultFields) {
							if (filter == null || filter.matches((TradeRecord) row)) {
								trades.add(row);
							}
						}
						// The telemetry screen is set only after a full replacement, not after a
						// merge.
						final LoginTelemetryBase loginTelemetryBase = LoginTelemetryBase.getInstance();
						loginTelemetryBase.setScreen( "trades");
					}
					else {
						// update known trades, append the new ones
						final List resultList = new ArrayList();
						for (Iterator iter = aResultFields.iterator(); iter.hasNext();) {
		                    final TradeRecord tmpTrade = (TradeRecord) iter.next();
		                    if (filter != null && !filter.matches(tmpTrade)) {
		                        continue;
		                    }
		                    // Matching uses TradeRecord.equals; for example rows A (known) and C
		                    // (new) against [A, B] give [A merged, B, C], with new rows appended
		                    // in arrival order after the loop.
		                    final int ndx = trades.indexOf( tmpTrade);
		                    if (ndx < 0) {
		                        resultList.add(tmpTrade);
		                        continue;
		                    }
		                    final ApiMessage tmpExisting = (TradeRecord) trades.get( ndx);
		                    if ( tmpExisting != null) {
		                        tmpExisting.mergeFrom( tmpTrade);
		                    }
		                }
						if ( !MessageUtils.isEmptyCollection(resultList)) {
							trades.addAll( resultList);
						}
					}
					// Set on both the replace and the merge path.
					loaded = true;
					fireTableChanged( TradesUpdateEvents.UPDATE);
				}
			});
		}
	};
	
	/**
	 * While true, load only stores the new filter and sends nothing.
	 */
	public boolean subscribed;
	
	/**
	 * False from load until the first result or failure; unsubscribe also resets it.
	 */
	public boolean loaded;

    public static Control getApi() {
		return getDefaultApi();
	}

	public static Control getDefaultApi() {
		return Control.getInstance();
	}

	public void setView( final ResultCallback pView) {
		view = pView;
	}
	
	/**
	* Clears the trade list and notifies the view.
	*/
	public void clearTrades() {
		trades.clear();
		fireTableChanged( TradesUpdateEvents.CLEANUP);
	}
	
	public void fireTableChanged( TradesUpdateEvents pEvent) {
		final TradesUpdateEvents event = pEvent;
		// The view is read when the task runs, so a null view at that time drops the event.
		postToUi(new Notification2( "TradesTableModel.fireTableChanged()") {

			@Override
			public void run() {
				if ( view !=  null) {
					view.onResult( event);
				}
			}
		});
	}
	/**
	 * The list's regulatory fee note is shown when a regulatory fee trade is listed: the zero valued
	 * trade marked 'S' (hasSellTrades).
	 */
	public boolean shouldShowRegulatoryFees() {
		return hasSellTrades();
	}

	/**
	 * The controller accepted a new filter: the view redraws the list (rows and footers) for it.
	 */
	public void onFilterChanged() {
		fireTableChanged( TradesUpdateEvents.UPDATE);
	}

    public abstract IntFlags createTradesRequest();

    /**
     * @return true if the list holds a zero valued trade with 'S' as time in force
     */
    public boolean hasSellTrades() {
        // Returns at the first zero-valued row with time in force 'S'; an empty list gives false,
        // and a null time in force would throw.
        for (Iterator iter = trades.iterator(); iter.hasNext();) {
            final TradeRecord curr = (TradeRecord) iter.next();
            if (curr.isZeroValued() && curr.getTimeInForce().charValue() == 'S') {
                return true;
            }
        }
        return false;
    }
	
	public final void subscribe(String displayGroup, final BitMask mask, int pRequestId, String pAccountId, String pFilterCurrency, long pCampaignId,
			MessageCallback pCallback) {
		// Hands the previous id, null on a first call, to the dispatcher before the new request's
		// id replaces it.
		getDefaultApi().forwardToDispatcher(subscriptionId);
		subscriptionId = getDefaultApi().sendIcRequest( displayGroup, mask, pRequestId, pAccountId, pFilterCurrency, pCampaignId, pCallback);
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public abstract void postToUi( Runnable task);
	
	public abstract void onError( String message);
	
	/**
     * @param   pFilter filter for the request, default filter if null
     */
	public void load( TradesFilter pFilter) {
		filter = pFilter;
		if ( !subscribed) {
			loaded = false;
			clearTrades();
			// Without an account nothing is sent, subscribed stays false and the list stays empty.
			Account account = getDefaultApi().getCurrentAccount();
			if ( account != null) {
				// The local copy lets the default filter feed only the request values; the field
				// stays null, so incoming rows are not filtered.
				TradesFilter filter = this.filter;
				if ( filter == null) {
					filter = TradesFilter.getDefault();
				}
				fireTableChanged( TradesUpdateEvents.LOADING);
				subscribe( account.getId(), BitMask.fromRecord(createTradesRequest()), filter.getRequestId(), 
						filter.getAccountId(), filter.getCurrency(), filter.getCampaignId(), requestCallback);
				subscribed = true;
			}
		}
	}
    
	public List getTradeList() {
		return trades;
	}

	public List getTrades() {
		return trades;
	}
	
	public void unsubscribe() {
		if (subscribed) {
			// A one-slot array lets the callback read an id assigned after subscribe returns.
			final String[] unsubscribeId = new String[1];
			// Sends through subscribe, which replaces subscriptionId with this request's id.
			subscribe( null, BitMask.EMPTY, 0, null, null, Long.MAX_VALUE, new MessageCallback() {
				
				public void onFail( final String errorMsg) {
					// A failure runs the same cleanup as a success before reporting the error.
					loaded = false;
					cleanup();
					final String message = "unsubscribeTrades.fail: " + errorMsg;
					log.err( message);
					onError( message);
				}
				
				public void onMessage( final MessageResult result) {
					if (log.extLogEnabled()) {
						log.debug( "requestTrades.unsubscribe.OK: " + result);
					}
					loaded = false;
					cleanup();
				}
				
				public final void cleanup() {
					// Forwards the id returned for this unsubscribe request; subscriptionId and the
					// trades processor are only cleared while no later load has replaced that id.
					getApi().forwardToDispatcher( unsubscribeId[0]);
					if ( unsubscribeId[0] != null && unsubscribeId[0].equals( subscriptionId)) {
						subscriptionId = null;
						getApi().unsetCommand( new MessageCallbackAdapter( null));
					}
				}
			});
			unsubscribeId[0] = subscriptionId;
			// Cleared before any reply, so a later load may subscribe again; cleanup's id check
			// then keeps that newer id.
			subscribed = false;
		}
	}
}
