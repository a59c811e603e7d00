/*
 * Shows a bottom sheet with one radio row per TradeSortMethod and shares a TradesSortViewModel
 * scoped to the parent fragment. onCreate obtains the view model, and onViewCreated builds the
 * rows and observes the state. Tapping a row asks the view model to select that method. The
 * observer then dismisses the sheet when a close event is present and checks the radio that
 * matches the selected method.
 */
package trades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.shared.ui.TwsBottomSheetDialogFragment
import res.LayoutIds
import res.ViewIds

class TradesSortBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    companion object {
        const val TAG: String = "TradesSortBottomSheetDialogFragment"

        /**
         * Copies the given bundle into a fresh Bundle, so later changes to the caller's bundle do
         * not reach the fragment arguments.
         */
        fun newInstance(bundle: Bundle): TradesSortBottomSheetDialogFragment {
            val tradesSortBottomSheetDialogFragment = TradesSortBottomSheetDialogFragment()
            val fragmentArgs = Bundle()
            fragmentArgs.putAll(bundle)
            tradesSortBottomSheetDialogFragment.arguments = fragmentArgs
            return tradesSortBottomSheetDialogFragment
        }

        fun create(): TradesSortBottomSheetDialogFragment {
            val args = Bundle()
            return newInstance(args)
        }
    }

    private lateinit var containerView: ViewGroup
    /**
     * LinkedHashMap keeps the rows in enum order; setSelection walks it and checks only the radio
     * equal to the selected method.
     */
    private val tradeSortMethodToRadioButtonMap: MutableMap<TradeSortMethod, RadioButton> = LinkedHashMap()
    private lateinit var viewModel: TradesSortViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parentFragment = parentFragment

        if (parentFragment != null) {
            // Scoping to the parent fragment lets the host fragment and this sheet share one view
            // model instance.
            val viewModelProvider = ViewModelProvider(parentFragment)
            viewModel = viewModelProvider.get(TradesSortViewModel::class.java)
        }

        // Without a parent fragment there is no shared view model, so the sheet closes itself;
        // onViewCreated skips its setup when viewModel was never set.
        if (!::viewModel.isInitialized) {
            dismiss()
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.trades_sort_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::viewModel.isInitialized) {
            return
        }
        containerView = view.findViewById(ViewIds.sort_items_container)

        for (tradeSortMethod in TradeSortMethod.values()) {
            addSortItem(tradeSortMethod)
        }

        val currentViewModel = viewModel
        currentViewModel.observeSortMethod(
            viewLifecycleOwner,
            Observer { tradesSortViewState ->
                if (tradesSortViewState.closeSortBottomSheetEvent != null) {
                    dismiss()

                    // The event is cleared after dismissing so that a later re-delivery of the
                    // same state, such as to a new observer, does not close the sheet again.
                    viewModel.clearSelection()
                }
                setSelection()
            }
        )
    }

    private fun addSortItem(tradeSortMethod: TradeSortMethod) {
        val itemView: View = layoutInflater.inflate(LayoutIds.trades_sort_item, containerView, false)
        (itemView.findViewById<View>(ViewIds.sort_name) as TextView).text = tradeSortMethod.sortName
        // The click goes through the view model, which saves the choice and emits a new state; the
        // radio changes only when the observer runs.
        itemView.findViewById<ViewGroup>(ViewIds.sort_item_container).setOnClickListener { viewModel.selectSortMethod(tradeSortMethod) }
        val radioButton: RadioButton = itemView.findViewById(ViewIds.sort_radio_button)
        tradeSortMethodToRadioButtonMap[tradeSortMethod] = radioButton
        containerView.addView(itemView)
    }

    fun setSelection() {
        val state = viewModel.getSelection() ?: return

        for (tradeSortMethod in tradeSortMethodToRadioButtonMap.keys) {
            val radioButton = tradeSortMethodToRadioButtonMap[tradeSortMethod] ?: continue
            radioButton.isChecked = state.selectedSortMethod == tradeSortMethod
        }
    }
}
