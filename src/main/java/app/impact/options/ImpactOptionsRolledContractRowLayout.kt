/*
 * Draws a row frame that marks a rolled contract, either with a colored border and diagonal
 * hatching plus a buy or sell label, or with a plain border plus a position label. setActionMode
 * and setPosition set the flags that onDraw reads, recolor the paints, and call invalidate. The
 * two labels are inflated on demand, and each ensure method removes the other label first, so at
 * most one of them is attached. When both flags are set, onDraw gives the diagonals priority.
 */
package app.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.CommonUtils2

class ImpactOptionsRolledContractRowLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    @JvmField
    var actionLabel: TextView? = null
    @JvmField
    var positionLabel: TextView? = null

    /**
     * Read by onDraw: the diagonal style when true, otherwise the position border when
     * showPosition is true.
     */
    @JvmField
    var showDiagonals = false
    @JvmField
    var showPosition = false

    /**
     * The three paints are assigned in initPaints, which init calls, so they are set before any
     * setter or onDraw uses them.
     */
    lateinit var borderPaint: Paint
    lateinit var diagonalPaint: Paint
    lateinit var positionBorderPaint: Paint

    init {
        initPaints()
    }

    fun setPosition(showPosition: Boolean, position: String?) {
        this.showPosition = showPosition
        // The label is created only when the position is not blank. If a label already exists, its
        // text is replaced even for a blank position. When showPosition is true this call also
        // removes any action label.
        if (showPosition && ensurePositionLabel(CoreUtils.isNotBlank(position))) {
            positionLabel!!.text = AndroidResources.formattedString(
                R.string.IMPACT_OPTIONS_POSITION,
                BaseUIUtil.bidiWrapDefault(position)
            )
        }

        // Only visibility changes here, so when showPosition is false an existing label stays
        // attached but GONE.
        positionLabel?.run {
            visibility = if (showPosition) VISIBLE else GONE
        }
        invalidate()
    }

    /**
     * Diagonals are shown only when showDiagonals is true. Otherwise the action label is hidden,
     * not removed.
     */
    fun setActionMode(showDiagonals: Boolean, optionMode: ImpactOptionChainSubscription.Mode) {
        this.showDiagonals = showDiagonals
        if (showDiagonals) {
            ensureActionLabel()
            val color: Int
            // The label shows the opposite action to the mode: BUY mode shows the short sell text
            // in the negative colors, and any other mode shows the short buy text in the accent
            // colors.
            if (optionMode == ImpactOptionChainSubscription.Mode.BUY) {
                color = BaseUIUtil.getViewThemeColor(this, R.attr.impact_negative)
                diagonalPaint.color =
                    AppCompatResources.getColorStateList(context, R.color.impact_negative_20).defaultColor
                actionLabel!!.text = AndroidResources.getString(R.string.SELL_ORDER_SHORT)
            } else {
                color = BaseUIUtil.getViewThemeColor(this, R.attr.impact_accent)
                diagonalPaint.color =
                    AppCompatResources.getColorStateList(context, R.color.impact_accent_20).defaultColor
                actionLabel!!.text = AndroidResources.getString(R.string.BUY_ORDER_SHORT)
            }
            borderPaint.color = color
            // Tints the label's background with the same color as the border.
            DrawableCompat.setTint(actionLabel!!.background, color)
        } else {
            hideActionLabel()
        }
        invalidate()
    }

    fun hideActionLabel() {
        actionLabel?.apply { visibility = GONE }
    }

    fun initPaints() {
        // ViewGroups skip onDraw by default. Without this call the borders and the diagonals would
        // never be drawn.
        setWillNotDraw(false)
        val borderColor = BaseUIUtil.getViewThemeColor(this, R.attr.impact_fg_strong)
        // A stroke is centered on the rectangle's edge, so only about half of this 4dp border
        // falls inside the view.
        val borderWidth = BaseUIUtil.dpToPx(4)
        val diagonalWidth = BaseUIUtil.dpToPx(1)
        borderPaint = Paint().apply {
            strokeWidth = borderWidth.toFloat()
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        // This paint has no color until setActionMode assigns the 20% negative or accent color.
        diagonalPaint = Paint().apply {
            strokeWidth = diagonalWidth.toFloat()
            isAntiAlias = true
        }
        positionBorderPaint = Paint().apply{
            strokeWidth = borderWidth.toFloat()
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = borderColor
        }
    }

    // The action label and the position label are never shown together.
    fun ensureActionLabel() {
        if (positionLabel != null) {
            removeView(positionLabel)
            positionLabel = null
        }

        if (actionLabel == null) {
            actionLabel = CommonUtils2.inflate(this, R.layout.impact_rolled_contract_action_label, true)
                .findViewById<TextView>(R.id.original_contract_action_label)
        }
    }

    /**
     * Returns whether a position label exists after the call. With false passed and no existing
     * label, it returns false and setPosition sets no text.
     */
    fun ensurePositionLabel(missingPosition: Boolean): Boolean {
        if (actionLabel != null) {
            removeView(actionLabel)
            actionLabel = null
        }

        if (missingPosition && positionLabel == null) {
            positionLabel = CommonUtils2.inflate(this, R.layout.impact_option_position_label, true)
                .findViewById<TextView>(R.id.contract_position)
        }

        return positionLabel != null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showDiagonals) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), borderPaint)
            // The spacing is 1/60 of the width. For example, width 600 and height 100 give spacing
            // 10 and a limit of 100/10+60 = 70 lines.
            val spacing = width / 60f
            val limit = (height / spacing).toInt() + 60
            for (i in 0 until limit) {
                // In LTR, line i starts at x = 10i+10 on the top edge and ends 100px further left
                // on the bottom edge. In RTL, the start moves left by the height and the line
                // slopes right instead, so the hatching still spans the full width.
                val startX = spacing * i + spacing - if (BaseUIUtil.isRtlLayout()) height else 0
                val endX = if (BaseUIUtil.isRtlLayout()) startX + height else startX - height
                canvas.drawLine(startX, 0f, endX, height.toFloat(), diagonalPaint)
            }
        } else if (showPosition) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), positionBorderPaint)
        }
    }
}
