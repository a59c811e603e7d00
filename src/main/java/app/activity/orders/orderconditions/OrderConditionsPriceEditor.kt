/*
 * Price spinner editor for the order-conditions UI. It pushes typed text into the selection as it
 * changes and hides the soft keyboard when editing ends. Pressing Done clears the editor's focus.
 * Losing focus hides the keyboard unless another EditText has taken focus.
 */
package app.activity.orders.orderconditions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.config.AppServices
import app.shared.ui.editor.PriceSpinnerAdapter
import app.shared.ui.editor.TwsSpinnerEditor
import app.shared.util.BaseUIUtil

/**
 * Tws price editor for the order condition UI.
 */
class OrderConditionsPriceEditor(context: Context, attrs: AttributeSet?) :
    TwsSpinnerEditor<PriceSpinnerAdapter>(context, attrs) {
    override fun onPostInit(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        spinner: View?,
        listView: ListView?
    ) {
        super.onPostInit(context, attrs, defStyleAttr, spinner, listView)
        // Removes the inner text field's padding.
        editText.setPadding(0, 0, 0, 0)


        //Allow apply selection when using text input
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Every text change is applied at once, so a typed price takes effect without
                // being picked from the spinner list.
                applySelection(editText.text.toString(), true, false)
            }
        })
    }

    /** Hide the keyboard when user press enter key
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Clearing focus leads to onFocusChanged below, which hides the keyboard; the super
            // call still runs for the rest of the action handling.
            editText.clearFocus()
        }
        return super.onEditorAction(textView, actionId, keyEvent)
    }

    /**
     * Used to hide the keyboard when clicking outside of the editor
     */
    override fun onFocusChanged(v: View, hasFocus: Boolean) {
        super.onFocusChanged(v, hasFocus)
        // Checking the activity's current focus keeps the keyboard up when focus has moved
        // straight to another EditText.
        if (!hasFocus && AppServices.currentActivity()?.currentFocus as? EditText == null) {
            BaseUIUtil.hideKeyboardForActivity(AppServices.currentActivity())
        }
    }
}
