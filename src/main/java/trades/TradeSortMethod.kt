/*
 * Lists the trade sort choices, each with a stable id and a localized label, and persists the
 * chosen id in user storage. loadSaved and fromId turn a stored id back into an entry, and fall
 * back to MOST_RECENT when the id is unknown or missing.
 */
package trades

import app.compat.AndroidResources
import app.shared.persistent.UserPersistentStorage
import res.StringIds2
import text.CoreUtils

enum class TradeSortMethod(val id: String, val sortName: String) {
    /**
     * Labels are resolved once, when the enum class is initialized, so they do not follow later
     * locale changes.
     */
    MOST_RECENT("MOST_RECENT", AndroidResources.getString(StringIds2.sort_most_recent)),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", AndroidResources.getString(StringIds2.sort_alphabetical_symbol)),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", AndroidResources.getString(StringIds2.sort_alphabetical_symbol_reversed)),
    BUYS_AND_SELLS("BUYS_AND_SELLS", AndroidResources.getString(StringIds2.sort_buys_and_sells)),
    SELLS_AND_BUYS("SELLS_AND_BUYS", AndroidResources.getString(StringIds2.sort_sells_and_buys))
    ;

    companion object {
        fun getDefault(): TradeSortMethod {
            return MOST_RECENT
        }

        fun fromId(id: String): TradeSortMethod {
            val tradeSortMethods = values()

            for (tradeSortMethod in tradeSortMethods) {
                if (CoreUtils.stringsEqual(tradeSortMethod.id, id)) {
                    return tradeSortMethod
                }
            }

            return getDefault()
        }

        fun loadSaved(): TradeSortMethod {
            val userPersistentStorage = UserPersistentStorage.getInstance()
            val lastSelectionId: String? = userPersistentStorage?.lastTradeSortId

            // A null storage or a null saved id falls back to the default id, so loadSaved always
            // returns an entry.
            return fromId(lastSelectionId ?: getDefault().id)
        }

        fun saveSelection(tradeSortMethodId: String) {
            UserPersistentStorage.getInstance()?.lastTradeSortId = tradeSortMethodId
        }
    }
}
