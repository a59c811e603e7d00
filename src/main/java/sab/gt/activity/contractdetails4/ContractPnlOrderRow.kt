/*
 * Fills a contract-details bottom-sheet header with P&L, average price, market value and order or
 * position counts, and lets a tap on the P&L panel switch between two sets of values. createView
 * looks up the views and hides them. updateOrdersSection and updateItemSection then show or hide
 * those views by title mode and fill their text from OrderCounts and ContractDetails.
 * formatPnlText picks the ContractDetails fields according to useAlternateValues, a flag read from
 * and written back to UserPersistentStorage. setOrdersText writes "[1]" and "[2]" markers and
 * covers each with a tinted icon span.
 */
package sab.gt.activity.contractdetails4

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import app.compat.AndroidResources
import app.activity.contractdetails.BottomSheetToHeaderViewModel.ContractDetails
import app.activity.contractdetails.BottomSheetToHeaderViewModel.OrderCounts
import app.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import trading.activity.orders.CompactOrderRowColumn.CompactOrderRowViewHolder
import sab.gt.app.R
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.table.AdjustableTextView
import app.shared.ui.table.CellDecorations
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.TextSpanUtils

class ContractPnlOrderRow(
    parentFragment: Fragment,
    listener: BottomSheetHeaderView.OnSelectListener
) : BottomSheetHeaderView(parentFragment, listener) {
    /**
     * All view fields stay null until createView assigns them, so every use goes through a safe
     * call.
     */
    var pnlPanelView: View? = null
    var pnlView: TextView? = null
    var upnlView: TextView? = null
    var avgPriceView: AdjustableTextView? = null
    var ordersView: TextView? = null
    var orderIndicatorView: ImageView? = null
    var mktValueView: TextView? = null

    /**
     * When true, formatPnlText shows code or currency as plain text instead of a label built from
     * name or type. The flag is saved as isQuoteDetailsShowPnlPerc.
     */
    var useAlternateValues: Boolean = false

    /**
     * Starts from the stored preference and falls back to false when there is no storage instance.
     */
    init {
        useAlternateValues =
            UserPersistentStorage.getInstance()?.isQuoteDetailsShowPnlPerc ?: false
    }

    /**
     * The flag only flips when storage exists, so the shown state and the saved state stay equal.
     * The re-render uses the view model's current values, so the new choice shows at once.
     */
    private fun onToggleClick(v: View) {
        UserPersistentStorage.getInstance()?.let { storage ->
            useAlternateValues = !useAlternateValues
            storage.isQuoteDetailsShowPnlPerc = useAlternateValues

            updateItemSection(viewModel.titleMode.value, viewModel.selectedContract.value);
        }
    }

    /**
     * The superclass inflates the layout. Each lookup returns null if the layout lacks that id.
     * All views except upnlView start GONE until the update methods decide what to show.
     */
    override fun createView(parent: ViewGroup): View {
        val panelView = super.createView(parent)

        pnlPanelView = panelView.findViewById<View>(R.id.pnl_panel)
        pnlView = panelView.findViewById<TextView>(R.id.pnl)
        upnlView = panelView.findViewById<TextView>(R.id.upnl)
        avgPriceView = panelView.findViewById<AdjustableTextView>(R.id.avg_price)
        ordersView = panelView.findViewById<TextView>(R.id.orders)
        orderIndicatorView = panelView.findViewById<ImageView>(R.id.order_indicator)
        mktValueView = panelView.findViewById<TextView>(R.id.mkt_value)

        pnlPanelView?.run { visibility = View.GONE }
        avgPriceView?.run { visibility = View.GONE }
        ordersView?.run { visibility = View.GONE }
        orderIndicatorView?.run { visibility = View.GONE }
        mktValueView?.run { visibility = View.GONE }

        // Tapping the P&L panel switches between the two value sets through onToggleClick.
        pnlPanelView?.run { setOnClickListener { onToggleClick(it) } }

        return panelView
    }

    override fun getLayoutId(): Int {
        return R.layout.contract_details_4_bottom_sheet_header
    }

    override fun getOrderRowLayoutId(): Int {
        return R.layout.contract_details_4_order_row
    }

    override fun getOrdersTitle(): String {
        return AndroidResources.getString(R.string.ORDERS)
    }

    /**
     * A null orderCounts leaves every view as it was.
     */
    override fun updateOrdersSection(mode: TitleMode?, orderCounts: OrderCounts?) {
        orderCounts?.run {
            val isOrdersTabSelected = mode == TitleMode.RELATED_POSITIONS || mode == TitleMode.ORDERS

            ordersView?.let { view ->
                view.visibility = if (isOrdersTabSelected && orders > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                setOrdersText(this, view)
            }

            // This is the reverse case: the indicator shows outside the orders tabs when
            // partitioned plus positions is above zero.
            orderIndicatorView?.let { view ->
                if (!isOrdersTabSelected && (partitioned + positions > 0)) {
                    view.run {
                        visibility = View.VISIBLE

                        // With positions 0 and partitioned 2, positions < 1 holds and the checked
                        // icon shows. Any open position switches it to the pending icon.
                        setImageResource(getOrderIconRes(positions < 1))

                        // The tint follows the theme's primary_text colour.
                        imageTintList =
                            ColorStateList.valueOf(
                                BaseUIUtil.getThemeColor(
                                    context,
                                    R.attr.primary_text
                                )
                            )
                    }
                } else {
                    view.visibility = View.GONE
                }
            }
        }
    }

    override fun updateItemSection(mode: TitleMode?, details: ContractDetails?) {
        // Without pnlView there is no context, so the method returns before any visibility
        // changes.
        val ctx = pnlView?.context ?: return

        // The P&L panel, average price and market value show only in POSITION or
        // PARTITIONED_POSITION mode.
        val showItemSection =
            (mode == TitleMode.POSITION || mode == TitleMode.PARTITIONED_POSITION)

        pnlPanelView?.run {
            visibility = if (showItemSection) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        avgPriceView?.run {
            visibility = if (showItemSection) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        mktValueView?.run {
            visibility = if (showItemSection) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // A null details hides or shows views but keeps their previous text.
        details?.run {
            pnlView?.text = formatPnlText(this, ctx, true)
            upnlView?.text = formatPnlText(this, ctx, false)

            avgPriceView?.apply {
                // The number of decimal places comes from expiry and quantity. The label puts the
                // sanitized expiry after the AVG_PRICE string.
                pips(CellDecorations.decimalPlaces(expiry, quantity))
                text = "${AndroidResources.getString(R.string.AVG_PRICE)}: ${CoreUtils.sanitize(expiry)}"
            }

            val exchg =
                TextSpanUtils.formatSequence(description, exchange)

            mktValueView?.run {
                // Parentheses are added only around a non-empty sequence; otherwise the text is
                // cleared.
                text = if (CoreUtils.isEmpty(exchg)) "" else "($exchg)"
            }
        }
    }

    ///--- formatting
    fun formatPnlText(
        details: ContractDetails,
        ctx: Context,
        realized: Boolean
    ): CharSequence {
        // Field choice: alternate and realized gives code; alternate and unrealized gives
        // currency; default and realized gives name; default and unrealized gives type.
        val exch = if (useAlternateValues) {
            if (realized) details.code else details.currency
        } else {
            if (realized) details.name else details.type
        }
        val desc = details.description;

        // A null chosen field yields empty text and no spans.
        if (exch == null) {
            return ""
        }

        // Alternate mode shows the raw value. Default mode builds a label from description and
        // value.
        val label: CharSequence = if (useAlternateValues) exch else TextSpanUtils.buildLabel(
            desc,
            exch,
            true
        )

        // The realized value is coloured through its background. The unrealized value is coloured
        // through its text and also gets an order background.
        val span = if (realized) {
            // realized
            backgroundSpan(label, exch, details.lotSize, ctx)
        } else {
            // unrealized
            foregroundSpan(label, exch, details.lotSize, ctx)
        }

        // Italic marks settled details. This span is set last and covers the whole text, on top of
        // the colour spans.
        span.setSpan(
            StyleSpan(if (details.isSettled) Typeface.ITALIC else Typeface.NORMAL),
            0,
            span.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return span
    }

    /**
     * The colour comes from lotSize and the raw value, not from the label text. The span covers
     * the whole label.
     */
    fun backgroundSpan(
        label: CharSequence,
        value: String,
        lotSize: Int,
        ctx: Context
    ): SpannableString = SpannableString(label).also { span ->
        span.setSpan(
            BackgroundColorSpan(
                BottomSheetHeaderView.pnlColor(
                    lotSize,
                    value,
                    ctx,
                    true
                )
            ),
            0,
            span.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * The text colour is the same pnlColor used by backgroundSpan. A second span adds a background
     * from getOrderBackgroundColor, based on transparent_black.
     */
    fun foregroundSpan(
        label: CharSequence,
        value: String,
        lotSize: Int,
        ctx: Context
    ): SpannableString = SpannableString(label).also { span ->
        span.setSpan(
            ForegroundColorSpan(
                BottomSheetHeaderView.pnlColor(
                    lotSize,
                    value,
                    ctx,
                    true
                )
            ),
            0,
            span.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        span.setSpan(
            BackgroundColorSpan(
                BaseUIUtil.getOrderBackgroundColor(
                    lotSize,
                    AndroidResources.getColor(R.color.transparent_black),
                    true,
                    ctx
                )
            ),
            0,
            span.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Positions only gives "[2] N OPEN". Partitioned only gives "[1] M FILLED_". Both give "[1] 3
     * FILLED_ [2] 2 OPEN" for partitioned 3 and positions 2. Neither leaves the text empty.
     */
    fun setOrdersText(orderCounts: OrderCounts, view: TextView) {
        var orderTextContent = ""

        if (orderCounts.positions > 0) {
            val str = "${orderCounts.positions} ${AndroidResources.getString(R.string.OPEN)}";
            orderTextContent = "[2] $str"
        }

        if (orderCounts.partitioned > 0) {
            val str = "${orderCounts.partitioned} ${AndroidResources.getString(R.string.FILLED_)}";

            orderTextContent = if (orderCounts.positions > 0) {
                "[1] $str [2] ${orderCounts.positions} ${AndroidResources.getString(R.string.OPEN)}"
            } else {
                "[1] $str"
            }
        }

        // indexOf returns -1 when a marker is absent, which the checks below rely on.
        val iconPlacement1 = orderTextContent.indexOf("[1]")
        val iconPlacement2 = orderTextContent.indexOf("[2]")

        val hasIcon1 = iconPlacement1 > -1
        val hasIcon2 = iconPlacement2 > -1

        if (hasIcon1 || hasIcon2) {
            val spanable = SpannableString(orderTextContent)

            if (hasIcon1) {
                // The three marker characters are covered by the checked icon, so the marker text
                // never shows.
                spanable.setSpan(
                    createIconSpan(
                        view.context,
                        view,
                        getOrderIconRes(true),
                        R.attr.primary_text
                    ),
                    iconPlacement1,
                    iconPlacement1 + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (hasIcon2) {
                // The "[2]" marker is covered by the pending icon.
                spanable.setSpan(
                    createIconSpan(
                        view.context,
                        view,
                        getOrderIconRes(false),
                        R.attr.primary_text
                    ),
                    iconPlacement2,
                    iconPlacement2 + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            view.text = spanable
        } else {
            // This branch runs only when orderTextContent is still empty.
            view.text = orderTextContent
        }
    }

    /**
     * The orders text and the indicator both use this mapping: true gives the checked icon, false
     * the pending one.
     */
    fun getOrderIconRes(isFilled: Boolean): Int = if (isFilled) {
        R.drawable.ic_checked_cropped
    } else {
        R.drawable.ic_orders_pending_cropped
    }

    fun createIconSpan(
        ctx: Context,
        textView: TextView,
        iconResourceId: Int,
        themeAttributeId: Int
    ): ImageSpan {
        // The non-null assertion throws if the drawable resource cannot be loaded.
        val drawable = (AppCompatResources.getDrawable(ctx, iconResourceId)!!)

        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(ctx, themeAttributeId))

        // The icon is a square as wide as the text size in pixels, aligned to the baseline, so it
        // scales with the font.
        val textSize = textView.textSize.toInt()
        drawable.setBounds(0, 0, textSize, textSize)

        return ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
    }

    /**
     * The holder is created with default CompactOrderRowViewHolderParams.
     */
    override fun createOrderRowHolder(view: View): CompactOrderRowViewHolder {
        return CompactOrderRowViewHolder(
            view,
            CompactOrderRowViewHolder.CompactOrderRowViewHolderParams()
        );
    }
}
