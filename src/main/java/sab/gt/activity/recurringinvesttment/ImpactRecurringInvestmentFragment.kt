/*
 * Recurring-investment list variant that uses the impact column layout. It hides list dividers,
 * and picks its placeholder icon and row layout from AllowedFeatures flags.
 */
package sab.gt.activity.recurringinvesttment

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import app.shared.ui.table.BaseLayoutManager
import app.shared.ui.table.ColumnLayout
import control.AllowedFeatures
import sab.gt.app.R

@Suppress("unused")
class ImpactRecurringInvestmentFragment : BaseRecurringInvestmentFragment() {

    @DrawableRes
    override fun placeHolderIconRes(): Int =
            if (AllowedFeatures.isNonStandardBuild()) R.drawable.ic_global_no_results_found
            else R.drawable.ic_no_results_found

    override fun rowLayout(): ColumnLayout = BaseLayoutManager.getRecurringInvestmentsImpactLayout()

    @LayoutRes
    override fun rowLayoutRes(): Int {
        // Impact-only builds use a different row layout, which must match the impact column
        // layout.
        return if (AllowedFeatures.isImpactOnly()) R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row
    }

    override fun removeDivider() = true
}
