/*
 * Backs a list with one row per trade filter category, each showing its options as chips, plus an
 * optional footer row of switches and buttons. setFilters joins options into a graph in
 * nodesByTitle, where each option of one filter list is linked to every other option of that list,
 * grouped by category. Selecting or clearing a chip goes through setNodeSelected, which walks that
 * graph to grey out options that do not co-occur with the current selection and calls
 * updateNodeEnabled to turn them back on, refreshing the affected category rows. Categories stay
 * in TradeFilterType declaration order and options in each category stay sorted by title.
 * getSelectedFilters and getSwitches read the resulting state back.
 */
package sab.gt.activity.trades.filtertrades

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilter
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel.TradeFilterType
import sab.gt.app.R
import app.shared.util.BaseUIUtil

/**
 * Row positions 0 until categories.size map to categories in order; the position equal to that
 * size is the footer, shown only when a switch or button was added.
 */
class FilterItems : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    // Adapter layout inflater
    private var inflater: LayoutInflater? = null
    // Options categories
    val categories = ArrayList<TradeFilterType>()
    // Option items
    private val itemsByCategory = HashMap<TradeFilterType, ArrayList<FilterItem>>()
    // Graph used to find available items
    private val nodesByTitle = HashMap<String, FilterNode>()
    
    /**
     * isSelected() and checked both read the same flag, and the footer switch writes it back
     * through setSelected each time it is toggled.
     */
    class GroupBySwitchFilterItem(val id: Int, val title: String, private var selected: Boolean) {
        fun isSelected(): Boolean = selected

        val checked: Boolean
            get() = selected
    
        fun setSelected(selected: Boolean) {
            this.selected = selected
        }
    }
    
    /**
     * The title is also the key the footer caches the button view under, so a second button with
     * an equal title gets no view of its own.
     */
    class FilterButton(val iconRes: Int, val title: String, val clickRunnable: Runnable)
    
    // Switches
    private val switches = ArrayList<GroupBySwitchFilterItem>()
    
    fun addSwitch(switch: GroupBySwitchFilterItem) {
        switches.add(switch)
    }
    
    // Buttons
    private val buttons = ArrayList<FilterButton>()
    
    fun addButton(button: FilterButton) {
        buttons.add(button)
    }
    
    /**
     * Adds [filterItems] to the adapter as selected items
     * */
    fun addFilterItems(filterItems: List<TradeFilter>) {
        // Items made here are selected and disabled and get no graph node; a title already in its
        // category instead selects the existing node, otherwise the item is stored as is, so a
        // click can only clear it and then grey its chip.
        filterItems.forEach { f ->
            val filterItem = FilterItem(f.name, f.type, true, false)
            addItem(filterItem)
        }
    }
    
    /**
     * Adds the given filters as items and links each of them to all the others as neighbors
     * @param tradeFilters the filters to add and link
     * */
    fun setFilters(tradeFilters: List<TradeFilter>) {
        // createNode returns the known item for a repeated title, so one FilterItem object is
        // shared by every filter list it appears in.
        val filters = ArrayList<FilterItem>()
        tradeFilters.forEach { opt ->
            filters.add(createNode(opt, tradeFilters.size - 1))
        }
        // For [A of type X, B of type Y, C of type Y], node A gets {Y: {B, C}}, B gets {X: {A}, Y:
        // {C}} and C gets {X: {A}, Y: {B}}; options of the same type are linked too.
        filters.forEachIndexed { i, n ->
            addItem(n)
            // The two ranges skip j == i so an item is never its own neighbor; for a one-element
            // list both ranges are empty.
            for (j in 0..i - 1) {
                linkNeighbor(n.title, filters[j])
            }
            for (j in i + 1..<filters.size) {
                linkNeighbor(n.title, filters[j])
            }
        }
    }
    
    /**
     * Adds neighbor to the set kept for its type on the node titled currant, creating the set on
     * first use; a title with no node is ignored.
     */
    fun linkNeighbor(currant: String, neighbor: FilterItem) {
        val neighbors = nodesByTitle[currant]?.getNeighbors()?.get(neighbor.type)
        if (neighbors != null) {
            neighbors.add(neighbor)
        } else {
            nodesByTitle[currant]?.getNeighbors()?.put(neighbor.type, hashSetOf(neighbor))
        }
    }
    
    /**
     * Only the first call for a title makes the item, unselected and enabled, and registers its
     * node; size is just the starting capacity of the neighbor map. Later calls ignore opt.type
     * and return that first item, so a title stays tied to the category it first came with.
     */
    fun createNode(opt: TradeFilter, size: Int): FilterItem {
        val title = opt.name
        val sameCategoryNeighbors = nodesByTitle[title]
        val filterItem = if (sameCategoryNeighbors == null) {
            val option = FilterItem(title, opt.type, false)
            nodesByTitle[title] = FilterNode(option, HashMap(size))
            option
        } else {
            sameCategoryNeighbors.getItem()
        }
        return filterItem
    }
    
    fun addItem(item: FilterItem) {
        // A category enters categories exactly when its first item is stored, which keeps
        // categories.size equal to itemsByCategory.size, the count the row positions rely on.
        if (itemsByCategory[item.type] == null) {
            itemsByCategory[item.type] = arrayListOf(item)
            val types = TradeFilterType.entries
            // foldIndexed keeps the first position whose type comes after item.type in
            // TradeFilterType declaration order; -1 means no such type exists and the new category
            // is appended.
            val index = categories.foldIndexed(-1) { i, index, type ->
                if (index == -1 && types.indexOf(item.type) < types.indexOf(type)) i else index
            }
            // Example: with categories [T0, T3] and T2 arriving, the fold yields 1 and the list
            // becomes [T0, T2, T3]; a type declared after T3 yields -1 and is appended.
            if (index == -1) {
                categories.add(item.type)
            } else {
                categories.add(index, item.type)
            }
        } else {
            // Titles are unique per category; a repeat is not stored again, and only a selected
            // repeat has an effect, running the full selection logic on the existing node.
            if (itemsByCategory[item.type]?.isNotEmpty() == true && itemsByCategory[item.type]?.firstOrNull { it.title == item.title } != null) {
                // Filter already exists, select it
                if (item.isSelected) {
                    nodesByTitle[item.title]?.let { setNodeSelected(it, true) }
                }
            } else {
                itemsByCategory[item.type]?.add(item)
                itemsByCategory[item.type]?.let { items ->
                    // Sorts the options
                    if (items.size > 1)
                        // Sorting by title fixes the chip order within each row.
                        items.sortBy { it.title }
                }
            }
        }
    }
    
    // Filter logic
    fun getSelectedFilters(): Set<TradeFilter> {
        // Rebuilds TradeFilter values from each selected item's title and the category it is
        // stored under; switch states are not included.
        val list = HashSet<TradeFilter>()
        itemsByCategory.forEach { (key, value) ->
            value.forEach { item ->
                if (item.isSelected)
                    list.add(TradeFilter(item.title, key))
            }
        }
        return list
    }
    
    /**
     * Names without a node are skipped; each match runs the same availability update as a chip
     * click, one filter at a time.
     */
    fun selectFilters(filters: Set<TradeFilter>) {
        filters.forEach { f ->
            nodesByTitle[f.name]?.let { setNodeSelected(it, true) }
        }
    }
    
    fun getSwitches(): ArrayList<GroupBySwitchFilterItem> = switches
    
    /**
     * Sets the flag, then picks which items of the node's category to act on from how many stay
     * selected there: none means every item of the category, the first selection means the other
     * unselected items, any other count means only this node. Example: selecting A while B and C
     * of its category are unselected gives [B, C]; clearing A with none left gives [A, B, C].
     */
    private fun setNodeSelected(node: FilterNode, selected: Boolean) {
        node.getItem().isSelected = selected
        
        val items = itemsByCategory[node.getItem().type]?.filter { it.isSelected }
        
        val neighborsToChangeAvailability = when (items?.size) {
            0 -> itemsByCategory[node.getItem().type]
            1 -> {
                if (selected)
                    itemsByCategory[node.getItem().type]?.filter { !it.isSelected }
                else listOf(node.getItem())
            }
            else -> listOf(node.getItem())
        }
        // An unselected item whose category still has a selection greys out linked options;
        // otherwise every option linked to the item is re-checked with updateNodeEnabled, passing
        // the item so its own category is not counted against them.
        neighborsToChangeAvailability?.forEach { neighbor ->
            val currantNode = nodesByTitle[neighbor.title]
            // Options of other categories linked to this item are greyed out unless they link to
            // some selected item of this item's category, and each change refreshes that option's
            // row.
            if (!neighbor.isSelected && items != null && items.isNotEmpty()) {
                if (currantNode != null) {
                    // Disable options of other categories that have no selected neighbor in this category
                    val neighbors = currantNode.getNeighbors()
                    neighbors.forEach { filterItems ->
                        if (filterItems.key != neighbor.type) {
                            filterItems.value.forEach { neighborNeighbor ->
                                val nn = nodesByTitle[neighborNeighbor.title]
                                val nnNeighbors = nn?.getNeighbors()?.get(neighbor.type)
                                // Having no neighbors in this category at all counts the same as
                                // having none selected.
                                if (nnNeighbors == null || !nnNeighbors.any { nnn -> nnn.isSelected }) {
                                    if (neighborNeighbor.isEnabled) {
                                        neighborNeighbor.isEnabled = false
                                        notifyItemChanged(categories.indexOf(filterItems.key))
                                    }
                                }
                            }
                        }
                    }
                }
                // Re-check the availability of the changed node if it is still selected
                val item = node.getItem()
                // Gives the changed node a chance to be re-enabled, with only its own category
                // left out of the check.
                if (item.isSelected) {
                    updateNodeEnabled(node, item)
                }
            } else {
                // Re-check the availability of every neighbor of this option
                currantNode?.getNeighbors()?.values?.forEach { nodes ->
                    nodes.forEach { nn ->
                        nodesByTitle[nn.title]?.let { updateNodeEnabled(it, neighbor) }
                    }
                }
            }
        }
    }
    
    /**
     * Enables the item of [node] unless a category other than its own and the one of [item] has a selected
     * option while none of the node's neighbors in that category is selected
     * */
    private fun updateNodeEnabled(node: FilterNode, item: FilterItem) {
        // Only ever turns an item on; turning items off happens in setNodeSelected.
        val item1 = node.getItem()
        var shouldEnable = true
        // Per category: one the node has no links to is ignored; a link to a selected option keeps
        // it enabled for that category; otherwise any selected option there blocks it. Example: a
        // node linked to Y: {B}, with B unselected and C of Y selected, stays disabled.
        categories.forEach cat@{ cat ->
            if (cat != item1.type && cat != item.type) {
                val neighbors = node.getNeighbors()[cat]
                if (neighbors != null) {
                    if (neighbors.any { nn -> nn.isSelected }) {
                        // return@cat only ends this category's lambda; the loop goes on to the
                        // next category.
                        return@cat
                    }
                    if (itemsByCategory[cat]?.any { it.isSelected } == true) {
                        shouldEnable = false
                        return@cat
                    }
                }
            }
        }
        
        if (shouldEnable && !item1.isEnabled) {
            item1.isEnabled = true
            // A category's row position equals its index in categories, so this refreshes the row
            // that shows the item.
            notifyItemChanged(categories.indexOf(item1.type))
        }
    }
    
    /**
     * isEnabled only greys out an unselected chip; a selected item stays clickable even when
     * disabled.
     */
    class FilterItem(val title: String, val type: TradeFilterType, var isSelected: Boolean, var isEnabled: Boolean = true)
    
    /**
     * neighbors maps each category to the items that shared a filter list with this node's item;
     * linkNeighbor edits the returned map in place.
     */
    class FilterNode(private val item: FilterItem, private val neighbors: HashMap<TradeFilterType, HashSet<FilterItem>>) {
        
        fun getItem(): FilterItem = item
        
        fun getNeighbors(): HashMap<TradeFilterType, HashSet<FilterItem>> = neighbors
    }
    
    /**
     * Inner so its click handlers can reach the adapter's nodesByTitle and setNodeSelected.
     */
    private inner class CategoryViewHolder(val parent: ViewGroup, val inflater: LayoutInflater) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.filter_trades_item, parent, false)) {
        
        private val titleView = itemView.findViewById<TextView>(R.id.title_textview)
        private val chipGroup = itemView.findViewById<ChipGroup>(R.id.filter_items_chipgroup)
        
        fun bind(category: TradeFilterType, list: List<FilterItem>?) {
            titleView.text = category.title
            // Chips are rebuilt on every bind, so a row refreshed after an item is re-enabled
            // shows a normal chip; disableChip never undoes its styling.
            chipGroup.removeAllViews()
            list?.forEach { item ->
                
                val chipView = inflater.inflate(R.layout.filter_chip_item, parent, false) as Chip
                chipView.text = item.title
                chipView.isChecked = item.isSelected
                if (!item.isEnabled && !item.isSelected) {
                    disableChip(chipView)
                }
                chipView.setOnClickListener {
                    // A disabled item can still be cleared while selected; with no node, as for
                    // items from addFilterItems, the click only clears the flag.
                    if (item.isEnabled || item.isSelected) {
                        val node = nodesByTitle[item.title]
                        if (node != null) {
                            setNodeSelected(node, !item.isSelected)
                        } else {
                            item.isSelected = false
                        }
                    }
                    // Greys the chip right away when the click left its item unselected and
                    // disabled, without waiting for a rebind.
                    if (!item.isEnabled && !item.isSelected) {
                        disableChip(chipView)
                    }
                }
                
                chipGroup.addView(chipView)
            }
        }
        
        /**
         * Stops clicks and applies the disabled text style plus stroke and background colours
         * taken from the view's theme.
         */
        fun disableChip(chip: Chip) {
            chip.isClickable = false
            chip.setTextAppearanceResource(R.style.ChipTradesFilterDisabledTextStyle)
            chip.chipStrokeColor = ColorStateList.valueOf(BaseUIUtil.getViewThemeColor(chip, R.attr.fg_disabled))
            chip.chipBackgroundColor = ColorStateList.valueOf(BaseUIUtil.getViewThemeColor(chip, R.attr.bg_level_2))
        }
    }
    
    private class FooterViewHolder(val parent: ViewGroup, val inflater: LayoutInflater) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.filter_trades_footer_item, parent, false)) {
        
        private val switchesLayout = itemView.findViewById<LinearLayout>(R.id.switches_linearlayout)
        private val buttonsLayout = itemView.findViewById<LinearLayout>(R.id.buttons_linearlayout)
        /**
         * Views are cached by title across binds of this holder and re-added after removeAllViews,
         * so each switch or button view is inflated once per holder.
         */
        private val switchViews = HashMap<String, View>()
        private val buttonViews = HashMap<String, View>()
        
        private fun prepareSwitches(switchesList: ArrayList<GroupBySwitchFilterItem>) {
            switchesLayout.removeAllViews()
            switchesList.forEach { currantSwitch ->
                if (!switchViews.containsKey(currantSwitch.title)) {
                    val itemView = inflater.inflate(R.layout.switch_item, parent, false)
                    itemView.findViewById<TextView>(R.id.title_textview).text = currantSwitch.title
                    val switch = itemView.findViewById<SwitchCompat>(R.id.switch_switch)
                    switch.isChecked = currantSwitch.isSelected()
                    switch.setOnCheckedChangeListener { _, isChecked ->
                        currantSwitch.setSelected(isChecked)
                    }
                    itemView.setOnClickListener {
                        // Tapping the row toggles the switch, which fires the checked listener and
                        // so updates the switch item.
                        switch.isChecked = !switch.isChecked
                    }
                    switchViews[currantSwitch.title] = itemView
                }
            }
            // Every cached view is re-added, in HashMap iteration order rather than list order.
            switchViews.values.forEach {
                switchesLayout.addView(it)
            }
        }
        
        private fun prepareButtons(buttonsList: List<FilterButton>) {
            buttonsLayout.removeAllViews()
            buttonsList.forEach { buttonItem ->
                if (!buttonViews.containsKey(buttonItem.title)) {
                    val itemView = inflater.inflate(R.layout.button_with_image_item, parent, false)
                    itemView.findViewById<TextView>(R.id.title_textview).text = buttonItem.title
                    itemView.findViewById<ImageView>(R.id.icon_imageview).setImageResource(buttonItem.iconRes)
                    itemView.setOnClickListener {
                        buttonItem.clickRunnable.run()
                    }
                    buttonViews[buttonItem.title] = itemView
                }
            }
            buttonViews.values.forEach {
                buttonsLayout.addView(it)
            }
        }
        
        fun bind(switchesList: ArrayList<GroupBySwitchFilterItem>, actualButtonsList: List<FilterButton>) {
            // Each section is hidden when its list is empty, and only a non-empty list is laid
            // out.
            switchesLayout.visibility = if (switchesList.isNotEmpty()) {
                prepareSwitches(switchesList)
                View.VISIBLE
            } else View.GONE
            
            buttonsLayout.visibility = if (actualButtonsList.isNotEmpty()) {
                prepareButtons(actualButtonsList)
                View.VISIBLE
            } else View.GONE
        }
    }
    
    override fun getItemCount(): Int {
        // The footer row is counted only when there is at least one switch or button.
        if (switches.isEmpty() && buttons.isEmpty())
            return itemsByCategory.size
        return itemsByCategory.size + 1
    }
    
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // The position right after the last category is the footer; itemsByCategory and
            // categories always have the same size.
            itemsByCategory.keys.size -> 1
            else -> 0
        }
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CategoryViewHolder) {
            val category = categories[position]
            holder.bind(category, itemsByCategory[category])
        } else if (holder is FooterViewHolder) {
            holder.bind(switches, buttons)
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (inflater == null)
            // The inflater comes from the first parent's context and is reused for every later
            // holder.
            inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> FooterViewHolder(parent, inflater!!)
            else -> CategoryViewHolder(parent, inflater!!)
        }
    }
}
