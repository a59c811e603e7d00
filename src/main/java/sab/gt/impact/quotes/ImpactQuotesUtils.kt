/*
 * Applies quick add or remove watchlist edits to the first quote page of the user config and
 * reports the outcome to the UI through local broadcasts. quickAddToWatchlist starts a storage
 * sync of that page, and in its callback applyWatchlistChange makes the edit, re-enables row
 * sorting and sends one of three actions: changed, sent through ensureQuotePages; not changed; or
 * error. Each action carries a message extra. The receiver classes register for those three
 * actions and route each to its own callback or, in the simple variant, to one message callback. A
 * null LocalBroadcastManager suppresses sending.
 */
package sab.gt.impact.quotes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.client.SubscriptionManager
import app.compat.AndroidResources
import app.quotes.QuotePage
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import app.shared.persistent.QuotePagePersistentItem
import app.user.WatchlistUtils
import app.watchlist.QuotePersistentItem
import contract.ContractSelector.QuickAddToWatchlist
import kotlin.jvm.internal.Ref
import sab.gt.app.R
import utils.MessageUtils

object ImpactQuotesUtils {
    fun applyWatchlistChange(
        allPages: MutableList<QuotePagePersistentItem>,
        operation: QuickAddToWatchlist,
        contract: QuotePersistentItem,
        result: Ref.ObjectRef<Pair<Boolean, String>?>,
        broadcastManager: LocalBroadcastManager?) {
        // first() throws on an empty list; quickAddToWatchlist calls this only when pages exist.
        // The first page serves as the watchlist.
        val firstPage = allPages.first()
        val whiteList = firstPage.quotes as List<QuotePersistentItem>
        // REMOVE of a contract not in the list leaves result null, which later leads to the error
        // broadcast.
        if (operation == QuickAddToWatchlist.REMOVE) {
            if (WatchlistUtils.containsMatch(contract, whiteList)) {
                result.element = removeContractFromWatchlist(contract, firstPage)
            }
        }
        if (operation == QuickAddToWatchlist.ADD) {
            // For ADD the remove branch did not run, so result still holds what the caller passed;
            // quickAddToWatchlist passes a fresh, empty holder.
            if (null == result.element) {
                result.element = ImpactQuotesUtils.addContractToWatchlist(contract, firstPage)
            }
        }
        
        // Enable sorting for quotes rows.
        // This call is executed regardless of successful or failed operation modifying Watchlist content.
        SubscriptionManager.getQuotesController()?.setSortRowsEnabled(true)
        
        // A first value of true means the watchlist changed; e.g. (false, already-in-list text)
        // sends the not-changed action with that text.
        if (result.element != null && result.element!!.first) {
            // Watchlist has been changed
            ImpactQuotesUtils.broadcastWatchlistMessage(result.element!!.second, broadcastManager)
        } else {
            if (result.element != null) {
                // Watchlist operation has been correctly processed, but Watchlist was not changed. A "changed" broadcast is not sent,
                // but just an information is sent to the user.
                ImpactQuotesUtils.sendBroadcast(
                    ImpactQuotesUtils.BroadcastActionNames.WATCHLIST_NOT_CHANGED,
                    result.element!!.second,
                    broadcastManager)
            } else {
                // Watchlist operation failed. Sending "error" broadcast.
                ImpactQuotesUtils.sendBroadcast(
                    ImpactQuotesUtils.BroadcastActionNames.ERROR,
                    AndroidResources.getString(R.string.IMPACT_ERROR_IN_WATCHLIST_OPERATION),
                    broadcastManager)
            }
        }
    }

    fun broadcastWatchlistMessage(message: String, broadcastManager: LocalBroadcastManager?) {
        // The changed broadcast is sent from the ensureQuotePages callback, not directly.
        WatchlistUtils
            .getUserConfig()
            .ensureQuotePages {
                ImpactQuotesUtils.sendChangedBroadcast(
                    message,
                    broadcastManager
                )
            }
    }

    fun sendChangedBroadcast(message: String, broadcastManager: LocalBroadcastManager?) {
        sendBroadcast(BroadcastActionNames.WATCHLIST_CHANGED, message, broadcastManager)
    }

    fun sendBroadcast(
        action: String,
        message: String,
        broadcastManager: LocalBroadcastManager?
    ) {
        // With a null manager the broadcast is silently skipped.
        if (broadcastManager != null) {
            val intent = Intent(action)
            intent.putExtra(BroadcastActionNames.MESSAGE_EXTRA, message)
            broadcastManager.sendBroadcast(intent)
        }
    }

