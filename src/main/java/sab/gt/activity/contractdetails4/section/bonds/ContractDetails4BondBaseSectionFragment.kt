/*
 * Shows a section of bond fields in a RecyclerView that switches between a collapsed and an
 * expanded field list. Subclasses supply the item layout, both field lists, the title and the
 * layout manager; the base class owns the adapter and the collapsed flag. The flag is saved with
 * instance state and restored before the adapter is first filled. Each toggle refills the adapter
 * and re-renders it from the current contract record.
 */
package sab.gt.activity.contractdetails4.section.bonds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.midania.BondFieldAdapter
import control.MarketDataChanges
import control.Record
import app.activity.contractdetails.BondDataField
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.app.R
import app.contractdetails.section.ContractDetails4Subscription

private const val STATE_LIST_COLLAPSED = "STATE_LIST_COLLAPSED"

abstract class ContractDetails4BondBaseSectionFragment<T : ContractDetails4Subscription> : ContractDetails4BaseFragment<T>() {

    /**
     * The adapter is built while the base class is being constructed, so the expandingFields and
     * bondFieldLayoutRes overrides run before any subclass property is initialized and must not
     * read subclass state. The lambda is the adapter's callback for toggling the list.
     */
    private val m_fieldsAdapter = BondFieldAdapter(expandingFields(), bondFieldLayoutRes()) {
        changeExpandedState()
    }
    /**
     * Starts true, so a new section opens collapsed.
     */
    private var m_listCollapsed = true
    private lateinit var m_sectionTitleTV: TextView

    @LayoutRes
    abstract fun bondFieldLayoutRes(): Int

    abstract fun collapsedFields(): List<BondDataField>

    abstract fun expandedFields(): List<BondDataField>

    @StringRes
    abstract fun sectionTitleRes(): Int

    abstract fun rvLayoutManager(context: Context): RecyclerView.LayoutManager

    abstract fun expandingFields(): Boolean

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_description, container, false)
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        outState.putBoolean(STATE_LIST_COLLAPSED, m_listCollapsed)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Without a saved bundle the current flag is kept; a bundle missing the key also yields
        // true.
        savedInstanceState?.let {
            m_listCollapsed = savedInstanceState.getBoolean(STATE_LIST_COLLAPSED, true)
        }
        m_sectionTitleTV = view.findViewById(R.id.section_title)
        // A value of 0 means no title resource, so the layout's title stays until setSectionTitle
        // replaces it.
        if (sectionTitleRes() != 0) {
            m_sectionTitleTV.setText(sectionTitleRes())
        }

        view.findViewById<RecyclerView>(R.id.bond_fields_list).apply {
            layoutManager = rvLayoutManager(context)
            adapter = m_fieldsAdapter
            m_fieldsAdapter.setBondFields(if (m_listCollapsed) collapsedFields() else expandedFields(), m_listCollapsed)
        }
    }

    /**
     * Flips the flag, hands the matching list to the adapter, then re-renders from the stored
     * record so newly shown fields get values; null means no change set.
     */
    internal fun changeExpandedState() {
        m_listCollapsed = !m_listCollapsed

        m_fieldsAdapter.setBondFields(if (m_listCollapsed) collapsedFields() else expandedFields(), m_listCollapsed)
        updateFromRecordUi(fragmentLogic().contractData.record, null)
    }

    /**
     * Needs the view to exist, because the lateinit title view is only set in
     * onViewCreatedGuarded.
     */
    fun setSectionTitle(title: String) {
        m_sectionTitleTV.text = title
    }

    open fun hideIfEmpty(): Boolean = false

    override fun updateFromRecordUi(record: Record, data: MarketDataChanges?) {
        m_fieldsAdapter.updateFromRecord(record)

        // When enabled, the whole fragment root is hidden once the adapter reports zero items;
        // requireView throws if there is no view.
        if (hideIfEmpty()) {
            requireView().apply {
                visibility = if (m_fieldsAdapter.itemCount > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }
}
