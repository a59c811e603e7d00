/*
 * Shows scanner quote rows with checkboxes and sends the checked ones to the watchlist bottom
 * sheet. A row's isFlagged value is the selection state. The select-all checkbox sets it on every
 * row and a per-row listener keeps that checkbox in step. On save, the flags are written into the
 * Bundle as a Boolean array by row position. They are read back in onCreateView and
 * onViewStateRestored, then applied to the rows in onResume.
 */
package sab.gt.activity.scanners

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import app.activity.quotes.QuotesPredefinedFragment
import app.quotes.QuotesListener
import app.quotes.QuotesTableRow
import app.watchlist.QuotePersistentItem
import sab.gt.app.R
import sab.gt.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment

/**
 * Specialized [QuotesPredefinedFragment] that provides ability to select some quotes and add them to watchlists
 */
class ScannerInstrumentQuotesFragment : QuotesPredefinedFragment() {

    /**
     * Selected items, if fragment is recreated and it contains some selected items, it will be restored from this
     */
    private var m_selectedItems: BooleanArray? = null

    /**
     * This is null when the layout has no select_all view, and every update of the checkbox skips
     * that case.
     */
    private var selectAllCheckBox: CheckBox? = null


    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.scanner_instrument_quotes, container, false)
        selectAllCheckBox = v.findViewById<CheckBox?>(R.id.select_all)?.apply {
            setOnClickListener {
                // isChecked already holds the state after the click toggled it.
                if (isChecked) selectAll() else deSelectAll()
            }
        }
        v.findViewById<Button>(R.id.save_to)?.setOnClickListener {
            // The getter rebuilds the selection from the adapter on every read.
            if (selection.isEmpty()) {
                Toast.makeText(context, R.string.NO_CONTRACT_IS_SELECTED, Toast.LENGTH_LONG).show()
            } else {
                AddToWatchlistsBottomSheetDialogFragment.show(
                    selection,
                    parentFragmentManager
                )
            }
        }
        // This may be replaced by the read in onViewStateRestoredGuarded, which uses the same key.
        m_selectedItems = savedInstanceState?.getBooleanArray("sab.gt.selected_items")
        return v
    }


    override fun onResumeGuarded() {
        super.onResumeGuarded()
        val adapter = getCurrentAdapter()
        val rows = adapter?.let { quoteRows(it.rows) }
        if (rows != null) {
            val selectedItems = m_selectedItems
            if (selectedItems != null) {
                // The row count can differ from the saved array. For example, with 5 rows and 3
                // saved flags, only rows 0 to 2 are set and the rest keep their state.
                val count = rows.size.coerceAtMost(selectedItems.size)
                for (i in 0 until count) {
                    rows[i].isFlagged = selectedItems[i]
                }
                // Cleared so that later resumes do not overwrite selection changes the user made.
                m_selectedItems = null
            }
            // Each row gets a fresh listener on every resume so that row toggles refresh the
            // select-all state.
            rows.forEach { table_row ->
                table_row.setListener(object : QuotesListener {
                    override fun onRowAdded(row: QuotesTableRow) {}

                    // listener will be notified if any item get checked/unchecked
                    override fun onChanged() {
                        updateSelectAllCheckBox()
                    }
                })
            }
        }
        // Runs even without an adapter. In that case, updateSelectAllCheckBox leaves the checkbox
        // unchanged.
        updateSelectAllCheckBox()
    }


    private fun updateSelectAllCheckBox() {
        val adapter = getCurrentAdapter()
        if (null != adapter && null != selectAllCheckBox) {
            val rows = quoteRows(adapter.rows)
            // The checkbox is checked when no selectable row is left unflagged. That includes a
            // list with no selectable rows, because any() returns false on an empty list.
            selectAllCheckBox?.isChecked = !rows.any { row ->
                isSelectable(row) && !row.isFlagged
            }
        }
    }


    /**
     * @return current selection
     */
    val selection: List<QuotePersistentItem>
        get() {
            // Rows with no quote info are skipped even when flagged.
            val items = ArrayList<QuotePersistentItem>()
            getCurrentAdapter()?.let {
                quoteRows(it.rows).forEach { tableRow ->
                    if (tableRow.isFlagged) {
                        // The row's flagged state doubles as the selection flag, so selected rows are
                        // those marked flagged.
                        tableRow.getQuoteInfo()?.let { items.add(it) }
                    }
                }
            }
            return items
        }


    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        getCurrentAdapter()?.let {
            // When rows is null, return@let exits the block and nothing is saved.
            val rows = quoteRows(it.rows ?: return@let)
            val size = rows.size
            val selectedItems = BooleanArray(size)
            for (i in 0 until size) {
                // Flags are stored by position, which is how onResumeGuarded applies them back.
                selectedItems[i] = rows[i].isFlagged
            }
            outState.putBooleanArray("sab.gt.selected_items", selectedItems)
            // copy the selection flags to the underlying quote items
            rows.forEach { tableRow ->
                tableRow.getQuoteInfo()?.setFlagged(tableRow.isFlagged)
            }
        }
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        m_selectedItems = savedInstanceState?.getBooleanArray("sab.gt.selected_items")
    }


    /**
     * Only selectable rows are flagged, so placeholder and add rows stay unflagged.
     */
    private fun selectAll() {
        getCurrentAdapter()?.let {
            quoteRows(it.rows).forEach { tableRow ->
                if (isSelectable(tableRow)) {
                    tableRow.isFlagged = true
                }
            }
            // Redraws the rows so their checkboxes show the new flags.
            it.notifyDataSetChanged()
        }
    }


    /** Adapter rows that are quote rows; summary and other rows are skipped. */
    private fun quoteRows(rows: List<*>): List<QuotesTableRow> = rows.filterIsInstance<QuotesTableRow>()

    /** Placeholder and "add" rows carry no contract, so they cannot be selected. */
    private fun isSelectable(row: QuotesTableRow): Boolean = !row.isPlaceholder && !row.isAddRow

    /**
     * Unlike selectAll, this clears every quote row, including ones that are not selectable.
     */
    private fun deSelectAll() {
        getCurrentAdapter()?.let {
            quoteRows(it.rows).forEach { tableRow ->
                tableRow.isFlagged = false
            }
            it.notifyDataSetChanged()
        }
    }


}
