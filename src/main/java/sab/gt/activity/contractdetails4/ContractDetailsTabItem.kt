/*
 * Adapts a tab descriptor to a keyed list row. The key is the tab's one-character code turned into
 * a string, and the title is descriptor.title(null). The row always reports unchecked, and
 * setChecked ignores its argument.
 */
package sab.gt.activity.contractdetails4

import columns.keyed.KeyedItem
import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor
import app.tablemodel.BaseListItem

class ContractDetailsTabItem(val descriptor: ContractDetails4TabDescriptor) : BaseListItem(), KeyedItem {
    override fun getKey(): String {
        return descriptor.code().toString()
    }

    val title: String
        get() = descriptor.title(null)

    val code: Char
        get() = descriptor.code()

    override fun isChecked(): Boolean {
        return false
    }

    override fun setChecked(checked: Boolean) {
    }
}
