/*
 * Shows bond characteristics as items arranged by a ConstraintLayout Flow helper. Each item either
 * shows the field's value as its text, or shows the field's label with a check or cross icon.
 * onViewCreatedGuarded inflates one item per field from bondDataFields() and keys it by that
 * field. updateFromRecordUi then walks the same list and fills each mapped view from the record,
 * so both calls need the same fields. A field with no mapped view is skipped.
 */
package sab.gt.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import app.compat.AndroidResources
import control.MarketDataChanges
import control.Record
import app.activity.contractdetails.BondDataField
import app.activity.contractdetails.ContractDetailsData
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.contractdetails.section.ContractDetails4Subscription

open class ContractDetails4BondCharacteristicsFragment : ContractDetails4BaseFragment<ContractDetails4Subscription>() {

    private lateinit var m_characteristicsContainer: ConstraintLayout
    private lateinit var m_characteristicsFlow: Flow
    /**
     * A field listed twice keeps only its last inflated view here, so the earlier view is never
     * updated.
     */
    private val m_featuresViewHolder = mutableMapOf<BondDataField, View>()

    open fun bondDataFields(): List<BondDataField> = BondDataField.CONTRACT_DETAILS_4_FEATURES

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): ContractDetails4Subscription {
        return ContractDetails4Subscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    @StringRes
    open fun titleRes(): Int = R.string.CHARACTERISTICS

    open fun hideIfEmpty(): Boolean = false

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_characteristic_section, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        view.requireViewById<TextView>(R.id.section_title).text = AndroidResources.getString(titleRes())
        m_characteristicsContainer = view.requireViewById(R.id.characteristic_container)
        m_characteristicsFlow = view.requireViewById(R.id.bond_characteristics_flow)

        // Flow refers to its views by id, so each item gets a generated id and becomes a child of
        // the container before the flow references it.
        for (characteristic in bondDataFields()) {
            val view = LayoutInflater.from(view.context).inflate(R.layout.contract_details_4_bond_characteristic_item, m_characteristicsContainer, false)
            view.id = View.generateViewId()
            m_characteristicsContainer.addView(view)
            m_characteristicsFlow.addView(view)

            m_featuresViewHolder[characteristic] = view

        }
    }

    override fun updateFromRecordUi(record: Record, data: MarketDataChanges?) {
        val characteristics = bondDataFields()
        // A null R0 value marks the characteristics as not received. In that case every text stays
        // null and every item is hidden.
        val characteristicsNotReceived = record.getR0Value() == null

        characteristics.forEach { characteristic ->
            val view = m_featuresViewHolder[characteristic]

            view?.let { characteristicView -> //characteristic view

                val text = if (!characteristicsNotReceived) //check if characteristics are loaded
                    characteristic.value(record) else null

                // This choice controls both views below: text mode hides the icon, and label mode
                // shows the icon with the label resource.
                val isTextAsLabel = characteristic.useValueAsLabel()

                characteristicView.findViewById<TextView>(R.id.characteristic)?.let {
                    if (isTextAsLabel) {
                        it.text = text
                    } else {
                        it.setText(characteristic.labelResourceId())
                    }
                }

                characteristicView.findViewById<ImageView>(R.id.feature_enabled)?.let {
                    if (isTextAsLabel) {
                        it.visibility = View.GONE
                    } else {
                        it.visibility = View.VISIBLE
                        // toBoolean is true only for "true" in any letter case. So "TRUE" shows
                        // the checkmark, while "yes", "1" or null show the close icon.
                        it.setImageResource(if (text.toBoolean()) R.drawable.ic_checkmark else R.drawable.ic_close)
                    }
                }

                // The item is hidden whenever its value is null, in either mode.
                characteristicView.visibility = if (text == null)
                    View.GONE else View.VISIBLE
            }
        }

        if (hideIfEmpty()) {
            requireView().apply {
                // The section hides when nothing was received or when every field's value is null;
                // the values are computed again here.
                visibility = if (characteristicsNotReceived || characteristics.none { it.value(record) != null }) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }
    }
}
