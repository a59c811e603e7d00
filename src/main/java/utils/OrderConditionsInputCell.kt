package utils

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputLayout
import orders.OrderRulesResponse
import app.activity.orders.orderconditions.OrderConditionsPriceEditor
import app.config.AppServices
import app.shared.activity.orders.OrderUtils
import app.shared.ui.editor.PriceSpinnerAdapter
import app.shared.ui.editor.TwsSpinnerEditor
import app.shared.util.BaseUIUtil
import res.LayoutIds
import res.ViewIds

/**
 * A locally defined input cell for the Order Conditions screen.
 *
 * Core responsibilities:
 * - Render either a **plain EditText + TextInputLayout + unit label**, or a
 *   **price editor (TwsSpinnerEditor + unit)** depending on [OrderRulesResponse],
 * - Read/write values from an embedded [InputCellParams] model,
 * - Provide a change callback via [paramsListener],
 * - Handle focus/background quirks.
 */
class OrderConditionsInputCell @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), TwsSpinnerEditor.OnSelectionChangedListener {

    /**
     * A lightweight parameter bundle describing the cell’s current state.
     *
     * - [valueString]: Current text or serialized value
     * - [unitString]: Unit label to display
     * - [isError]: When true, paints an error background; cleared on next edit
     * - [inputType]: EditText input type for the plain-text mode
     * - [orderRulesResponse]: If present → price mode; otherwise → plain-text mode
     * - [inputFilters]: Optional EditText filters
     * - [placeHolderText]: Placeholder text for the [TextInputLayout] in plain-text mode
     */
    data class InputCellParams(
        var valueString: String = "",
        var unitString: String = "",
        var isError: Boolean = false,
        var inputType: Int = 0,
        var orderRulesResponse: OrderRulesResponse? = null,
        val inputFilters: List<InputFilter>? = null,
        val placeHolderText: String? = null
    )

    /**
     * Listener callback fired after a change of the value (text edit, spinner selection or defaulted price).
     * The callback receives the updated [InputCellParams] instance.
     */
    interface ParamsListener {
        fun onParamsChanged(params: InputCellParams)
    }

    /** Internal text watcher that mirrors text into [params] and clears error state once touched. */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The value is mirrored on every keystroke, so params always matches the text shown.
            params.valueString = s?.toString() ?: ""
            // The error state is cleared only by a real edit, one that removed or inserted
            // characters, not by a no-op change event.
            if (params.isError && (before > 0 || count > 0)) {
                params.isError = false
                updateBackground()
            }

            paramsListener?.onParamsChanged(params)
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /** Input layout that shows the placeholder text in plain-text mode. */
    private val titleView: TextInputLayout

    /** Unit label. */
    private val unitView: TextView

    /** Plain EditText for non-price inputs. In price mode it is hidden; we show price editor instead. */
    private val editText: EditText

    /** Price editor component (TwsSpinnerEditor) used when [params.orderRulesResponse] is present. */
    private val priceEditor: OrderConditionsPriceEditor

    /** Listener for parameter changes. */
    private var paramsListener: ParamsListener? = null

