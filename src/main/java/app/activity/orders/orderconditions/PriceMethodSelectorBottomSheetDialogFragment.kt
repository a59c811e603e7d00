/*
 * Shows a bottom sheet with one radio-button row for each allowed price trigger method and reports
 * the user's pick through the parent fragment manager. newInstance packs the cell ref id, the
 * current selection and the allowed ids into the arguments. onViewCreated reads them, builds the
 * rows and fills the method-to-button map. onStart then checks the button for the current
 * selection. Tapping a row checks it, posts a result under TAG with the cell ref id and the chosen
 * id, and dismisses the sheet.
 */
package app.activity.orders.orderconditions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

class PriceMethodSelectorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "PriceMethodSelectorBottomSheetDialogFragment"

        const val CELL_REF_ID = "ITEM_ID"

        const val SELECTED_PRICE_METHOD_ID = "SELECTED_PRICE_METHOD_ID"

        const val AVAILABLE_PRICE_TRIGGER_METHOD_IDS = "AVAILABLE_PRICE_TRIGGER_METHOD_IDS"

        /**
         * selectedPriceMethodId may be null; onStart then resolves it to LAST through findById.
         */
        fun newInstance(cellRefId: String, selectedPriceMethodId: String?, availablePriceTriggerMethodIds: List<String>) =
            PriceMethodSelectorBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(CELL_REF_ID, cellRefId)
                    putString(SELECTED_PRICE_METHOD_ID, selectedPriceMethodId)
                    putStringArrayList(AVAILABLE_PRICE_TRIGGER_METHOD_IDS, ArrayList(availablePriceTriggerMethodIds))
                }
            }
    }

    private lateinit var cellRefId: String
    private lateinit var availablePriceTriggerMethods: List<PriceTriggerMethod>
    private lateinit var containerView: ViewGroup

    /**
     * addItem fills this map. setSelection depends on it, so it only has an effect after
     * onViewCreated has built the rows.
     */
    private val priceTriggerMethodToRadioButtonMap = mutableMapOf<PriceTriggerMethod, RadioButton>()

    private fun addItem(priceTriggerMethod: PriceTriggerMethod) {
        val view = layoutInflater.inflate(R.layout.selectable_row, containerView, false)

        view.findViewById<TextView>(R.id.tvLabel).text = priceTriggerMethod.displayName

        priceTriggerMethodToRadioButtonMap[priceTriggerMethod] = view.findViewById<RadioButton>(R.id.radioButton)

        view.findViewById<ViewGroup>(R.id.rowContainer).setOnClickListener {
            setSelection(priceTriggerMethod)
            dispatchAction(priceTriggerMethod)
        }

        containerView.addView(view)
    }

    /**
     * Checks the one button whose method id matches and unchecks every other row. If the method is
     * not among the available ones, for example the LAST fallback when LAST was not offered, no
     * button ends up checked.
     */
    private fun setSelection(priceTriggerMethod: PriceTriggerMethod) {
        availablePriceTriggerMethods.forEach {
            priceTriggerMethodToRadioButtonMap[it]?.isChecked = (priceTriggerMethod.id == it.id)
        }
    }

    /**
     * All picks share the request key TAG, so the receiver reads CELL_REF_ID to tell which cell
     * the choice belongs to.
     */
    private fun dispatchAction(priceTriggerMethod: PriceTriggerMethod) {
        parentFragmentManager.setFragmentResult(
            TAG, bundleOf(
                CELL_REF_ID to cellRefId,
                SELECTED_PRICE_METHOD_ID to priceTriggerMethod.id
            )
        )
        dismiss()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        // We are using empty container here, views will be added dynamically in onViewCreated() ->
        // based on bundle params.
        inflater.inflate(R.layout.bottom_sheet_empty_container, container, false)

    /**
     * onStart runs after onViewCreated, so the rows and the map already exist. The checked state
     * is re-applied from the arguments every time the sheet starts.
     */
    override fun onStart() {
        super.onStart()
        setSelection(PriceTriggerMethod.findById(arguments?.getString(SELECTED_PRICE_METHOD_ID)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        containerView = view.findViewById(R.id.container)

        // A missing cell ref id or id list throws. The sheet therefore works only when created
        // through newInstance or with the same argument keys.
        arguments?.apply {
            this@PriceMethodSelectorBottomSheetDialogFragment.cellRefId = getString(CELL_REF_ID) ?: throw RuntimeException(
                "Id of cell ref must be provided!"
            )

            this@PriceMethodSelectorBottomSheetDialogFragment.availablePriceTriggerMethods =
                (getStringArrayList(AVAILABLE_PRICE_TRIGGER_METHOD_IDS) ?: throw RuntimeException(
                    "List of available price trigger methods must be provided."
                )).let {
                    // filterByIds keeps enum order, not the order of the passed list, and drops
                    // unknown ids. For example, ["MIDPOINT", "LAST", "X"] yields rows LAST then
                    // MIDPOINT.
                    PriceTriggerMethod.filterByIds(it)
                }
        }

        availablePriceTriggerMethods.forEach {
            addItem(it)
        }
    }
}
