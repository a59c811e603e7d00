/*
 * A text view used as a count badge. It draws an oval badge background tinted with the color from
 * the cbtvTintColor attribute, or the theme's text_light color when the attribute is unset. It
 * hides itself whenever its text is empty or equals "0".
 */
package app.shared.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.shared.util.BaseUIUtil
import res.ColorIds
import res.StyleableAttrs
import text.CoreUtils

class CounterBadgeTextView : AppCompatTextView {

    // The setter stores the value and applies the tint.
    var badgeColorResId: Int = 0
        set(value) {
            field = value
            backgroundTintList = ColorStateList.valueOf(value)
        }

    constructor(context: Context) : super(context) {
        initializeParameters(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeParameters(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeParameters(context, attrs)
    }

    private fun initializeParameters(context: Context, attributeSet: AttributeSet?) {
        attributeSet?.also {
            val a = context.obtainStyledAttributes(it, StyleableAttrs.CounterBadgeTextView)
            badgeColorResId = a.getColor(
                StyleableAttrs.CounterBadgeTextView_cbtvTintColor,
                BaseUIUtil.getThemeColor(context, ColorIds.text_light)
            )
            a.recycle()
        }
        // The tint list set above through badgeColorResId stays on the view and is applied to this
        // new background as well.
        setBackgroundResource(res.Drawables.ic_badge_background_oval)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // For example, text "3" shows the badge, while "" or "0" sets it to GONE so it takes no
        // layout space.
        visibility = if (CoreUtils.isEmpty(text) || CoreUtils.objectsEqual(text, "0")) View.GONE else View.VISIBLE
    }
}
