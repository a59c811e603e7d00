/*
 * Lists the legs of a multi-leg record as inflated rows in a vertical layout and, when enabled,
 * draws a dashed connector with a hollow dot beside each row. bindLegs builds one LegRow per leg,
 * with the side label, the ratio magnitude and the description. It keeps rebuilding on every call
 * until each leg has a description, or until the record id changes. After that it can fill each
 * row's side and value views with change text and colors. onDraw places its dots from the child
 * views that bindLegs added, so rows and children stay in the same order.
 */
package sab.gt.impact.orders

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import app.config.AppServices
import control.Record
import control.SecurityEventType
import res.ColorIds
import res.Drawables
import res.LayoutIds
import res.StyleableAttrs
import res.ViewIds
import app.shared.ui.component.MeasureInvalidatable
import app.shared.util.BaseUIUtil
import utils.inflateLayout
import shared.app.ListUtil

class ImpactLegsView constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), MeasureInvalidatable {

    private val strokePaint = Paint()
    private val dashPaint = Paint()
    /**
     * Dot diameter in pixels; onDraw uses it for both the dot size and the centering offsets.
     */
    private val dotSize = BaseUIUtil.dpToPx(8)
    /**
     * Fills each dot's interior so the dashed line is hidden behind the dots.
     */
    private var backgroundColor: Int = 0
    private var lineColor: Int = 0
    private var edgeMargin: Float = 0f
    /**
     * Set once every leg has a non-empty description; while false, each bindLegs call rebuilds all
     * rows.
     */
    private var legsBuilt = false
    private var drawLegs = true
    private var showSide = true
    private var colorizeText = false
    @LayoutRes private var backgroundRes = LayoutIds.legRow
    /**
     * Record id the current rows belong to; a different id forces a rebuild.
     */
    private var parentKey: String? = null
    /**
     * Holds one row per child view, in the same order as the children.
     */
    private val rows = ArrayList<LegRow>()

    init {
        initPaints()
        readAttributes(attrs)
    }

    /**
     * Runs from init before readAttributes, so drawLegs still has its default of true here and the
     * paints are always set up.
     */
    private fun initPaints() {
        setWillNotDraw(false)
        orientation = VERTICAL
        if (drawLegs) {
            this.edgeMargin = BaseUIUtil.dpToPx(2).toFloat()
            this.lineColor = BaseUIUtil.getViewThemeColor(this, ColorIds.legsLineColor)
            this.backgroundColor = BaseUIUtil.getViewThemeColor(this,
                                                                android.R.attr.windowBackground)

            strokePaint.apply {
                style = Paint.Style.STROKE
                color = lineColor
                isAntiAlias = true
                strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            }

            dashPaint.apply {
                color = lineColor
                isAntiAlias = true
                // Dash of 1dp drawn, 2px gap, starting 1px into the pattern.
                pathEffect = DashPathEffect(floatArrayOf(BaseUIUtil.dpToPx(1).toFloat(), 2f), 1f)
                strokeWidth = BaseUIUtil.dpToPx(1).toFloat()
            }
        }
    }

    /**
     * Null text, or text that BaseUIUtil classes as positive or non-numeric, gives 0, meaning no
     * drawable. Any other text gets the negative background if isNegative holds, and the positive
     * one otherwise. bindLegs treats 0 as clearing the background.
     */
    @DrawableRes
    fun statusBackground(text: String?): Int {
        return if (text != null && !BaseUIUtil.isPositiveOrNonNumeric(text)) {
            if (BaseUIUtil.isNegative(text)) {
                Drawables.negativeChangeBackground
            } else {
                Drawables.positiveChangeBackground
            }
        } else {
            0
        }
    }

    /**
     * Whether the leg is shown as a sell: a buy order with a negative ratio,
     * or a sell order with a non-negative ratio.
     */
    fun isSideMatch(side: SecurityEventType, logRatio: Int): Boolean {
        return (side == SecurityEventType.BUY && logRatio < 0 ||
                side == SecurityEventType.SELL && logRatio >= 0)
    }

    /**
     * Binds as a BUY order, so the sign of each leg's ratio alone picks the label: a negative
     * ratio shows SELL.
     */
    fun setLegs(parentRecord: Record) {
        bindLegs(parentRecord, SecurityEventType.BUY)
    }

