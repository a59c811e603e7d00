/*
 * Lets the user pick trade symbols for a filter. Typing in the search box calls
 * SymbolSearchViewModel.search, and the view model's symbolsLiveData then refills the symbol list.
 * Each selection change is mirrored into a horizontal strip of filter pills and saved through
 * viewModel.save(). The select-all row and checkbox, clear-all and the FilterPillListener
 * callbacks keep the list, the pills, the checkbox and the view model in step. Done returns the
 * serialized filters to the host activity and finishes it.
 */
package sab.gt.activity.trades.symbolsearch

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import java.text.MessageFormat
import app.activity.base.BaseFragment
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel
import sab.gt.app.R
import sab.gt.impact.search.scanner.NoResultPresenter
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import app.trades2.FilterPillAdapter
import app.trades2.FilterPillListener

class SymbolSearchFragment : BaseFragment<BaseSubscription>(), FilterPillListener {
    /**
     * Built once per fragment and formatted at the empty-result branch with the current search
     * text as its single argument.
     */
    private val noResultText = MessageFormat(AndroidResources.getString(R.string.TRADES_SYMBOL_SEARCH_NO_RESULT_FOR))

    /**
     * The two adapters live for the whole fragment and are not released in onDestroyViewGuarded,
     * unlike the view fields below.
     */
    private var symbolsAdapter: SymbolsAdapter? = null
    private var filterPillsAdapter: FilterPillAdapter? = null

    private var backButton: ImageView ? = null
    private var searchEditText: EditText ? = null
    private var selectAllCheckbox: CheckBox? = null
    private var selectAllLinearLayout: LinearLayout? = null
    private var noResultPanel: View? = null
    private var noResultPresenter: NoResultPresenter? = null

