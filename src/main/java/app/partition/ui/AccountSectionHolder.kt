/*
 * Binds an account section row. It shows the section label with privacy-mode adjustment, chooses a
 * bordered background for locked or pending sections, and disables locked rows. When
 * shouldShowInvestButton allows, it replaces the title and amount views with an invest button.
 * bindRow records the section only when the button is shown, and a click reads that recorded
 * section to open invest.
 */
package app.partition.ui

import android.view.View
import android.widget.Button
import app.ia.IAPortfolioUtils
import app.partitioned.CymeRexRow
import cymerex.CymeRexHolder
import app.root.UiHelper
import sab.gt.app.R
import sab.gt.shared.activity.partitions.CymeRexRowType
import app.shared.ui.component.PrivacyModeTextView
import app.shared.ui.table.AdjustableTextView
import text.CoreUtils

class AccountSectionHolder(private val rowView: View) : CymeRexHolder(rowView) {

    override fun getSecondaryView(isActive: View?, position: Int): View? {
        return rowView
    }

    private val accountText: AdjustableTextView
    private val investClickListener: View.OnClickListener = View.OnClickListener { v -> this.onInvestClicked(v) }
    private val investButton: Button
    /**
     * Only bindRow sets this, and only when the button becomes visible; a recycled row that hides
     * the button keeps its earlier section, but the hidden button cannot be clicked.
     */
    private var currentAccount: CymeRexRow.SectionRow? = null

    init {
        accountText = rowView.requireViewById(R.id.acct)
        investButton = containerView.requireViewById(R.id.ia_invest)
        investButton.setOnClickListener(investClickListener)
    }

    private fun onInvestClicked(v: View) {
        performInvest()
    }

    /**
     * Reads the second row as a SubsectionRow; a list with fewer than two rows gives an empty code,
     * and a different row type throws ClassCastException.
     */
    private fun performInvest() {
        val rows = currentAccount!!.rows
        val shortCode = if (rows != null && rows.size > 1) {
            (rows[1] as CymeRexRow.SubsectionRow).valueText
        } else {
            ""
        }
        // A null row list or one without a second row opens invest with an empty code.
        IAPortfolioUtils.openInvest(shortCode)
    }

    override fun bindRow(pRow: CymeRexRow, type: CymeRexRowType?): View? {
        val section = pRow.section
        bindSection(section)
        val acct = CoreUtils.notNull(section.label)
        accountText.setText(acct)
        PrivacyModeTextView.adjustPrivacyModeForAccount(accountText, acct)

        val hasBorder = section.isLocked || section.isPending
        rowView.setBackgroundResource(
            if (hasBorder) R.drawable.impact_partitioned_portfolio_section_top
            else R.drawable.impact_partitioned_portfolio_section_bg
        )
        // Locked sections are both bordered and disabled; pending ones are bordered but stay
        // enabled.
        rowView.isEnabled = !section.isLocked

        val showInvest = shouldShowInvestButton(section)
        if (showInvest) {
            investButton.visibility = View.VISIBLE
            currentAccount = section
        } else {
            investButton.visibility = View.GONE
        }
        UiHelper.setVisibleOrGone(titleView, !showInvest)
        UiHelper.setVisibleOrGone(amountView, !showInvest)

        return null
    }

    fun shouldShowInvestButton(section: CymeRexRow.SectionRow?): Boolean {
        if (IAPortfolioUtils.initialized) {
            // While IAPortfolioUtils is initialized, two fixed section names always show the
            // button and skip the status checks below.
            if (section!!.name == "DU10000." || section.name == "U1000000.Core") {
                return true
            }
        }

        // Example: isInvestable true with status "1" gives false, and a null section gives false
        // when the initialized branch is not taken.
        return (section != null && section.isInvestable && section.status == "0")
    }
}
