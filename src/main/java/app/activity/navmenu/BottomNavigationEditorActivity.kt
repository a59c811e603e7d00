/*
 * Lets the user choose which bottom navigation entries are shown and in what order, editing
 * ExpandableNavMenuItem rows whose isExpanded flag marks an entry as shown. fillAdapter merges the
 * persisted or default menu ids with the allowed ids into an ordered key-to-enabled map and wraps
 * the rows in EditorAdapter. EditorAdapter places the rows under a header. Once the row count
 * passes the item limit, it splits them with a More header. When HOMEPAGE is present, the list
 * ends with a transactions toggle. Shown keys are written back in order on pause, on save-and-exit
 * and before the toggle rebuilds the list.
 */
package app.activity.navmenu

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.galmeria.NavigateAwayListener
import sab.gt.activity.quotes.edit.BasePageEditActivity2
import sab.gt.activity.quotes.edit.QuoteEditAdapter
import sab.gt.activity.quotes.edit.QuoteEditAdapter.AdapterListener
import sab.gt.activity.quotes.edit.QuoteEditAdapter.QuoteEditViewHolder
import sab.gt.activity.quotes.edit.QuoteEditTouchCallback
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.table.Checkable2
import app.shared.util.BaseUIUtil
import java.util.Collections
import sab.gt.app.R

class BottomNavigationEditorActivity : BasePageEditActivity2<ExpandableNavMenuItem>(), NavigateAwayListener {
    /**
     * Replaced on every fillAdapter call and null until the first one;
     * saveAdapterStateIntoPersistence tolerates null, while onSaveInstanceStateGuarded expects it
     * to be set.
     */
    private var adapter: EditorAdapter? = null

    override fun contentRes(): Int = R.layout.bottom_menu_editor

    override fun supportsTheming(): Boolean = true

    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back

    override fun titleResId(): Int = R.string.CUSTOMIZE_NAVIGATION_BAR

    override fun needSaveConfirmation(): Boolean = false

    override fun adapter(): QuoteEditAdapter? = adapter

