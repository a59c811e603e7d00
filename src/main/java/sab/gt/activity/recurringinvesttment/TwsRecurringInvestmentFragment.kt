/*
 * Recurring-investment list variant that uses the standard column and row layouts with a fixed
 * placeholder icon, keeps list dividers, and also implements ConfigMenuProvider.
 */
package sab.gt.activity.recurringinvesttment

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import app.shared.ui.table.BaseLayoutManager
import app.shared.ui.table.ColumnLayout
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.ConfigMenuProvider

@Suppress("unused")
class TwsRecurringInvestmentFragment: BaseRecurringInvestmentFragment(), ConfigMenuProvider {

	@DrawableRes
	override fun placeHolderIconRes(): Int = R.drawable.ibkr_empty_colored

	override fun rowLayout(): ColumnLayout = BaseLayoutManager.getRecurringInvestmentsLayout()

    @LayoutRes
    override fun rowLayoutRes() = R.layout.recurring_investment_row

    /**
     * False keeps the list's default divider, unlike the impact variant.
     */
    override fun removeDivider() = false
}