    /** Current input state (value/unit/error/input type/filters/placeholder/price rules). */
    var params: InputCellParams = InputCellParams()
        set(newParams) {
            field = newParams

            val isPriceMode = newParams.orderRulesResponse != null
            priceEditor.isVisible = isPriceMode
            editText.isVisible = !isPriceMode

            if (isPriceMode) {
                // In price mode the hidden EditText must not write its text back into params.
                editText.removeTextChangedListener(textWatcher)

                // Checked again only to get a non-null value for the smart cast; isPriceMode
                // already guarantees it.
                val orderRulesResponse = newParams.orderRulesResponse ?: return

                // A blank or non-numeric value defaults to 0.0, and the listener is told at once
                // so the caller sees the stored "0.0".
                val initialValue = newParams.valueString.toDoubleOrNull() ?: let {
                    0.0.also { defaultValue ->
                        newParams.valueString = defaultValue.toString()
                        paramsListener?.onParamsChanged(newParams)
                    }
                }
                val priceRuleSet = orderRulesResponse.getPriceRuleSet()
                // The selection uses the tick-rounded price so it matches an entry in the
                // adapter's list.
                val roundedPrice = priceRuleSet.roundPrice(initialValue)
                val adapter = PriceSpinnerAdapter(
                    context, priceRuleSet, OrderUtils.toRoundedPrice(initialValue, orderRulesResponse)
                )
                priceEditor.setAdapter(adapter)
                priceEditor.setSelection(roundedPrice.toString())
                // The listener is attached after setSelection, so the initial selection does not
                // report as a user change.
                priceEditor.setOnItemSelectedListener(this)
            } else {
                // Detaches the price listener so a stale spinner cannot overwrite the text value.
                priceEditor.setOnItemSelectedListener(null)

                titleView.placeholderText = newParams.placeHolderText
                // Filters are cleared first so the incoming value is not truncated or rejected by
                // the old or new filters.
                editText.filters = arrayOf()
                // The watcher is removed while the text is set, so setting params does not echo
                // back as a change event.
                editText.removeTextChangedListener(textWatcher)
                // setTextKeepState keeps the cursor and selection where possible.
                editText.setTextKeepState(newParams.valueString)
                editText.filters = newParams.inputFilters?.toTypedArray() ?: arrayOf()
                editText.inputType = newParams.inputType
                editText.addTextChangedListener(textWatcher)
            }

            unitView.text = newParams.unitString

            updateBackground()
        }

    init {
        View.inflate(context, LayoutIds.order_conditions_input_cell, this)

        editText = findViewById(ViewIds.order_conditions_input_cell_edit_text)
        titleView = findViewById(ViewIds.order_conditions_input_cell_title)
        unitView = findViewById(ViewIds.order_conditions_input_cell_unit)
        priceEditor = findViewById(ViewIds.order_conditions_input_cell_price_editor)

        editText.setOnFocusChangeListener { _, hasFocus -> onFocusChanged(hasFocus) }
        editText.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(this, v, actionId, event)
        }
    }

    /**
     * Updates the local [params] when the user selects a price option and notifies [paramsListener].
     */
    override fun onSelected(editor: TwsSpinnerEditor<*>, position: Int) {
        // An empty string is stored when nothing is selected.
        params.valueString = editor.resolveSelectedItem(false)?.toString() ?: ""
        paramsListener?.onParamsChanged(params)
    }

    /**
     * Sets the listener notified about parameter changes.
     */
    fun setOnParamsChangedListener(listener: ParamsListener?) {
        paramsListener = listener
    }

    /**
     * Sets the unit string.
     */
    fun setUnitText(text: String?) {
        unitView.text = text
    }

    /**
     * Sets the background of the whole cell according to the error state.
     */
    private fun updateBackground() {
        background = AppCompatResources.getDrawable(
            context,
            when (params.isError) {
                true -> res.Drawables.dual_input_cell_error_background
                false -> res.Drawables.dual_input_cell_background
            }
        )
    }

    companion object {
        /** Hides the keyboard when the edit text loses focus. */
        private fun onFocusChanged(hasFocus: Boolean) {
            // Runs only when focus is lost.
            if (!hasFocus) {
                // Keep the keyboard open when the focus moved to another EditText
                if (AppServices.currentActivity()?.currentFocus !is EditText) {
                    BaseUIUtil.hideKeyboardForActivity(AppServices.currentActivity())
                }
            }
        }

        /** Clears the focus of the edit text on the Done action. */
        private fun onEditorAction(
            cell: OrderConditionsInputCell,
            v: TextView,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    cell.editText.clearFocus()
                }
            }
            // Returning false lets the default Done handling still run after the focus is cleared.
            return false
        }
    }
}
