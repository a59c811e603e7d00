package sab.gt.shared.activity.orders.orderentry

import androidx.annotation.StringRes
import app.compat.AndroidResources
import res.StringIds2

/**
 * Trading session options: regular, extended and overnight hours
 * @param id - Identifier looked up by [getById]
 * @param displayName - Displayed on UI
 * @param description - Displayed on UI
 * @param sortingOrder - Used to order elements in a list
 */
enum class MarketHours(val id: String, val displayName: String, @StringRes val description: Int, val sortingOrder: Int) {
    /**
     * Display names are resolved once, when the enum is first loaded, so they keep that moment's
     * language; descriptions stay resource ids and are resolved at use.
     */
    REGULAR("regular", AndroidResources.getString(StringIds2.ml), StringIds2.nl, 0),
    EXTENDED("extended", AndroidResources.getString(StringIds2.x7), StringIds2.y7, 1),
    OVERNIGHT("overnight", AndroidResources.getString(StringIds2.gj), StringIds2.hj, 2);

    companion object {
        @JvmStatic
        fun getById(id: String): MarketHours {
            return findById(id)
        }
        fun findById(id: String): MarketHours {
            // Throws NoSuchElementException for an unknown id instead of returning null.
            return values().first { it.id == id }
        }
    }
}
