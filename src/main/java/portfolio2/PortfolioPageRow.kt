/*
 * Wraps a portfolio page as a checkable, keyed list row; the page symbol is its key, and the
 * page's rules plus a locked flag decide the checked state.
 */
package portfolio2

import app.activity.portfolio.PortfolioPages
import app.tablemodel.BaseListItem
import columns.keyed.KeyedItem

class PortfolioPageRow(
    private val page: PortfolioPages,
    visible: Boolean,
) : BaseListItem(), KeyedItem {
    /** A hidden page's row is locked (unchecked); the editor saves !locked as the page's visibility. */
    var locked: Boolean = !visible
        private set

    val title: String
        get() = page.title()

    fun canChangePosition(): Boolean {
        return page.positionCanBeChanged()
    }

    open fun canChangeVisibility(): Boolean {
        return page.visibilityCanBeChanged()
    }

    override fun getKey(): String {
        return page.symbol()
    }

    /**
     * A visible page whose visibility can't change still reads as unchecked, because both
     * conditions must hold.
     */
    override fun isChecked(): Boolean {
        return this.canChangeVisibility() && !this.locked
    }

    override fun setChecked(checked: Boolean) {
        locked = !checked
    }
}
