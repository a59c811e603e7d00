/*
 * Shows the trade filters as a list in a bottom sheet and syncs them with a FilterTradesViewModel
 * scoped to the activity. onCreate fetches the shared view model, and onCreateViewGuarded builds
 * the list and the done button. onViewCreated feeds filter rows, options and selections into the
 * adapter through LiveData observers, and adds switches and buttons once. onPause writes the
 * adapter's selections and switch states back to the view model, so it relies on the lateinit view
 * model set in onCreate.
 */
package sab.gt.activity.trades.filtertrades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shared.ui.TwsBottomSheetDialogFragment
import sab.gt.app.R

class FilterTradesBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    private val filterAdapter: FilterItems
    private lateinit var viewModel: FilterTradesViewModel

    init {
        filterAdapter = FilterItems()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = getActivity()
        // Scoping to the activity lets whoever opened the sheet share this instance; with no
        // activity the lateinit field stays unset and the first later access throws.
        if (activity != null) viewModel = ViewModelProvider(activity).get<FilterTradesViewModel>(FilterTradesViewModel::class.java)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.filter_trades_bottom_sheet, container, false)

        val filtersRecyclerView = view.findViewById<RecyclerView>(R.id.filters_recyclerview)
        filtersRecyclerView.setAdapter(filterAdapter)
        filtersRecyclerView.setLayoutManager(LinearLayoutManager(filtersRecyclerView.getContext()))

        view.findViewById<TextView>(R.id.done_button).setOnClickListener({ l: View? -> dialog?.dismiss() })

        return view
    }

    override fun onPause() {
        // Saving on pause, not on the done click, stores the choices however the sheet is closed.
        viewModel.setSelectedFilters(filterAdapter.getSelectedFilters().toMutableSet())
        viewModel.saveSwitches(filterAdapter.getSwitches())
        super.onPause()
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers follow the view lifecycle, so they stop when the view is destroyed; each
        // emission calls setFilters once per row, with an empty list for a null row.
        viewModel.filterRows.observe(this.getViewLifecycleOwner(), { filterRows ->
            if (filterRows != null) for (filterRow in filterRows) filterAdapter.setFilters(filterRow ?: emptyList())
        })
        viewModel.filterOptions.observe(this.getViewLifecycleOwner(), { filterOptions ->
            if (filterOptions != null) filterAdapter.addFilterItems(filterOptions)
        })
        viewModel.selectedFilters.observe(this.getViewLifecycleOwner(), { selectedFilters ->
            if (selectedFilters != null) filterAdapter.selectFilters(selectedFilters)
        })
        // Switches and buttons are read once rather than observed, so values set on the view model
        // later do not reach an open sheet.
        if (viewModel.switches.getValue() != null) for (switche in viewModel.switches.getValue()!!) filterAdapter.addSwitch(switche)

        if (viewModel.buttons != null) for (filterButton in viewModel.buttons!!) filterAdapter.addButton(filterButton)
    }

    companion object {
        const val TAG: String = "FILTER_TRADES_BOTTOM_SHEET_DIALOG_FRAGMENT"

        fun show(fragmentManager: FragmentManager) {
            // The tag lookup stops a second sheet being stacked when show is called while one is
            // already added.
            if (fragmentManager.findFragmentByTag(TAG) == null) FilterTradesBottomSheetDialogFragment().show(
                fragmentManager, TAG
            )
        }
    }
}