    /**
     * Assigned in onCreateGuarded; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SymbolSearchViewModel

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription {
        // This screen needs no live subscription
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Passing the fragment arguments as default args lets the view model's SavedStateHandle
        // read the bundle given to newInstance.
        val savedState  = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        viewModel = ViewModelProvider(this, savedState).get(SymbolSearchViewModel::class.java)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val result = inflater.inflate(R.layout.symbol_search_fragment, container, false)
        searchEditText = result.findViewById(R.id.search_edittext)
        backButton = result.findViewById(R.id.back_button_imageview)
        // Every row toggle in the list goes through updateSymbol, which updates the pill strip,
        // the select-all state and the saved selection.
        symbolsAdapter = SymbolsAdapter { filter, selected ->
            this@SymbolSearchFragment.updateSymbol(filter, selected)
        }
        filterPillsAdapter = FilterPillAdapter(this)

        selectAllCheckbox = result.requireViewById(R.id.select_all_checkbox) as CheckBox
        selectAllCheckbox?.setOnClickListener {
            // By the time a CheckBox click listener runs, the framework has already toggled
            // isChecked, so this is the new state.
            val checked = selectAllCheckbox?.isChecked ?: false
            if (checked) {
                symbolsAdapter?.selectAll()

                filterPillsAdapter?.apply {
                    // Builds pills from the non-excluded symbols in the live data;
                    // a null value passes null to mergeItems.
                    val symbols = viewModel.symbolsLiveData.value?.filter { !it.isExcluded }?.map {
                        FilterTradesViewModel.TradeFilter(
                            it.symbol,
                            FilterTradesViewModel.TradeFilterType.SYMBOL
                        )
                    }
                    mergeItems(symbols)
                }
            } else {
                // Removes pills only for rows currently in the list adapter, so symbols hidden by
                // the current search keep their pills.
                clearVisibleSelections()
            }
            viewModel.save()
        }

        selectAllLinearLayout = result.requireViewById(R.id.select_all_linearlayout)
        selectAllLinearLayout?.setOnClickListener {
            // A click on the surrounding row does not toggle the checkbox, so the new state is
            // computed by inverting it and set by hand before the same branch as the checkbox
            // listener runs.
            val checked = !(selectAllCheckbox?.isChecked ?: false)
            selectAllCheckbox?.isChecked = checked
            if (checked) {
                symbolsAdapter?.selectAll()

                filterPillsAdapter?.apply {
                    val symbols = viewModel.symbolsLiveData.value?.filter { !it.isExcluded }?.map {
                        FilterTradesViewModel.TradeFilter(
                            it.symbol,
                            FilterTradesViewModel.TradeFilterType.SYMBOL
                        )
                    }
                    mergeItems(symbols)
                }

            } else {
                clearVisibleSelections()
            }
            viewModel.save()
        }

        val doneButton: View = result.requireViewById(R.id.done_button)
        doneButton.setOnClickListener {
            activity?.apply {
                val filtersString = viewModel.serializeFilters()
                val data = Intent().apply {
                    // The result carries one string extra holding the serialized filters, returned
                    // with RequestCodes.FILTERS_RESULT.
                    putExtra("UNLIMITED_TRADES_FILTERS", filtersString)
                }
                setResult(RequestCodes.FILTERS_RESULT, data)
                finish()
            }
        }

        val pillsRecyclerView: RecyclerView =
            result.requireViewById(R.id.filter_pills_recyclerview)
        // Scrolls the pill strip to the first changed or inserted pill, so a newly added pill
        // comes into view.
        filterPillsAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                pillsRecyclerView.scrollToPosition(positionStart)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                pillsRecyclerView.scrollToPosition(positionStart)
            }
        })
        // Seeds the strip with symbols already selected in the view model, so a recreated view
        // shows the earlier choices.
        filterPillsAdapter?.mergeItems(
            viewModel.symbolItems.filter { it.isSelected }.map {
                FilterTradesViewModel.TradeFilter(
                    it.symbol,
                    FilterTradesViewModel.TradeFilterType.SYMBOL
                )
            }
        )
        pillsRecyclerView.adapter = filterPillsAdapter
        pillsRecyclerView.layoutManager =
            LinearLayoutManager(pillsRecyclerView.context, RecyclerView.HORIZONTAL, false)

        val symbolsRecyclerView: RecyclerView =
            result.requireViewById(R.id.symbols_recyclerview)
        symbolsRecyclerView.addItemDecoration(
            DividerItemDecoration(
                symbolsRecyclerView.context,
                DividerItemDecoration.VERTICAL
            )
        )
        symbolsRecyclerView.adapter = symbolsAdapter
        symbolsRecyclerView.layoutManager =
            LinearLayoutManager(symbolsRecyclerView.context)

        val clearAllTextView: View = result.requireViewById(R.id.clear_all_textview)
        clearAllTextView.setOnClickListener {
            symbolsAdapter?.items
            // Clears the pill strip and every stored selection, including symbols hidden by the
            // search, and unchecks select-all.
            filterPillsAdapter?.clearFilters()
            viewModel.clearSelections()
            selectAllCheckbox?.isChecked = false
        }

        noResultPanel = result.requireViewById(R.id.no_result_panel)
        noResultPresenter = NoResultPresenter(
            result.requireViewById(R.id.no_result_panel),
            R.id.no_result_message,
            R.id.no_result_details,
            R.id.no_result_image
        ).apply {
            // Starts with no title or details; observeLiveData fills in the message when a search
            // returns nothing.
            setTitleAndDetails(null, null)
        }

        return result
    }

    override fun onDestroyViewGuarded() {
        // Dropping view references here keeps the fragment from holding a destroyed view hierarchy
        // between onDestroyView and a later onCreateView.
        noResultPanel = null
        noResultPresenter = null
        backButton = null
        searchEditText = null
        selectAllCheckbox = null
        selectAllLinearLayout = null
        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, which
        // is why this runs after the view exists.
        observeLiveData()

        backButton?.setOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }

        searchEditText?.apply {
            // Searching already happens on each keystroke, so the search key only hides the
            // keyboard and clears focus, returning true to consume the action.
            setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> {
                        // With no activity, the error is logged and null is passed to the keyboard
                        // helper.
                        BaseUIUtil.hideKeyboardForActivity(activity ?: run {
                            logger().err("FragmentActivity was null inside ${loggerName()}")
                            null
                        })
                        clearFocus()
                        true
                    }
                    else -> false
                }
            }
            addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) = Unit

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Each text change starts a new search; results arrive through
                    // symbolsLiveData.
                    viewModel.search(s.toString())
                }

                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
    }

    /**
     * Used when select-all is unchecked: removes the pill for each row currently shown.
     */
    private fun clearVisibleSelections() {
        symbolsAdapter?.items?.forEach {
            filterPillsAdapter?.removePill(FilterTradesViewModel.TradeFilter(it.symbol, FilterTradesViewModel.TradeFilterType.SYMBOL))
        }
    }

