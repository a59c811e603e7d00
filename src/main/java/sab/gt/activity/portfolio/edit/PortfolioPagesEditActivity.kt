/*
 * Lets the user reorder portfolio pages and switch their visibility, then stores the result.
 * fillAdapter builds the PortfolioPageRow list, either from PortfolioPages or from the ids and
 * flags it is given, and wraps it in PageRowAdapter. PageRowAdapter and its RowViewHolder draw
 * each row with a checkbox and limit dragging and moving. On save, onSaveAndExit merges the edited
 * rows with stored pages that are absent from the list. It writes to UserPersistentStorage and
 * broadcasts EDITOR_CLOSED only when that merged list differs from what is stored, and fillAdapter
 * must run first or nothing is saved.
 */
package sab.gt.activity.portfolio.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import control.AllowedFeatures

import java.util.stream.Collectors

import app.activity.portfolio.PortfolioPages
import sab.gt.activity.quotes.edit.BasePageEditActivity2
import sab.gt.activity.quotes.edit.QuoteEditAdapter
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback
import sab.gt.app.R
import app.shared.persistent.UserPersistentStorage
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import app.shared.ui.table.Checkable2
import app.galmeria.NavigateAwayListener
import portfolio2.PortfolioPageRow

import utils.MessageUtils

class PortfolioPagesEditActivity : BasePageEditActivity2<PortfolioPageRow>(), NavigateAwayListener,
    ConfigMenuProvider {

    companion object {
        /**
         * Local broadcast action, sent only when the saved page list actually changed.
         */
        const val EDITOR_CLOSED = "PortfolioPagesEditorClosed"

        @JvmStatic
        fun createStartIntent(ctx: Context): Intent {
            return Intent(ctx, PortfolioPagesEditActivity::class.java)
        }
    }


    class PageRowAdapter(rows: ArrayList<PortfolioPageRow>, listener: QuoteEditAdapter.AdapterListener) :
        QuoteEditAdapter(rows, listener) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteEditAdapter.QuoteEditViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.column_editor_row, parent, false)
            return RowViewHolder(v, listener)
        }


        /**
         * Only a target of 0 is remapped: dragging row 3 to position 0 lands it at 1, while any
         * other target passes through unchanged.
         */
        override fun onRowMoved(start: Int, end: Int) {
            // nothing can be moved to the first position
            super.onRowMoved(start, if (end == 0) 1 else end)
        }

        /**
         * Empty override, so a swipe does nothing to the row list.
         */
        override fun onRowSwiped(pos: Int, holder: QuoteEditAdapter.QuoteEditViewHolder) {

        }

        override fun onBindViewHolder(holder: QuoteEditAdapter.QuoteEditViewHolder, position: Int) {
            var r: PortfolioPageRow
            r = getRowAt(position)

            holder.bind(r)
        }

        inner class RowViewHolder(view: View, listener: QuoteEditAdapter.AdapterListener) :
            QuoteEditAdapter.QuoteEditViewHolder(view, listener) {

            val rowText: TextView
            val checkBox: CheckBox


            init {
                this.rowText = view.findViewById(R.id.row_text)

                this.checkBox = view.findViewById(R.id.check_id)

            }


            override fun bind(q: Checkable2) {
                val rowItem = q as PortfolioPageRow
                super.bind(rowItem)
                this.rowText.text = rowItem.title
                if (rowItem.canChangeVisibility()) {
                    // Inside this branch isChecked is exactly !locked (PortfolioPageRow keeps locked private).
                    this.checkBox.isChecked = rowItem.isChecked
                }
                // INVISIBLE rather than GONE keeps the box's space, so row text stays aligned
                // whether or not the box shows.
                this.checkBox.visibility = if (rowItem.canChangeVisibility()) View.VISIBLE else View.INVISIBLE
            }


            override fun onRowClicked(q: Checkable2) {
                super.onRowClicked(q as PortfolioPageRow)
                // The base handler gets the click first, then only this view's checkbox is
                // flipped.
                this.checkBox.isChecked = !checkBox.isChecked
            }

            /**
             * Allow touch only on draggable rows, which can change position
             */
            override fun isDraggable(q: Checkable2?): Boolean {
                return canSelect(q as PortfolioPageRow?)
            }


            /**
             * Rows whose position cannot change are never draggable, and all other rows, including
             * a null one, defer to the base rule.
             */
            fun canSelect(row: PortfolioPageRow?): Boolean {
                if (row != null && !row.canChangePosition()) {
                    return false
                } else {

                    return super.isDraggable(row)
                }

            }
        }

    }

    /**
     * Stays null until fillAdapter runs; onSaveAndExit then logs an error and skips saving.
     */
    private var m_adapter: PageRowAdapter? = null


    override fun adapter(): QuoteEditAdapter? {
        return m_adapter
    }

    /**
     * No save prompt; saving is decided by comparing against storage in onSaveAndExit.
     */
    override fun needSaveConfirmation(): Boolean {
        return false
    }


    override fun contentRes(): Int {
        return R.layout.quote_page_edit
    }


    override fun titleResId(): Int {
        return R.string.MANAGE_TABS
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }


    override fun loggerName(): String {
        return "PortfolioPagesEditActivity"
    }

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }


    /**
     * With no quoteIds, every item from itemsForManageTabs becomes a row and its keys are recorded
     * as the original order. Otherwise each id is looked up, ids with no page are skipped, and
     * vis[i] is inverted before reaching the row. For example, ids [A, B] with vis [true, false]
     * give rows A(false) and B(true). vis must then be non-null and at least as long as quoteIds.
     */
    override fun fillAdapter(savedData: Bundle?, m_columnKeys: String?, quoteIds: Array<String>?, vis: BooleanArray?) {
        val rows = arrayListOf<PortfolioPageRow>()
        val keys = arrayListOf<String>()

        if (quoteIds == null) {
            val res = PortfolioPages.itemsForManageTabs()
            res.map { s -> PortfolioPageRow(s.first, s.second) }.forEach {
                rows.add(it)
                keys.add(it.key)
            }
            originalOrder(keys.toTypedArray())
        } else {
            for (i in quoteIds.indices) {
                val v = quoteIds[i]
                val t = PortfolioPages.bySymbol(v)
                if (t != null) {
                    val visible = !vis!![i]

                    rows.add(PortfolioPageRow(t, visible))
                }
            }
        }

        this.m_adapter = PageRowAdapter(rows, this)
    }

    /**
     * Always reports a change; whether storage is written is decided later by the list comparison.
     */
    override fun isChanged(): Boolean {
        return true
    }

    override fun itemMoveCallback(): QuoteEditTouchCallback {
        return QuoteEditTouchCallback(adapter())
    }

    /**
     * Runs the task at once with no confirmation.
     */
    override fun navigateAway(navigateAwayTask: Runnable?) {
        navigateAwayTask?.run()
    }


    override fun onSaveAndExit(exitIntent: Intent?) {
        val adapter = m_adapter

        if (adapter == null) {
            logger().err(".onSaveAndExit values were not saved. Adapter is not initialized")
        } else {
            val settings = UserPersistentStorage.getInstance()

            if (settings == null) {
                logger().err(".onSaveAndExit values were not saved. Storage is not initialized")
            } else {
                // Rows come out in their current on-screen order; anything not a PortfolioPageRow
                // is dropped.
                val newList = adapter.getRows().filterIsInstance<PortfolioPageRow>()

                val displayList = newList.stream().map {
                    Pair(it.key, !it.locked)
                }.collect(Collectors.toList())


                val hiddenPortfolioPages = PortfolioPages.userOrderedPages().collect(Collectors.toList())

                // A size mismatch is only logged; saving continues.
                if (hiddenPortfolioPages.size != PortfolioPages.values().size) {
                    MessageUtils.logError("Not all portfolio pages are in storage. Should reinstall or clear shared prefs.")
                }

                // Stored pages missing from the editor list are appended after it, in stored
                // order, with their stored enabled flag. For example, editor rows A, B with stored
                // C, A, B give A, B, C.
                val ok = displayList.map { it.first }.toSet()
                // add hidden items:
                val hiddenItems = hiddenPortfolioPages.filter { !ok.contains(it.symbol()) }

                val resultList = ArrayList<Pair<String, Boolean>>()
                resultList.addAll(displayList)

                resultList.addAll(hiddenItems.map { Pair(it.symbol(), it.userEnabled()) })

                // save only when the stored pages differ
                @Suppress("UNCHECKED_CAST")
                val storedPages = (settings.portfolioPages as java.util.stream.Stream<Any?>).collect(Collectors.toList())
                // List equality compares Pairs element by element and in order, so a reorder alone
                // also counts as a change.
                if (storedPages != resultList) {
                    settings.setPortfolioPages(resultList.stream())
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(EDITOR_CLOSED))
                }

            }

        }
        // Reached on every path, so the screen closes even when nothing was saved.
        finish()

    }

    override fun configItemsPresent(): Boolean {
        // The config menu appears only when the platform feature is enabled.
        return AllowedFeatures.isPlatformFeatureEnabled()
    }

    override fun supportsTheming(): Boolean {
        return true
    }
}