    override fun loggerName(): String = "BottomNavigationEditor"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Marks the menu as edited as soon as the editor is created, whether or not anything is
        // then changed.
        UserPersistentStorage.getInstance()?.setBottomMenuEdited(true)
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle) {
        super.onSaveInstanceStateGuarded(outState)
        // Stores each row's isExpanded flag by row index under the key fillAdapter reads back, so
        // the array only lines up when the keys passed to fillAdapter follow the same row order.
        val itemCount = adapter()!!.rowCount
        val expandedStates = BooleanArray(itemCount)
        var i = 0
        while (i < itemCount) {
            expandedStates[i] = (adapter()!!.getRowAt(i) as ExpandableNavMenuItem).isExpanded
            i++
        }
        outState.putBooleanArray("sab.gt.selected_items", expandedStates)
    }

    override fun onPause() {
        // Persists before the base pause; the save is skipped once the activity is finishing.
        saveAdapterStateIntoPersistence()
        super.onPause()
    }

    override fun onSaveAndExit(intent: Intent?) {
        // Saved before finish() because saveAdapterStateIntoPersistence returns early once
        // isFinishing is true.
        saveAdapterStateIntoPersistence()
        setResult(RESULT_OK, intent ?: Intent())
        finish()
    }

    override fun fillAdapter(savedInstanceState: Bundle?, pageName: String?, keys: Array<String?>?, expandedItems: BooleanArray?) {
        val rows = ArrayList<ExpandableNavMenuItem>()
        val hasTransactions = UserPersistentStorage.getInstance()?.isBottomMenuHasTransactions ?: false
        val allItems = loadAllItems(hasTransactions)
        // Without keys, the rows take the order and enabled flags from loadAllItems. With keys,
        // the given order wins and keys missing from the allowed map are dropped. Each flag then
        // comes from the saved array at the same index, with saved state preferred over intent
        // extras, and defaults to false when the array is absent or too short.
        if (keys == null) {
            for (key in allItems.keys) {
                rows.add(makeRow(key, allItems[key]!!))
            }
        } else {
            val extras = savedInstanceState ?: getIntent().extras
            val restored = extras?.getBooleanArray("sab.gt.selected_items")
            keys.forEachIndexed { index, key ->
                if (key != null) {
                    val expanded = restored?.getOrNull(index) ?: false
                    if (allItems.containsKey(key)) {
                        rows.add(makeRow(key, expanded))
                    }
                }
            }
        }
        val hasHomepage = containsHomepage(allItems)
        adapter = EditorAdapter(rows, this, hasHomepage, hasTransactions)
    }

    /**
     * Persisted ids, or the defaults when none are stored, come first and are all marked enabled;
     * every other allowed id is appended after them.
     */
    private fun loadAllItems(hasTransactions: Boolean): MutableMap<String, Boolean> {
        val persistentSettings = UserPersistentStorage.getInstance()
        val bottomMenuId = persistentSettings?.getBottomMenuId()
        val allItems = LinkedHashMap<String, Boolean>()
        val orderedKeys = if (bottomMenuId != null) {
            BottomNavMenu.parseMenuIds(bottomMenuId)
        } else {
            BottomNavMenu.defaultMenuIds(this)
        }
        val availableKeys = BottomNavMenu.allowedMenuIds(this)
        // SEARCH is never offered as its own entry: a persisted SEARCH becomes TRADE when TRADE is
        // allowed, otherwise it is dropped.
        availableKeys.remove("SEARCH")
        for (key in orderedKeys) {
            if (key == "SEARCH" && availableKeys.contains("TRADE")) {
                allItems["TRADE"] = true
            } else if (availableKeys.contains(key)) {
                allItems[key] = true
            }
        }
        val hasHomepage = containsHomepage(allItems)
        val maxItems = computeMaxItems(hasHomepage, hasTransactions)
        for (key in availableKeys) {
            val remainingIndex = allItems.size
            if (!allItems.containsKey(key)) {
                // remainingIndex is the map size before this key is added. Example with a limit of
                // 5 and three persisted ids: the next ids are checked at sizes 3, 4 and 5 and
                // enabled, and later ones at size 6 and up are disabled.
                allItems[key] = remainingIndex <= maxItems
            }
        }
        // Removed even if persisted as shown, whenever a homepage exists but transactions are off.
        if (hasHomepage && !hasTransactions) {
            allItems.remove("ORDERS_TRADES")
        }
        return allItems
    }

    private fun makeRow(key: String, enabled: Boolean): ExpandableNavMenuItem {
        return ExpandableNavMenuItem(this, key, enabled)
    }

    private fun saveAdapterStateIntoPersistence() {
        // Also returns without writing when no adapter exists yet.
        if (isFinishing) return
        val expandedKeys = ArrayList<String>()
        val rows = adapter?.rows ?: return
        for (r in rows) {
            val row = r as ExpandableNavMenuItem
            if (row.isExpanded) {
                expandedKeys.add(row.itemKey)
            }
        }
        // Only shown keys are persisted, in current row order; hidden entries are rebuilt by
        // loadAllItems as the allowed ids absent from this list.
        UserPersistentStorage.getInstance()?.setBottomMenuId(BottomNavMenu.joinMenuIds(expandedKeys))
    }

    override fun saveAdapter() {
        saveAdapterStateIntoPersistence()
    }

    /**
     * Always reports a change, regardless of what was edited.
     */
    override fun isChanged(): Boolean = true

    override fun itemMoveCallback(): QuoteEditTouchCallback {
        return QuoteEditTouchCallback(adapter())
    }

    override fun updateAdapter() {
        // The view is detached before fillAdapter replaces the adapter field and reattached only
        // after setAdapterCallback, so it is not left bound to the replaced adapter; no saved
        // state is passed, only the intent extras.
        recyclerView().adapter = null
        fillAdapter(null, getIntent()?.extras)
        setAdapterCallback()
        recyclerView().adapter = adapter()
        NavMenuMapProvider.invalidateAsync()
    }

    override fun navigateAway(runnable: Runnable?) {
        // Runs the base back handling before the caller's runnable.
        onBackPressedSecured()
        runnable?.run()
    }

    companion object {
        private const val MAX_ITEMS_COUNT = 5
        private const val MAX_ITEMS_COUNT_WITH_TRANSACTIONS = 6

        /**
         * Returns 6 only when both a homepage and transactions are present, otherwise 5; this is
         * the number of rows placed above the More header.
         */
        fun computeMaxItems(hasHomepage: Boolean, hasTransactions: Boolean): Int {
            return if (hasHomepage && hasTransactions) MAX_ITEMS_COUNT_WITH_TRANSACTIONS else MAX_ITEMS_COUNT
        }

        fun containsHomepage(allItems: Map<String, Boolean>): Boolean {
            return allItems.containsKey("HOMEPAGE")
        }
    }

    /**
     * Maps rows to adapter positions around fixed extra slots. Example with a homepage, a limit of
     * 5 and 7 rows: position 0 is the header, 1–5 are rows 0–4, 6 is More, 7–8 are rows 5–6 and 9
     * is the toggle, 10 items in all.
     */
    class EditorAdapter(
        rows: ArrayList<ExpandableNavMenuItem>,
        listener: AdapterListener,
        private val hasHomepage: Boolean,
        private val transactionsEnabled: Boolean,
    ) : QuoteEditAdapter(rows, listener) {

        /**
         * Swiping is ignored; rows can only be reordered.
         */
        override fun onRowSwiped(position: Int, holder: QuoteEditViewHolder) {
        }

        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            // With a homepage, drags that start or end on the toggle slot are ignored; without
            // one, no position is rejected by this check.
            val maxItems = if (hasHomepage) getLastIndex() else getItemCount()
            if (fromPosition > maxItems - 1 || toPosition > maxItems - 1) {
                return
            }
            val moreIndex = getMoreIndex()
            // A drop on the header lands on position 1 instead. A drop on the More header lands
            // just past it on the side the row came from: moreIndex+1 from below, moreIndex-1 from
            // above. So neither header moves.
            if (toPosition == 0) {
                moveRow(fromPosition, 1)
            } else if (toPosition == moreIndex) {
                when {
                    fromPosition > moreIndex -> {
                        moveRow(fromPosition, moreIndex + 1)
                        notifyItemChanged(moreIndex + 1)
                    }
                    fromPosition < moreIndex -> {
                        moveRow(fromPosition, moreIndex - 1)
                        notifyItemChanged(moreIndex - 1)
                    }
                }
            } else {
                moveRow(fromPosition, toPosition)
                notifyItemChanged(toPosition)
            }
            // The source slot is rebound too, since the row now there gets its setModified flag
            // from its position.
            notifyItemChanged(fromPosition)
        }

        /**
         * View types: 1 header, 2 More header, 3 transactions toggle, 0 menu row, checked in this
         * order.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> 1
                hasMoreSection() && position == getMoreIndex() -> 2
                hasHomepage && position == getLastIndex() -> 3
                else -> 0
            }
        }

        override fun getItemCount(): Int {
            // One extra slot for the header, one for More when rows exceed the limit, and one for
            // the toggle when HOMEPAGE exists.
            val baseCount = rowCount + 1
            val withMoreSection = if (hasMoreSection()) baseCount + 1 else baseCount
            val includesLastItem = if (hasHomepage) withMoreSection + 1 else withMoreSection
            return includesLastItem
        }

        fun isMovable(position: Int): Boolean {
            // True only for slots after the More header that are not the toggle; bindHolder maps
            // these to row position-2.
            return (hasMoreSection() && position > getMoreIndex() && ((hasHomepage && position < getLastIndex()) || !hasHomepage))
        }

        fun getMaxItemsCount(): Int {
            return BottomNavigationEditorActivity.computeMaxItems(hasHomepage, transactionsEnabled)
        }

        fun getMoreIndex(): Int {
            // More follows the header and the first getMaxItemsCount rows, for example position 6
            // for a limit of 5; the value is computed even when hasMoreSection is false.
            return getMaxItemsCount() + 1
        }

        fun hasMoreSection(): Boolean {
            return rowCount > getMaxItemsCount()
        }

        fun getLastIndex(): Int {
            return itemCount - 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as QuoteEditViewHolder, position)
        }

        fun bindHolder(holder: QuoteEditViewHolder, position: Int) {
            val moreIndex = getMoreIndex()
            var item: ExpandableNavMenuItem? = null
            when {
                // Slots 1..limit take row position-1 and slots past More take position-2; the
                // header and More slots bind null. setModified is true only above More.
                position in 1..getMaxItemsCount() -> item = getRowAt(position - 1) as ExpandableNavMenuItem?
                isMovable(position) -> item = getRowAt(position - 2) as ExpandableNavMenuItem?
            }
            item?.setModified(position < moreIndex)
            holder.bind(item)
        }

        /**
         * Converts adapter positions to row indices (minus 1 above More, minus 2 below it) and
         * bubbles the row along by adjacent swaps, shifting the rows between by one. Example
         * moving row 4 up to row 1: to becomes 2 before the loop, and swaps (4,3), (3,2) and (2,1)
         * leave the row at index 1. Equal indices swap nothing but still notify a move.
         */
        fun moveRow(fromPosition: Int, toPosition: Int) {
            val moreIndex = getMoreIndex()
            var from = if (fromPosition < moreIndex) fromPosition - 1 else fromPosition - 2
            var to = if (toPosition < moreIndex) toPosition - 1 else toPosition - 2
            if (from < to) {
                while (from < to) {
                    Collections.swap(rows, from, from + 1)
                    ++from
                }
            } else if (++to <= from) {
                var i = from
                while (true) {
                    Collections.swap(rows, i, i - 1)
                    if (i == to) {
                        break
                    }
                    --i
                }
            }
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuoteEditViewHolder {
            return when (viewType) {
                1 -> QuoteEditViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.bottom_menu_editor_header, parent, false),
                    listener
                )
                2 -> QuoteEditViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.bottom_menu_editor_more, parent, false),
                    listener
                )
                // The toggle row gets its own holder, whose switch rebuilds the whole list.
                3 -> ToggleViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.bottom_menu_editor_transactions_toggle, parent, false),
                    listener
                )
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.bottom_menu_editor_row, parent, false)
                    RowViewHolder(view, listener)
                }
            }
        }

        inner class RowViewHolder(itemView: View, listener: AdapterListener) : QuoteEditViewHolder(itemView, listener) {
            /**
             * Colours are resolved once per holder from theme attributes. Shown rows use the
             * primary colour and hidden rows the secondary one, for text, icon and drag handle
             * alike.
             */
            private val primaryTextColor = BaseUIUtil.resolveColorAttr(itemView, R.attr.primary_text)
            private val secondaryColor2 = BaseUIUtil.resolveColorAttr(itemView, R.attr.secondary_text)
            private val title = itemView.findViewById<TextView>(R.id.row_text)
            private val img = itemView.findViewById<ImageView>(R.id.row_img)
            private val imageButton = itemView.findViewById<ImageView>(R.id.ImageButtonRearrange)

            override fun bind(item: Checkable2?) {
                bindRow(item as ExpandableNavMenuItem)
            }

            fun bindRow(item: ExpandableNavMenuItem) {
                super.bind(item)
                title.text = item.title
                // badgeCount is passed as the icon resource id and must be non-null here.
                img.setImageResource(item.badgeCount!!)
                if (item.isExpanded) {
                    title.setTextColor(primaryTextColor)
                    ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(primaryTextColor))
                    ImageViewCompat.setImageTintList(imageButton, ColorStateList.valueOf(primaryTextColor))
                } else {
                    title.setTextColor(secondaryColor2)
                    ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(secondaryColor2))
                    ImageViewCompat.setImageTintList(imageButton, ColorStateList.valueOf(secondaryColor2))
                }
            }
        }

        inner class ToggleViewHolder(itemView: View, listener: AdapterListener) : QuoteEditViewHolder(itemView, listener) {
            fun setTransactions(enabled: Boolean) {
                // Order matters: the current arrangement is persisted first, then the flag, and
                // updateAdapter then reloads both. The rebuilt list therefore keeps the user's
                // order under the new limit of 5 or 6.
                this@EditorAdapter.listener.saveAdapter()
                UserPersistentStorage.getInstance()?.setBottomMenuHasTransactions(enabled)
                this@EditorAdapter.listener.updateAdapter()
            }

            init {
                val toggle = itemView.findViewById<SwitchCompat>(R.id.toggle)
                // The checked state is set before the listener is attached, so binding does not
                // trigger a save and rebuild.
                toggle.isChecked = transactionsEnabled
                toggle.setOnCheckedChangeListener { _, isChecked ->
                    setTransactions(isChecked)
                }
            }
        }
    }
}
