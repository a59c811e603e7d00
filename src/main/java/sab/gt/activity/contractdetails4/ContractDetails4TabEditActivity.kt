/*
 * Activity for reordering the contract-details tabs in a movable list, with swipe removal
 * disabled. fillAdapter builds the rows in one of two ways. It uses every known tab descriptor and
 * records that full order as the original order, or it uses the given codes in their given order
 * and drops null or unknown codes. The row at position 0 uses a header layout, and moves onto it
 * are redirected to position 1. On save, the row codes are concatenated into the user's stored tab
 * setting, a TABS_EDITOR_CLOSED local broadcast is sent, and the activity finishes.
 */
package sab.gt.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.galmeria.NavigateAwayListener

import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor
import sab.gt.activity.quotes.edit.BasePageEditActivity2
import sab.gt.activity.quotes.edit.QuoteEditAdapter
import sab.gt.activity.quotes.edit.QuoteEditAdapter.AdapterListener
import sab.gt.activity.quotes.edit.QuoteEditAdapter.QuoteEditViewHolder
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.table.Checkable2

import java.util.ArrayList
import java.util.HashMap

class ContractDetails4TabEditActivity : BasePageEditActivity2<ContractDetailsTabItem>(), NavigateAwayListener, ConfigMenuProvider {

    private var m_adapter: ContractDetails4TabEditAdapter? = null

    override fun contentRes() = R.layout.quote_page_edit

    override fun adapter() = m_adapter

    override fun itemMoveCallback() = QuoteEditTouchCallback(adapter())

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun needSaveConfirmation() = false

    override fun loggerName() = "ContractDetails4TabEditActivity"

    override fun supportsTheming() = true

    override fun titleResId() = R.string.REARRANGE_TABS

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    override fun navigateAway(runnable: Runnable?) {
        // Runs the given action at once; a null action means nothing runs.
        runnable?.run()
    }


    private fun loadAllItems() = ContractDetails4TabDescriptor.getTabs()

    private fun makeRow(descriptor: ContractDetails4TabDescriptor) =
        ContractDetailsTabItem(descriptor)

    override fun fillAdapter(
        bundle: Bundle?,
        allItems: String?,
        items: Array<String?>?,
        availableForTrading: BooleanArray?
    ) {
        val rows = ArrayList<ContractDetailsTabItem>()
        if (items == null) {
            val list1 = loadAllItems()
            val originalOrder = ArrayList<String>()
            for (item in list1) {
                rows.add(makeRow(item))
                originalOrder.add(item.code().toString())
            }
            // The full default order is handed to originalOrder only in this branch.
            originalOrder(originalOrder.toTypedArray())
        } else {
            val itemsMap = HashMap<String, ContractDetails4TabDescriptor>()
            for (item in loadAllItems()) {
                itemsMap[item.code().toString()] = item
            }
            // Rows follow the order of the given codes, and a code repeated in items adds its row
            // again.
            for (tabCode in items) {
                if (tabCode != null && itemsMap.containsKey(tabCode)) {
                    val item = itemsMap[tabCode] ?: continue
                    rows.add(makeRow(item))
                }
            }
        }
        m_adapter = ContractDetails4TabEditAdapter(rows, this)
    }


    class ContractDetails4TabEditAdapter(rows: ArrayList<ContractDetailsTabItem>,
                                         listener: AdapterListener) : QuoteEditAdapter(rows, listener) {

        companion object {}

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteEditViewHolder {
            // View type 1 selects the header layout. Both types use TabRowViewHolder, so the
            // header layout also needs a row_text view for bind to set.
            val inflater = LayoutInflater.from(parent.context).inflate(if (viewType == 1) R.layout.cd_4_tab_edit_header else R.layout.cd_4_tab_edit_row, parent, false)
            return TabRowViewHolder(inflater, listener)
        }

        override fun getItemViewType(position: Int) = if (position == 0) 1 else 0


        override fun onRowSwiped(position: Int, holder: QuoteEditViewHolder) {
            // Do nothing, we do not support removal for cd tab edit
        }


        // The header row stays at position 0
        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            // Example: dragging a row to position 0 lands it at 1, while a fromPosition of 0 is
            // passed through unchanged.
            super.onRowMoved(fromPosition, if (toPosition == 0) 1 else toPosition)
        }

        override fun onBindViewHolder(holder: QuoteEditViewHolder, position: Int) {
            holder.bind(getRowAt(position))
        }

        inner class TabRowViewHolder(view: View, listener: AdapterListener?) : QuoteEditViewHolder(view, listener) {
            val rowText = view.findViewById<TextView>(R.id.row_text)

            override fun bind(q: Checkable2?) {
                // The cast throws for any Checkable2 that is not a ContractDetailsTabItem,
                // including null.
                bindRowItem(q as ContractDetailsTabItem)
            }

            fun bindRowItem(rowItem: ContractDetailsTabItem) {
                super.bind(rowItem)
                rowText.text = rowItem.title
            }
        }
    }


    override fun onSaveAndExit(data: Intent?) {
        val sdVal = StringBuilder()
        // m_adapter is set in fillAdapter, so saving before that has run throws. Codes are
        // appended with no separator between them.
        for (r in m_adapter!!.rows) {
            sdVal.append((r as ContractDetailsTabItem).code)
        }
        // If no storage instance exists, the order is not stored, but the broadcast and finish
        // still happen.
        UserPersistentStorage.getInstance()?.quoteDetailsTabs = sdVal.toString()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("TABS_EDITOR_CLOSED"))
        finish()
    }
}