    private fun observeLiveData(){
        viewModel.symbolsLiveData.observe(viewLifecycleOwner) {
            // Null emissions are ignored, leaving the list and pills as they were.
            it?.let {
                val visibleItems = it.filter { item -> !item.isExcluded }
                symbolsAdapter?.setItems(visibleItems)
                // Replays each visible item's selection through updateSymbol, so the pills match
                // the view model; this also calls save once per visible item.
                visibleItems.forEach { symbol ->
                    updateSymbol(FilterTradesViewModel.TradeFilter(symbol.symbol, FilterTradesViewModel.TradeFilterType.SYMBOL), symbol.isSelected)
                }

                // For example, a search that matches nothing shows the panel with the formatted
                // message for the typed text, and unchecks and disables both select-all controls.
                if (visibleItems.isEmpty()) {
                    noResultPanel?.visibility = View.VISIBLE
                    noResultPresenter?.setTitleAndDetails(noResultText.format(arrayOf(searchEditText?.text.toString())), null)
                    selectAllCheckbox?.let { checkbox ->
                        checkbox.isChecked = false
                        checkbox.isEnabled = false
                    }
                    selectAllLinearLayout?.isEnabled = false
                } else {
                    // INVISIBLE rather than GONE keeps the panel's layout space.
                    noResultPanel?.visibility = View.INVISIBLE
                    selectAllCheckbox?.let { checkbox ->
                        checkbox.isChecked = visibleItems.all { item -> item.isSelected }
                        checkbox.isEnabled = true
                    }
                    selectAllLinearLayout?.isEnabled = true
                }
            }
        }
    }

    /**
     * Adds or removes the pill for one symbol, sets the checkbox from the view model's allSelected
     * and saves.
     */
    fun updateSymbol(filter: FilterTradesViewModel.TradeFilter, selected: Boolean){
        if(selected) {
            filterPillsAdapter?.addFilter(filter)
        } else {
            filterPillsAdapter?.removePill(filter)
        }
        selectAllCheckbox?.isChecked = viewModel.allSelected
        viewModel.save()
    }

    companion object {
        /**
         * The bundle becomes the fragment arguments, which onCreateGuarded passes to the view
         * model factory as its default state.
         */
        fun newInstance(bundle: Bundle?): SymbolSearchFragment {
            val fragment = SymbolSearchFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Called when the pill strip is cleared: every stored selection goes, including symbols hidden
     * by the current search.
     */
    override fun resetFilters() {
        viewModel.clearSelections()
        // Selections changed in the view model underneath the adapter, so all rows are redrawn.
        symbolsAdapter?.notifyDataSetChanged()
        selectAllCheckbox?.isChecked = false
        viewModel.save()
    }

    override fun removeFilter(filter: FilterTradesViewModel.TradeFilter) {
        // Deselects the symbol named by the removed pill in the view model, then redraws only that
        // row.
        viewModel.removeSymbol(filter.name)
        symbolsAdapter?.notifySymbolChanged(filter.name)
        // With an empty list the checkbox is left alone, so it stays unchecked and disabled after
        // a search with no results.
        if (symbolsAdapter?.itemCount ?: 0 > 0) {
            selectAllCheckbox?.isChecked = viewModel.allSelected
        }
        viewModel.save()
    }
}
