/*
 * A two-option toggle whose appearance is driven by its params property. Assigning params repaints
 * both options: the selected one gets the selected tint, raised elevation and the active text
 * colour, and the other gets the opposite. Option labels come from XML attributes read once in
 * init. A click calls selectFirst, which mutates the shared SelectorParams, reassigns it to rerun
 * the setter, and then notifies the listener.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.shared.util.BaseUIUtil
import res.ColorIds
import res.LayoutIds
import res.StyleableAttrs
import res.ViewIds

class OrderConditionsSelector @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Only the first-selected flag has a setter, so the enabled flag can be set only when a
     * SelectorParams is constructed.
     */
    data class SelectorParams(
        private var isFirstSelected:Boolean = true,
        private var isEnabled: Boolean = true
    ) {

        fun isFirstSelected(): Boolean = isFirstSelected

        fun isEnabled(): Boolean = isEnabled

        fun setFirstSelected(selected: Boolean) {
            isFirstSelected = selected
        }
    }

    private val activeColor: Int
    private val inactiveColor: Int
    private val elevation: Float

    private val firstOptionView: TextView
    private val secondOptionView: TextView

    private var listener: OnParamsChangedListener? = null

    var params: SelectorParams = SelectorParams()
        set(value) {
            field = value

            // true highlights the first option and false the second, so exactly one option is
            // always styled as selected.
            val active = value.isFirstSelected()

            firstOptionView.backgroundTintList = BaseUIUtil.getThemeColorStateList(
                firstOptionView.context, when (active) {
                    true -> ColorIds.order_conditions_selector_option_selected
                    false -> ColorIds.order_conditions_selector_option_not_selected
                }
            )
            firstOptionView.elevation = if (active) { elevation } else { 0f }
            firstOptionView.setTextColor(if (active) { activeColor } else { inactiveColor })
            // When disabled, both options ignore clicks, and the whole view is dimmed to half
            // opacity below.
            firstOptionView.isClickable = value.isEnabled()
            firstOptionView.isEnabled = value.isEnabled()

            secondOptionView.backgroundTintList = BaseUIUtil.getThemeColorStateList(
                secondOptionView.context, when (active) {
                    true -> ColorIds.order_conditions_selector_option_not_selected
                    false -> ColorIds.order_conditions_selector_option_selected
                }
            )
            secondOptionView.elevation = if (active) { 0f } else { elevation }
            secondOptionView.setTextColor(if (active) { inactiveColor } else { activeColor })
            secondOptionView.isClickable = value.isEnabled()
            secondOptionView.isEnabled = value.isEnabled()

            this@OrderConditionsSelector.alpha = when (value.isEnabled()) {
                true -> 1f
                false -> 0.5f
            }
        }

    init {
        activeColor = BaseUIUtil.getThemeColor(context, ColorIds.active_text)
        inactiveColor = BaseUIUtil.getThemeColor(context, ColorIds.inactive_text)
        elevation = BaseUIUtil.dpToPx(2).toFloat()

        inflate(context, LayoutIds.order_conditions_selector, this)

        firstOptionView = findViewById(ViewIds.order_conditions_selector_first)
        secondOptionView = findViewById(ViewIds.order_conditions_selector_second)

        // A missing label attribute gives an empty label rather than null.
        val styledAttributes = context.obtainStyledAttributes(
            attrs, StyleableAttrs.order_conditions_selector
        )

        try {
            firstOptionView.text = styledAttributes.getString(
                StyleableAttrs.order_conditions_selector_first_option
            ) ?: ""
            secondOptionView.text = styledAttributes.getString(
                StyleableAttrs.order_conditions_selector_second_option
            ) ?: ""
        } finally {
            // The TypedArray is recycled even if reading a label throws.
            styledAttributes.recycle()
        }

        // The listener is notified even when the already-selected option is tapped again.
        firstOptionView.setOnClickListener {
            selectFirst(true)
        }
        secondOptionView.setOnClickListener {
            selectFirst(false)
        }
    }

    /**
     * This mutates the current params instance in place, so any other holder of that same object
     * sees the change.
     */
    fun selectFirst(selected: Boolean) {
        params.setFirstSelected(selected)
        // Mutating the object does not run the property setter. Without this self-assignment, the
        // views would not repaint.
        params = params
        listener?.onParamsChanged(params)
    }

    fun setOnParamsChangedListener(listener: OnParamsChangedListener?) {
        this.listener = listener
    }

    fun interface OnParamsChangedListener {
        fun onParamsChanged(params: SelectorParams)
    }
}
