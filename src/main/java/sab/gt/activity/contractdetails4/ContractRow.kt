package sab.gt.activity.contractdetails4

import columns.keyed.KeyedItem
import app.tablemodel.BaseListItem

class ContractRow(
  val caption: String,
  val tag: String,
  @JvmField var isUnchecked: Boolean
) : BaseListItem(), KeyedItem {

  override fun getKey(): String = tag

  override fun isChecked(): Boolean {
    return !isUnchecked
  }

  override fun setChecked(checked: Boolean) {
    isUnchecked = !checked
  }

  fun showCheckBox(): Boolean {
    return true
  }

  /** Format storage CSV: `tag:0|1` (1 = checked, i.e. shown; what visibleSectionIds and the stored-list migration read). */
  fun toStorageKey(): String {
    // Example: tag "news", unchecked, gives "news:0". The tag must not contain ':' or ',' or the
    // stored CSV cannot be parsed back.
    return tag + ":" + if (isUnchecked) "0" else "1"
  }

  companion object {
    /**
     * Reverse dari [toStorageKey]. Return null jika format tidak valid.
     *
     * @return Pair(tag, isChecked)
     */
    fun parseRowKey(encoded: String): Pair<String, Boolean>? {
      // A tag containing ':' splits into more than two parts and is rejected as invalid.
      val parts = encoded.split(":")
      if (parts.size != 2) return null
      // Only "0" and "1" are accepted as flags; anything else returns null.
      val isChecked = when (parts[1]) {
        "1" -> true
        "0" -> false
        else -> return null
      }
      return Pair(parts[0], isChecked)
    }
  }
}
