package app.shared.fyi

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.config.AppServices
import app.compat.AndroidResources
import app.push2.TwsPushMessageHandler
import app.shared.util.BaseUIUtil
import control.AppType
import res.ColorIds
import res.ColorRes
import res.Drawables
import res.StringIds2
import res.StyleableAttrs
import res.ViewIds
import utils.MessageUtils

class TwsNotificationButton : AppCompatImageView  {
    private val m_red = AndroidResources.getColor(ColorRes.notificationRed)
    private val m_dotBorder = BaseUIUtil.getThemeColor(context, ColorIds.dotBorderColor)
    private var m_highlightDot = false
    private var m_shouldDropTouchEvents = false

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        initialize(context, attributes)
    }

    constructor(context: Context, attributes: AttributeSet?, defStyleAttr: Int) : super(context, attributes, defStyleAttr) {
        initialize(context, attributes)
    }

    /**
     * Declared after the constructors, but Kotlin still runs property initializers before the
     * constructor bodies, so m_tint is set before initialize runs.
     */
    private var m_tint = BaseUIUtil.getThemeColor(context, ColorIds.iconTint)

    private fun dotColorFilter(): ColorMatrixColorFilter {
        // A highlighted dot borrows the icon tint for its border, otherwise the theme's dot border
        // color.
        val borderColor = if (m_highlightDot) m_tint else m_dotBorder

        // Column 0 of each output channel takes the dot layer's red input and column 1 its green,
        // so red pixels become m_red and green pixels become the border color. Alpha keeps the
        // source alpha (column 3 is 1) and adds both weights. Example: a pure red pixel maps to
        // exactly m_red.
        val colorMatrix = floatArrayOf(
                toColorFloat(Color.red(m_red)), toColorFloat(Color.red(borderColor)), 0f, 0f, 0f,
                toColorFloat(Color.green(m_red)), toColorFloat(Color.green(borderColor)), 0f,0f, 0f,
                toColorFloat(Color.blue(m_red)), toColorFloat(Color.blue(borderColor)), 0f,0f, 0f,
                toColorFloat(Color.alpha(m_red)), toColorFloat(Color.alpha(borderColor)), 0f,1f, 0f)

        return ColorMatrixColorFilter(colorMatrix)
    }

    /**
     * Only stores the flag. The dot picks it up the next time updateNotificationButton builds the
     * drawable.
     */
    fun higlightDot(isHighlighted : Boolean){
        m_highlightDot = isHighlighted
    }

    private fun toColorFloat(colorValue : Int) :  Float {
        // Maps a 0..255 channel to 0..1 for the color matrix, for example 255 gives 1.0 and 128
        // gives about 0.502.
        return colorValue.toFloat() / 255
    }

    /**
     * Like higlightDot, this takes effect only on the next updateNotificationButton call.
     */
    fun setTint(tint: Int) {
        m_tint = tint;
    }

    private fun initialize(context: Context, attributes: AttributeSet?) {
        // The typed array must be recycled even if reading it throws, hence the finally.
        val attrArray = context.obtainStyledAttributes(attributes, StyleableAttrs.TwsNotificationButton)

        try {
            m_shouldDropTouchEvents = attrArray.getBoolean(StyleableAttrs.TwsNotificationButton_dropTouchEvents, false)
        } finally {
            attrArray.recycle()
        }

        setOnClickListener {
            MessageUtils.logWarning("NotificationButton click")
            // If the provider declines the click, this falls back to opening notifications
            // directly. Nothing opens when there is no current activity.
            if (!AppServices.notificationProvider().handleButtonClick()) {
                MessageUtils.logError("NotificationButton was clicked, but INotificationProvider didn't process it. It is unexpected.");

                val activity = AppServices.currentActivity()
                activity?.let { AppServices.notificationProvider().openNotifications(it, true) }
            }
        }

        val padding = BaseUIUtil.dpToPx(8)
        setPadding(padding, padding, padding, padding)
        BaseUIUtil.setDescriptionOrRes(this, StringIds2.fyiFull, "FYI_FULL")

        setBackground(AppCompatResources.getDrawable(context, BaseUIUtil.getThemeResourceId(context, ColorIds.buttonBackground)))
    }

    /**
     * With dropTouchEvents set, returning false lets touches pass to the views underneath, and the
     * click listener never fires.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (m_shouldDropTouchEvents) false else super.onTouchEvent(event)
    }

    fun updateNotificationButton() {
        // A null drawable leaves the current image unchanged rather than clearing it.
        val drawable = getCurrentNotificationButtonDrawable()
        drawable?.let(::setImageDrawable)
    }

    private fun getCurrentNotificationButtonDrawable(): Drawable? {
        // The bulletin icon is shown only when the app allows bulletins and the user has not
        // dismissed (read) them all.
        val bulletinsShown = AppType.currentApp().bulletinsAllowed() &&
            (AppServices.instance().client().handlers().bulletinsHandler()?.countPopupBulletins() ?: 0) > 0
        val twsPushEmpty = TwsPushMessageHandler.getInstance().isEmpty
        // Order matters: the bulletin icon wins only when there are no TWS push messages.
        // Otherwise an unread count other than "0" shows the dot.
        return when {
            twsPushEmpty && bulletinsShown -> {
                // bulletin icon with its own colored layers
                val drawable = AppCompatResources.getDrawable(context, Drawables.notificationButtonBulletin) as? LayerDrawable ?: return null
                drawable.let {
                    it.findDrawableByLayerId(ViewIds.notificationIconLayer).setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(m_tint, BlendModeCompat.SRC_ATOP))
                    it.findDrawableByLayerId(ViewIds.bulletinPrimaryLayer)
                        .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(AndroidResources.getColor(ColorRes.bulletinPrimary), BlendModeCompat.SRC_ATOP))
                    it.findDrawableByLayerId(ViewIds.bulletinSecondaryLayer)
                        .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(AndroidResources.getColor(ColorRes.bulletinSecondary), BlendModeCompat.SRC_ATOP))
                    it
                }
            }
            FyiUnreadCounterMgr.getCountWithZero() != "0"  -> {
                // unread counter is not zero -> icon with a dot
                val drawable = AppCompatResources.getDrawable(context, Drawables.notificationButtonUnread) as? LayerDrawable ?: return null
                drawable.let {
                    it.findDrawableByLayerId(ViewIds.notificationIconLayer).setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(m_tint, BlendModeCompat.SRC_ATOP))
                    it.findDrawableByLayerId(ViewIds.notificationDotLayer).setColorFilter(dotColorFilter())
                    it
                }
            }
            else -> {
                // plain tinted icon
                AppCompatResources.getDrawable(context, Drawables.notificationButtonPlain)?.also {
                    it.setTint(m_tint)
                }
            }
        }
    }


}
