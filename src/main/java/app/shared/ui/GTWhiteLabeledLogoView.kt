/*
 * A text view that shows the expanded mobileTws template text. Unless the hideNotification
 * attribute is true, it also shows a default notification icon to the left, sized to the text.
 * setIconTint later recolors that left icon.
 */
package app.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.shared.util.NotificationIcons
import app.strings.UiStrings
import res.DimenRes
import res.StyleableAttrs

class GTWhiteLabeledLogoView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        var hideNotification = false
        val typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.GTWhiteLabeledLogoView)
        try {
            hideNotification = typedArray.getBoolean(StyleableAttrs.GTWhiteLabeledLogoView_hideNotification, false)
        } finally {
            typedArray.recycle()
        }

        text = UiStrings.expandTemplate("\${mobileTws}")

        if (!hideNotification) {
            // mutate gives this view its own drawable state, so tinting in setIconTint does not
            // change other users of the same icon.
            val logo = AppCompatResources.getDrawable(context, NotificationIcons.getDefaultIcon())?.mutate()
            val margins = resources.getDimensionPixelSize(DimenRes.keyline_2_minus_0_5)
            // setCompoundDrawables uses the drawable's own bounds, so they are set here. For a 40
            // px text size and a 12 px margin, the icon is a 52 by 52 px square with 12 px padding
            // to the text.
            val logoSize = textSize.toInt() + margins
            logo!!.setBounds(0, 0, logoSize, logoSize)
            setCompoundDrawables(logo, null, null, null)
            compoundDrawablePadding = margins
        }
    }

    /**
     * iconColor is a color resource id resolved through ContextCompat. Only the left drawable is
     * tinted, and nothing happens when the view has no icon.
     */
    fun setIconTint(iconColor: Int) {
        if (compoundDrawables.isNotEmpty() && compoundDrawables[0] != null) {
            compoundDrawables[0]?.setTint(ContextCompat.getColor(context, iconColor))
            setCompoundDrawables(compoundDrawables[0], null, null, null)
        }
    }
}
