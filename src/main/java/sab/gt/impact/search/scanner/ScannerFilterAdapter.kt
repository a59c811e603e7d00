/*
 * Shows a list of scanner filters, one row per filter, with each row's options drawn as chips in a
 * ChipGroup. setFilters wraps every ScannerFilter in a FilterItem and marks the options whose ids
 * appear in the given list as selected. The checked state lives only in each FilterItem's
 * SparseBooleanArray, keyed by view ids generated per option. When a chip is toggled, the row's
 * OptionCheckListener passes the change through the adapter to the matching FilterItem and then
 * redraws that row's chips from the stored state.
 */
package sab.gt.impact.search.scanner

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import sab.gt.app.R

class ScannerFilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced as a whole by setFilters, and empty until then, so getItemCount is 0 before the
     * first call.
     */
    private var filterItems = arrayOf<FilterItem>()
    /**
     * Created from the first parent's context and then reused by every holder.
     */
    private lateinit var inflater: LayoutInflater

    /**
     * Builds a new list on each read, in filter order and then option order.
     */
    val selectedOptions: ArrayList<ScannerFiltersSubscription.ScannerOption>
        get() {
            val options = ArrayList<ScannerFiltersSubscription.ScannerOption>()
            for (f in filterItems) options.addAll(f.selectedOptions)
            return options
        }

    /**
     * Holds each selected option's optionId, not its display name, because
     * FilterItem.selectedNames maps to optionId.
     */
    val selectedNames: List<String>
        get() {
            val optionNames = ArrayList<String>()
            for (f in filterItems) optionNames.addAll(f.selectedNames)
            return optionNames
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (!::inflater.isInitialized)
            inflater = LayoutInflater.from(parent.context)
        return FilterViewHolder(parent, inflater)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindFilter(holder as FilterViewHolder, position)

    override fun getItemCount() = filterItems.size

    fun bindFilter(h: FilterViewHolder, position: Int) = h.bind(filterItems[position])

    /**
     * filterIndex comes from bindingAdapterPosition, which is NO_POSITION while the holder is not
     * bound to an adapter position, so the change is dropped in that case.
     */
    fun setOptionChecked(filterIndex: Int, viewId: Int, isChecked: Boolean) {
        if (filterIndex != RecyclerView.NO_POSITION)
            filterItems[filterIndex].setOptionChecked(viewId, isChecked)
    }

    fun setFilters(filters: Array<ScannerFiltersSubscription.ScannerFilter>, selectedOptionIds: List<String>?) {
        // Rebuilding creates new OptionItems with freshly generated view ids, so earlier
        // selections carry over only through selectedOptionIds.
        filterItems = Array(filters.size) { i -> FilterItem(filters[i], selectedOptionIds) }
        notifyDataSetChanged()
    }

    class FilterItem(
            filter: ScannerFiltersSubscription.ScannerFilter,
            selectedOptionIds: List<String>?
    ) {
        private val filter: ScannerFiltersSubscription.ScannerFilter
        private val options: Array<OptionItem>
        /**
         * Keyed by OptionItem.viewId; a key that was never put reads as false.
         */
        private val selectedIds = SparseBooleanArray()

        val faqTag: String? get() = filter.faqTag

        val name: String get() = filter.name

        val optionItems: Array<OptionItem> get() = options

        val selectedOptions: ArrayList<ScannerFiltersSubscription.ScannerOption>
            get() = options.mapNotNullTo(ArrayList()) {
                if (selectedIds[it.viewId]) it.option else null
            }

        val selectedNames: List<String>
            get() = options.mapNotNull { if (selectedIds[it.viewId]) it.optionId else null }

        val isSingleChoice: Boolean
            get() = !filter.multiple

        init {
            this.filter = filter
            options = Array(filter.options.size) { OptionItem(filter.options[it]) }
            // A null or empty list leaves every option unchecked.
            if (!selectedOptionIds.isNullOrEmpty()) {
                options.forEach {
                    if (selectedOptionIds.contains(it.optionId))
                        selectedIds.put(it.viewId, true)
                }
            }
        }

        fun isOptionChecked(viewId: Int): Boolean = selectedIds.get(viewId)

        /**
         * In single choice every entry is cleared first, so at most one stays true. For example,
         * with A (viewId 5) checked, checking B (viewId 7) leaves only {7: true}, and unchecking B
         * leaves {7: false}.
         */
        fun setOptionChecked(viewId: Int, isChecked: Boolean) {
            if (isSingleChoice)
                selectedIds.clear()
            selectedIds.put(viewId, isChecked)
        }
    }

    class OptionItem(val option: ScannerFiltersSubscription.ScannerOption) {
        /**
         * Unique within the process; used both as the chip's id and as the key in selectedIds.
         */
        val viewId = View.generateViewId()
        val optionId: String get() = option.optionId
        val name: String get() = option.name
        val fullName: String get() = option.fullName
    }

    inner class FilterViewHolder(
            parent: ViewGroup,
            private val inflater: LayoutInflater
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.scanner_filters_rv_filter, parent, false)) {
        private val label: TextView
        private val infoView: View
        private val optionGroup: ChipGroup

        private val checkListener = OptionCheckListener()
        /**
         * Kept so the listener can redraw the row after a change.
         */
        var boundFilter: FilterItem? = null

        init {
            label = itemView.findViewById(R.id.labelTextView)
            infoView = itemView.findViewById(R.id.infoView)
            optionGroup = itemView.findViewById(R.id.optionChipGroup)
        }

        fun bind(filter: FilterItem) {
            boundFilter = filter

            label.text = filter.name
            infoView.visibility = if (filter.faqTag != null) View.VISIBLE else View.GONE

            // Stops the isChecked writes and the ChipGroup's single-selection changes made during
            // bind from being written back into the FilterItem.
            checkListener.suppressed = true
            optionGroup.setSingleSelection(filter.isSingleChoice)

            //prepare the optionGroup to contain the number of chips that filter has
            val chipCount = optionGroup.childCount
            val filterOptionCount = filter.optionItems.size
            // For example, 5 chips for 3 options gives 2, so the chips from index 3 on are
            // removed. 2 chips for 4 options gives -2, so the loop runs from -2 until 0 and
            // inflates two chips.
            val remainingChipCount = chipCount - filterOptionCount
            when {
                //there are too many existing chips, remove excess
                remainingChipCount > 0 -> optionGroup.removeViews(filterOptionCount, remainingChipCount)
                //there aren't enough existing chips, add more
                remainingChipCount < 0 ->
                    for (i in remainingChipCount until 0)
                        // With attachToRoot set to true, the inflated chip is added straight to
                        // optionGroup.
                        inflater.inflate(R.layout.scanner_filters_option, optionGroup, true)
            }
            updateChips(filter)
            checkListener.suppressed = false
        }

        fun updateChips(filter: FilterItem) {
            for ((i, option) in filter.optionItems.withIndex()) {
                // The cast relies on every child of optionGroup being a Chip inflated from
                // scanner_filters_option.
                val chip = optionGroup.getChildAt(i) as Chip
                chip.setOnCheckedChangeListener(checkListener)
                // The listener reads this id back from buttonView to find which option changed.
                chip.id = option.viewId
                chip.text = option.name
                // A recycled chip gets its state from the FilterItem and never keeps its old one.
                chip.isChecked = filter.isOptionChecked(option.viewId)
                chip.contentDescription = "${filter.name} ${chip.text}"
            }
        }

        private inner class OptionCheckListener : CompoundButton.OnCheckedChangeListener {
            var suppressed = false

            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (suppressed) return
                // Passed through unchecked; setOptionChecked ignores NO_POSITION.
                val index = bindingAdapterPosition
                setOptionChecked(index, buttonView!!.id, isChecked)
                val filter = boundFilter ?: return
                // Redrawing shows single-choice clearing on the other chips, and suppression keeps
                // those isChecked writes from calling back in here.
                suppressed = true
                updateChips(filter)
                suppressed = false
            }
        }

    }
}