    fun bindLegs(parentRecord: Record, side: SecurityEventType) {
        // A new record invalidates the cached rows, even if the old set was complete.
        if (parentRecord.recordId != parentKey) {
            legsBuilt = false
            parentKey = parentRecord.recordId
        }
        val fetchedLegs = parentRecord.legs
        // Rows are rebuilt until every leg has a contract description.
        if (!legsBuilt) {
            val reconciledLegs = ArrayList<LegRow>()
            var initializedLegCount = 0
            for (legRecord in fetchedLegs) {
                // The ratio comes from the parent's descriptor entry matching this leg, not from
                // the leg record itself.
                val economicRatio = parentRecord.contractDescriptor().findLeg(
                    legRecord.contractDescriptor()).ratio
                // With showSide, the whole label is tinted with the sell or buy theme color;
                // otherwise the same label is used uncolored.
                val sideText: SpannableString = if (showSide) {
                    val text: CharSequence
                    val sideColor: Int
                    if (isSideMatch(side, economicRatio)) {
                        text = SecurityEventType.SELL.label
                        sideColor = BaseUIUtil.getViewThemeColor(this, ColorIds.sellSideColor)
                    } else {
                        text = SecurityEventType.BUY.label
                        sideColor = BaseUIUtil.getViewThemeColor(this, ColorIds.buySideColor)
                    }
                    val spannedText = SpannableString(text)
                    spannedText.setSpan(ForegroundColorSpan(sideColor), 0, spannedText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannedText
                } else {
                    val text: CharSequence =
                        if (isSideMatch(side, economicRatio)) {
                            SecurityEventType.SELL.label
                        } else {
                            SecurityEventType.BUY.label
                        }
                    SpannableString(text)
                }

                val contractDescription = legRecord.description
                // A null or empty description is not counted, so that leg keeps the view in
                // rebuild mode.
                if (contractDescription != null && contractDescription.isNotEmpty()) ++initializedLegCount

                val view = inflateLayout(backgroundRes)
                // The sign of the ratio is carried by the side text, so only its magnitude is
                // shown. For example, side BUY with a ratio of -2 gives "SELL 2 " followed by
                // the description.
                val displayText = TextUtils.concat(sideText, " ", java.lang.Math.abs(economicRatio).toString(), " ",
                                                  contractDescription)

                reconciledLegs.add(LegRow(view, displayText, legRecord))
            }
            // Compared against the descriptor's leg count, not fetchedLegs, so a descriptor with
            // no legs marks the view built at once.
            if (initializedLegCount == parentRecord.contractDescriptor().legs.size) {
                legsBuilt = true
            }
            // Views and rows are replaced together so that row i always matches child i.
            removeAllViews()
            rows.clear()
            reconciledLegs.forEach {
                rows.add(it)
                addView(it.view)
            }
            invalidate()
            // The row count or text may have changed the size, so a MeasureInvalidatable parent is
            // told to drop its cached measurement.
            invalidateMeasureCache()
        }

        // Runs only after a complete build, and on every later call, so the side and value text
        // follow the record's current state.
        if (colorizeText && legsBuilt) {
            rows.forEach {
                it.sideView?.text = it.record.detailText
                val priceText: String? = it.record.changeText()
                it.valueView?.text = priceText
                val statusBackground = statusBackground(priceText)
                if (statusBackground != 0) {
                    it.valueView?.setBackgroundResource(statusBackground)
                } else {
                    it.valueView?.setBackgroundDrawable(null)
                }
                it.valueView?.setTextColor(AppServices.changeColors().colorFor(priceText, context))
            }
        }
    }

    override fun invalidateMeasureCache() {
        // Only the direct parent is notified; it is up to that parent to pass the notice further
        // up.
        if (this.parent is MeasureInvalidatable) {
            (this.parent as MeasureInvalidatable).invalidateMeasureCache()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!drawLegs) {
            return
        }

        val coords = ArrayList<FloatArray>()
        val fStart = FloatArray(2)
        val fEnd = FloatArray(2)
        // In RTL the dots sit at the right edge: width 400, margin 2 and dot 8 give dotX 390.
        val dotX = if (BaseUIUtil.isRtlLayout()) {
            width - edgeMargin - dotSize
        } else {
            edgeMargin
        }

        val n = childCount
        for (i in 0 until n) {
            val ch = getChildAt(i)
            // Centers the dot on its child: y 100 and height 40 with an 8px dot give dotY 100 + 20
            // − 4 = 116.
            val dotY = (ch.y + ch.height / 2 - dotSize / 2)
            coords.add(floatArrayOf(dotX, dotY))
            // The dashed line runs from the first dot's center to the last dot's center.
            if (i == 0) {
                fStart[0] = dotX + dotSize / 2
                fStart[1] = dotY + dotSize / 2
            } else if (i == childCount - 1) {
                fEnd[0] = dotX + dotSize / 2
                fEnd[1] = dotY + dotSize / 2
            }
        }
        // The line is drawn before the dots, so the filled dots cover it where it passes through
        // them.
        canvas.drawLine(fStart[0], fStart[1], fEnd[0], fEnd[1], dashPaint)
        for (coord in coords) {
            // Each dot is painted twice, filled with the background color and then outlined with
            // the line color. The paint is set back to STROKE and lineColor each time.
            strokePaint.style = Paint.Style.FILL
            strokePaint.color = backgroundColor
            canvas.drawOval(coord[0], coord[1], coord[0] + dotSize, coord[1] + dotSize,
                            strokePaint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = lineColor
            canvas.drawOval(coord[0], coord[1], coord[0] + dotSize, coord[1] + dotSize,
                            strokePaint)
        }
    }

    fun readAttributes(attrs: AttributeSet?) {
        // The try/finally recycles the TypedArray even if a read throws. The defaults are drawLegs
        // true, showSide true, colorizeText false, and the legRow layout.
        val ta = context.obtainStyledAttributes(attrs, StyleableAttrs.ImpactLegsView)
        try {
            drawLegs = ta.getBoolean(StyleableAttrs.ImpactLegsView_drawLegs, true)
            showSide = ta.getBoolean(StyleableAttrs.ImpactLegsView_showSide, true)
            colorizeText = ta.getBoolean(StyleableAttrs.ImpactLegsView_colorizeText, false)
            @LayoutRes val id = ta.getResourceId(StyleableAttrs.ImpactLegsView_legLayout, LayoutIds.legRow)
            this.backgroundRes = id
        } finally {
            ta.recycle()
        }
    }

    /**
     * Wraps one inflated row. The title view must exist in the layout, and the text built in
     * bindLegs is set here. The side and value views are optional and are only written when
     * colorizeText is on.
     */
    class LegRow(val view: View, name: CharSequence, val record: Record) {
        val titleView: TextView = view.findViewById(ViewIds.legTitle)
        val sideView: TextView? = view.findViewById(ViewIds.legSide)
        val valueView: TextView? = view.findViewById(ViewIds.legValue)

        init {
            titleView.text = name
        }

    }
}