    fun removeContractFromWatchlist(
        contract: QuotePersistentItem,
        w: QuotePagePersistentItem
    ): Pair<Boolean, String> {
        // Always reports a change; applyWatchlistChange calls this only after confirming the
        // contract is in the list.
        WatchlistUtils.removeItem(contract, w)
        return Pair(
            true,
            String.format(
                AndroidResources.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST),
                contract.displayName
            )
        )
    }

    fun quickAddToWatchlist(
        contract: QuotePersistentItem,
        watchlist: QuickAddToWatchlist,
        broadcastManager: LocalBroadcastManager?
    ) {
        // The holder starts out null, and applyWatchlistChange fills it in.
        val result = Ref.ObjectRef<Pair<Boolean, String>?>()
        // The !! throws if the config has no page list; an empty list makes no change and sends no
        // broadcast.
        val quotePages = WatchlistUtils.getUserConfig().quotePages!! as MutableList<QuotePagePersistentItem>
        if (quotePages.isNotEmpty()) {
            // Only the first page is synced, and the edit runs inside the sync callback.
            WatchlistToCcpStorageMgr.startSync(listOf(quotePages.first())) {
                ImpactQuotesUtils.applyWatchlistChange(
                    quotePages,
                    watchlist,
                    contract,
                    result,
                    broadcastManager
                )
            }
        }
    }

    fun addContractToWatchlist(
        contract: QuotePersistentItem,
        w: QuotePagePersistentItem
    ): Pair<Boolean, String> {
        // Starts as the "full" result, which is kept when one more item would exceed maxRows: a
        // page holding exactly maxRows quotes gives maxRows + 1 and stays full.
        var result = Pair(
            false,
            AndroidResources.getString((R.string.IMPACT_ADD_WATCHLIST_FULL))
        )
        if ((w.quotes.size + 1) <= QuotePage.maxRows) {
            // A matching contract returns false with the already-in-list text; otherwise the
            // contract is appended to the page's quotes in place.
            result = if (WatchlistUtils.containsMatch(contract, w.quotes as List<QuotePersistentItem>)) {
                Pair(
                    false,
                    String.format(
                        AndroidResources.getString(R.string.IMPACT_ADD_WATCHLIST_ALREADY_IN_LIST),
                        contract.displayName
                    )
                )
            } else {
                w.quotes.add(contract)
                Pair(
                    true,
                    String.format(
                        AndroidResources.getString(R.string.IMPACT_ADDED_CONTRACT_TO_WATCHLIST),
                        contract.displayName
                    )
                )
            }
        }
        return result
    }

    @JvmStatic
    fun addAllToWatchlist(
        contractList: List<QuotePersistentItem>,
        quickAddToWatchlist: QuickAddToWatchlist,
        broadcastManager: LocalBroadcastManager?
    ) {
        for (item in contractList) {
            quickAddToWatchlist(item, quickAddToWatchlist, broadcastManager)
        }
    }

    /**
     * Subclasses receive the three outcomes through separate callbacks and can register with a
     * LocalBroadcastManager using the matching filter.
     */
    abstract class AddToWatchlistResultBroadcastReceiver : BroadcastReceiver() {
        fun createIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BroadcastActionNames.WATCHLIST_NOT_CHANGED)
            intentFilter.addAction(BroadcastActionNames.WATCHLIST_CHANGED)
            intentFilter.addAction(BroadcastActionNames.ERROR)
            return intentFilter
        }

        abstract fun onWatchlistError(message: String)
        abstract fun onWatchlistChanged(message: String)
        abstract fun onWatchlistUnchanged(message: String)

        fun register(localBroadcastManager: LocalBroadcastManager) {
            localBroadcastManager.registerReceiver(this, createIntentFilter())
        }

        fun unregister(localBroadcastManager: LocalBroadcastManager) {
            localBroadcastManager.unregisterReceiver(this)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without the message extra is dropped with a logged error, whatever its
            // action.
            val message = intent?.getStringExtra(BroadcastActionNames.MESSAGE_EXTRA)
            if (message != null) {
                when (intent?.action) {
                    BroadcastActionNames.ERROR -> onWatchlistError(message)
                    BroadcastActionNames.WATCHLIST_CHANGED -> onWatchlistChanged(message)
                    BroadcastActionNames.WATCHLIST_NOT_CHANGED -> onWatchlistUnchanged(message)
                    else -> {
                        MessageUtils.logError(
                            "AddToWL broadcast is received, with unknown action = " + intent?.action
                                    + ". It should not happen. Broadcast is dropped."
                        )
                    }
                }
            } else {
                MessageUtils.logError("AddToWL broadcast is received, but Message or the whole Intent is missing. It should not happen. Broadcast is dropped.")
            }
        }
    }

    /**
     * All three outcomes go to onWatchlistMessage; a subclass overrides one callback to single it
     * out, as the fragment does for changes.
     */
    abstract class SimpleAddToWatchlistResultBroadcastReceiver :
        AddToWatchlistResultBroadcastReceiver() {
        abstract fun onWatchlistMessage(message: String)

        override fun onWatchlistError(message: String) {
            onWatchlistMessage(message)
        }

        override fun onWatchlistChanged(message: String) {
            onWatchlistMessage(message)
        }

        override fun onWatchlistUnchanged(message: String) {
            onWatchlistMessage(message)
        }
    }

    /**
     * Senders and the intent filter share these strings, so a broadcast reaches the receivers only
     * if both use the same action.
     */
    private object BroadcastActionNames {
        const val WATCHLIST_NOT_CHANGED = "sab.gt.impact.quotes.WL_UNCHANGED_ACTION"
        const val WATCHLIST_CHANGED = "sab.gt.impact.quotes.WL_CHANGED_ACTION"
        const val ERROR = "sab.gt.impact.quotes.ERROR_ACTION"

        const val MESSAGE_EXTRA = "sab.gt.impact.quotes.MESSAGE_EXTRA"
    }
}
