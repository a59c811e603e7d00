/*
 * Shows a bond's next option value as a small section that starts hidden and appears once market
 * data supplies a non-empty value. onCreateViewGuarded inflates the layout, keeps the root and the
 * value TextView, and hides the root. updateFromRecordUi then reads the value from each Record,
 * compares it with the one kept in optNextDate, and touches the views only when the two differ.
 */
package sab.gt.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.activity.contractdetails.BondDataField
import app.activity.contractdetails.ContractDetailsState
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import control.MarketDataChanges
import control.Record
import app.contractdetails.section.ContractDetails4Subscription
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import text.CoreUtils

class ContractDetails4BondNextOptFragment : ContractDetails4BaseFragment<ContractDetails4Subscription>() {

    var contentView: View? = null
    var textView: TextView? = null
    /**
     * Last value read from a record, kept so that repeated updates carrying the same string skip
     * all view work.
     */
    var optNextDate: String? = null

    override fun loggerName(): String {
        return "ContractDetails4BondNextOptFragment"
    }

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsState,
        vararg extraData: Any?
    ): ContractDetails4Subscription {
        return ContractDetails4Subscription(
            key,
            fragLogic,
            contractDetailsData,
            fragLogic.sectionDescriptor
        )
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.contract_details_4_bond_next_option, container, false)
        textView = v.findViewById(R.id.text_next_option_value)
        // Hidden from the start so the section takes no space until updateFromRecordUi finds a
        // non-empty value.
        BaseUIUtil.setVisibleOrGone(v, false)

        contentView = v
        return v
    }

    override fun updateFromRecordUi(rec: Record, changes: MarketDataChanges?) {
        val s = BondDataField.NEXT_OPTION.value(rec)
        // The cached value is replaced on any change, even when the views below are not yet
        // available.
        if (!CoreUtils.stringsEqual(optNextDate, s)) {
            optNextDate = s
            // Copied to locals because Kotlin cannot smart-cast mutable nullable properties after
            // a null check.
            val contentView = this.contentView
            if (contentView != null) {
                // Only a non-empty value fills the text and shows the section; an empty one leaves
                // the views as they were.
                if (CoreUtils.isNotEmpty(s)) {
                    val textView = this.textView
                    if (textView != null) {
                        textView.text = s
                    }
                    BaseUIUtil.setVisibleOrGone(contentView, true)
                }
            }
        }
    }
}
