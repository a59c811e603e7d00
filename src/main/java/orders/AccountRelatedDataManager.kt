/*
 * A single enum instance keeps, per account or allocation id, a set of listeners, an optional
 * currency and the last merged snapshot. It turns listener changes into subscribe and unsubscribe
 * requests sent through Control. A subscription asks for the union of keys of all listeners on
 * that id. Each reply is merged into the cached snapshot, and the result goes to every listener of
 * the id. Listener changes, reply callbacks and reset run inside tasks posted through
 * AppContextFacade.postTask.
 */
package orders

import control.Control
import utils.AppContextFacade
import utils.BaseLogger

enum class AccountRelatedDataManager {
    INSTANCE;

    private val logger = BaseLogger("AccountRelatedDataManager")

    /**
     * An entry is removed by removeListener once its set becomes empty.
     */
    private val accountToListenerSetMap: MutableMap<String, MutableSet<AccountRelatedDataListener>> =
        mutableMapOf()
    /**
     * A null currency passed to addListener never overwrites a stored one.
     */
    private val accountToCurrencyMap: MutableMap<String, String?> = mutableMapOf()
    /**
     * Cleared by unsubscribe, so each fresh subscription merges from nothing.
     */
    private var accountToLastAccountRelatedData: MutableMap<String, AccountRelatedData> =
        mutableMapOf()

    private fun subscribe(accountOrAllocId: String) {
        val listenersSet = accountToListenerSetMap[accountOrAllocId] ?: return

        val keys = mutableSetOf<String>()
        listenersSet.forEach { listener ->
            keys.addAll(listener.keys)
        }

        val request = AccountDataRequest.RequestFactory.createSubscribeRequest(
            keys, accountOrAllocId, accountToCurrencyMap[accountOrAllocId]
        )

        // Listeners are looked up when a reply arrives, not when the request is sent, so the
        // listeners present at delivery are the ones notified.
        Control.getInstance().sendMessage(
            request, AccountRelatedDataCommand(object : AccountRelatedDataProcessor {
                override fun onFailure(reason: String) {
                    logger.err("Failed to get account related data. Reason: $reason")
                    AppContextFacade.postTask {
                        accountToListenerSetMap[accountOrAllocId]?.forEach { listener ->
                            listener.processor.onFailure(reason)
                        }
                    }
                }

                override fun onData(accountRelatedData: AccountRelatedData) {
                    AppContextFacade.postTask {
                        // Merging with the cached snapshot lets partial replies add up instead of
                        // replacing earlier fields.
                        val updatedAccountRelatedData = AccountRelatedData.merge(
                            accountToLastAccountRelatedData[accountOrAllocId],
                            accountRelatedData,
                        )

                        accountToLastAccountRelatedData[accountOrAllocId] = updatedAccountRelatedData

                        accountToListenerSetMap[accountOrAllocId]?.forEach { listener ->
                            listener.processor.onData(updatedAccountRelatedData)
                        }
                    }
                }
            })
        )
    }

    /**
     * Drops the cached snapshot for the id, and its currency once no listener is left, so a later
     * subscribe starts from an empty merge.
     */
    private fun unsubscribe(accountId: String) {
        accountToLastAccountRelatedData.remove(accountId)
        if (accountId !in accountToListenerSetMap) {
            accountToCurrencyMap.remove(accountId)
        }

        val request = AccountDataRequest.RequestFactory.createUnsubscribeRequest(accountId)
        Control.getInstance().sendMessage(request, AccountRelatedDataCommand(null))
    }

    fun addListener(
        accountId: String?,
        currency: String?,
        accountRelatedDataListener: AccountRelatedDataListener,
    ) {
        // A null id is ignored, with no listener stored.
        accountId ?: return

        AppContextFacade.postTask {
            val listenersSet = accountToListenerSetMap[accountId]?.also { set ->
                set.add(accountRelatedDataListener)
            } ?: run {
                val set = mutableSetOf(accountRelatedDataListener)
                accountToListenerSetMap[accountId] = set
                set
            }

            // Only the other listeners' keys are gathered, so addAll below is true only if the new
            // listener brings a key they lack: others {A,B} plus new {B} gives false, while new
            // {B,C} gives true.
            val accountKeysSet = mutableSetOf<String>().also { set ->
                listenersSet.forEach { listenerFromSet ->
                    if (listenerFromSet != accountRelatedDataListener) {
                        set.addAll(listenerFromSet.keys)
                    }
                }
            }

            var needsResubscribe = accountKeysSet.addAll(accountRelatedDataListener.keys)
            // A given null against a stored "USD" counts as changed and forces a resubscribe even
            // though the stored value stays; the first add with a null currency counts as
            // unchanged.
            val currencyChanged = accountToCurrencyMap[accountId] != currency
            needsResubscribe = needsResubscribe or currencyChanged

            if (currency != null) {
                accountToCurrencyMap[accountId] = currency
            }

            // New keys or another currency need a fresh subscription; otherwise the cached data is enough
            if (needsResubscribe || currencyChanged) {
                // Only a set of two or more listeners has a subscription already running; for the
                // first listener, subscribe is called without an unsubscribe first.
                if (listenersSet.size > 1) {
                    unsubscribe(accountId)
                }
                subscribe(accountId)
            } else {
                // The new listener gets the cached snapshot at once, if one exists, since no new
                // reply will come.
                accountToLastAccountRelatedData[accountId]?.let {
                    accountRelatedDataListener.processor.onData(it)
                }
            }
        }
    }

    /**
     * Reads the cache directly rather than through a posted task.
     */
    fun getCachedAccountRelatedDataForAccount(accountId: String?): AccountRelatedData? {
        accountId ?: return null
        return accountToLastAccountRelatedData[accountId]
    }

    fun removeListener(
        accountId: String?,
        accountRelatedDataListener: AccountRelatedDataListener,
    ) {
        accountId ?: return

        AppContextFacade.postTask {
            val listenersSet = accountToListenerSetMap[accountId] ?: return@postTask
            // The union is taken before removal, so it still holds the leaving listener's keys.
            val keysSet = mutableSetOf<String>().also { set ->
                listenersSet.forEach { listenerFromSet ->
                    set.addAll(listenerFromSet.keys)
                }
            }

            listenersSet.remove(accountRelatedDataListener)

            // The entry is dropped before unsubscribe, so unsubscribe also forgets the stored
            // currency.
            if (listenersSet.isEmpty()) {
                accountToListenerSetMap.remove(accountId)
                unsubscribe(accountId)
            } else {
                // Because the union still holds the leaving keys, this is true whenever the
                // listener was present with at least one key, even if others share it; the
                // subscription is then rebuilt from the remaining listeners' keys.
                if (keysSet.removeAll(accountRelatedDataListener.keys)) {
                    unsubscribe(accountId)
                    subscribe(accountId)
                }
            }
        }
    }

    /**
     * Only local state is cleared; no unsubscribe requests are sent.
     */
    fun reset() {
        AppContextFacade.postTask {
            accountToListenerSetMap.clear()
            accountToCurrencyMap.clear()
            accountToLastAccountRelatedData.clear()
        }
    }
}
