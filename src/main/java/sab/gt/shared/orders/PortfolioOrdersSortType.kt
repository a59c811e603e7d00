package sab.gt.shared.orders

import androidx.annotation.StringRes
import app.compat.AndroidResources
import res.StringIds2
import text.CoreUtils

/**
 * The code name is the stable key for lookup by name, while the display name is resolved on each
 * read.
 */
enum class PortfolioOrdersSortType(@get:JvmName("codeName") val codeName : String, @StringRes private val displayNameRes : Int) {
  MOST_RECENT("MOST_RECENT", StringIds2.sort_most_recent), ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", StringIds2.sort_alphabetical_symbol),
  ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", StringIds2.sort_alphabetical_symbol_reversed),
  ORDER_STATUS("ORDER_STATUS", StringIds2.sort_order_status),
  BUYS_SELLS("BUYS_SELLS", StringIds2.sort_buys_sells), SELLS_BUYS("SELLS_BUYS", StringIds2.sort_sells_buys);

  /** A localized name for the sort type that can be displayed in the UI  */
  @get:JvmName("displayName")
  val displayName: String
    get() = AndroidResources.getString(displayNameRes)

  companion object {

    /** Falls back to [MOST_RECENT] when no sort type has the given code name. */
    @JvmStatic fun getByCodeName(codeName: String?): PortfolioOrdersSortType {
      for (sortType in values()) {
        if (CoreUtils.stringsEqual(sortType.codeName, codeName)) {
          return sortType
        }
      }
      return MOST_RECENT
    }
  }
}
