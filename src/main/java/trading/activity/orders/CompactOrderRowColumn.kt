/*
 * Renders one compact order row in a table, as a column cell whose view holder fills in the title,
 * the fill text, the status icon, the connector lines, the OCO grouping bar and the separator from
 * an OrderRow. CompactOrderRowColumn only creates CompactOrderRowViewHolder cells and passes every
 * one of them the same params. The holder reads those params twice: once at construction, to fix
 * margins and the visibility of the fill text and the separator, and again on each updateValue
 * call, to decide indentation and which connectors and grouping lines appear. Recurring plan rows
 * take a shorter branch that hides all connector and grouping views.
 */
package trading.activity.orders

import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import app.compat.AndroidResources
import control.SecurityEventType
import app.orders.ui.OrderRow
import app.orders.ui.RecurringRow
import res.ColorIds
import res.DimenRes
import res.Drawables
import res.StringIds2
import res.ViewIds
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import text.CoreUtils
import utils.DateFormats
import utils.RecurringInvViewHelper
import utils.TextSpanUtils

class CompactOrderRowColumn(val params: CompactOrderRowViewHolder.CompactOrderRowViewHolderParams) : Column(100, 3, -1, *arrayOf("")) {
    override fun createCell(view: View): CompactOrderRowViewHolder {
        return CompactOrderRowViewHolder(view, params)
    }

    /**
     * Looks up every child view once at construction. Because each bind sets the visibility of
     * these views again, a holder can be bound to different rows in turn.
     */
    class CompactOrderRowViewHolder(view: View, val params: CompactOrderRowViewHolderParams) : ColumnBase(view) {
        val groupingLine: View = view.findViewById(ViewIds.grouping_line_new)
        val spacer: Space = view.findViewById(ViewIds.spacer)
        val statusIconConnectorTop: View = view.findViewById(ViewIds.status_icon_connector_top)
        val ivStatus: ImageView = view.findViewById(ViewIds.status_icon)
        val statusIconConnectorBottom: View = view.findViewById(ViewIds.status_icon_connector_bottom)
        val connectorLevel1: View = view.findViewById(ViewIds.connector_level_1)
        val connectorLevel2: View = view.findViewById(ViewIds.connector_level_2)
        val titleText: TextView = view.findViewById(ViewIds.title_text)
        val tvFilledLabel: TextView = view.findViewById(ViewIds.tv_filled_label)
        val tvCurrentFill: TextView = view.findViewById(ViewIds.tv_current_fill)
        val separator: View = view.findViewById(ViewIds.mirror)
        /**
         * Resolved once from the row view's theme and used only to tint the recurring icon.
         */
        val statusIconTint = BaseUIUtil.getViewThemeColor(view, ColorIds.status_icon_tint)

        init {
            // The top connector gets rounded bottom corners and the bottom connector gets rounded
            // top corners, so their rounded ends face the status icon between them.
            statusIconConnectorTop.background = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setBottomLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.status_connector_corner_radius))
                    .setBottomRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.status_connector_corner_radius))
                    .build()
            )
            statusIconConnectorBottom.background = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.status_connector_corner_radius))
                    .setTopRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.status_connector_corner_radius))
                    .build()
            )
            // Runs once per holder, since params cannot change after construction. Both connectors
            // are shifted left by row_start_margin so they stay aligned once the spacer loses its
            // start margin. For example, if a level 1 margin is 40px and the row start margin is
            // 16px, the connector margin becomes 24px.
            if (!params.includeStartMargin) {
                val layoutParams = spacer.layoutParams as MarginLayoutParams
                layoutParams.marginStart = 0
                spacer.layoutParams = layoutParams
                val cLayoutParams = connectorLevel1.layoutParams as MarginLayoutParams
                cLayoutParams.setMarginStart(AndroidResources.getDimensionPixels(DimenRes.connector_level_1_margin_start) - AndroidResources.getDimensionPixels(DimenRes.row_start_margin))
                connectorLevel1.layoutParams = cLayoutParams
                val cLayoutParams2 = connectorLevel2.layoutParams as MarginLayoutParams
                cLayoutParams2.setMarginStart(AndroidResources.getDimensionPixels(DimenRes.connector_level_2_margin_start) - AndroidResources.getDimensionPixels(DimenRes.row_start_margin))
                connectorLevel2.layoutParams = cLayoutParams2
            }
            tvCurrentFill.visibility = if (params.showFilledText) View.VISIBLE else View.GONE
            separator.visibility = if (params.showSeparator) View.VISIBLE else View.GONE
        }

        override fun updateValue(value: ListItem?) {
            // Returns for null, for anything that is not an OrderRow, and for rows that are
            // selected. As a result, a RecurringRow is handled only when it is also an unselected
            // OrderRow.
            if (!(value is OrderRow && !value.isSelected)) {
                return
            }
            // Stops if the view has no context, because the title span builder below needs one.
            val context = spacer.getContext() ?: return
            if (value is RecurringRow) {
                // case for recurring plans
                tvFilledLabel.visibility = View.GONE
                ivStatus.setImageResource(Drawables.ic_recurring)
                ivStatus.imageTintList = ColorStateList.valueOf(statusIconTint)
                titleText.text = RecurringInvViewHelper.summary(value.investment)
                tvCurrentFill.text = AndroidResources.getFormattedString(
                    StringIds2.recurring_next_date,
                    DateFormats.shortDateFormat.format(value.investment.nextMaturityDate)
                )
                // Recurring rows show no connectors or grouping line, and this branch returns
                // before the spacer width and the separator margin are touched.
                connectorLevel1.visibility = View.GONE
                connectorLevel2.visibility = View.GONE
                groupingLine.visibility = View.GONE
                statusIconConnectorTop.visibility = View.GONE
                statusIconConnectorBottom.visibility = View.GONE
                return
            }

            // Both the label and tvCurrentFill follow params.showFilledText for order rows. The
            // recurring branch above always hides the label.
            tvFilledLabel.visibility = if (params.showFilledText) View.VISIBLE else View.GONE
            // value is an OrderRow here, because the guard at the top has already returned for
            // anything that is not an OrderRow.
            val orderRow = value
            // A row without an order keeps whatever text and views it had from its last bind.
            val order = orderRow.order ?: return

            // The description is passed through CoreUtils.sanitize and colored according to the
            // SecurityEventType looked up from charCode. If there is no charCode, null is passed
            // as the type.
            var title = SpannableStringBuilder(
                TextSpanUtils.helper.buildColoredText(
                    context,
                    CoreUtils.sanitize(orderRow.description),
                    orderRow.charCode?.let { SecurityEventType.fromCode(it) })
            )
            // For an order with an attached order type, " X " is appended to the title, and
            // insertIcon receives that same text with the type's icon, a size taken from the
            // title's text size, and the theme tint.
            order.attachedOrderType?.let { attachedType ->
                title.append(" X ")
                title = TextSpanUtils.helper.insertIcon(
                    title,
                    titleText.textSize.toInt(),
                    0.85f,
                    " X ",
                    attachedType.iconResId,
                    BaseUIUtil.getThemeColor(titleText.context, ColorIds.attached_order_icon_tint),
                    titleText.context
                )
            }
            titleText.text = title
            tvCurrentFill.text = orderRow.formattedPrice

            // The spacer width is always recomputed from the row's position rather than adjusted.
            // For example, position 2 gives a width of twice level_indent and position 0 gives no
            // indent. When skipChildShift is true, the width is left as the layout sets it.
            if (!params.skipChildShift) {
                // indent the row by its position level
                val startSpacerLayoutParams = spacer.layoutParams
                startSpacerLayoutParams.width = orderRow.position * AndroidResources.getDimensionPixels(DimenRes.level_indent)
                spacer.layoutParams = startSpacerLayoutParams
            }
            OrderUiHelper.applyStatusIcon(ivStatus, orderRow.orderNumber)

            val link = order.linkedOrder
            // visibilityFlag is null when the order has no linked order, and every `== true` check
            // below then treats it as false.
            val visibilityFlag = link?.computeConnectorVisibility(orderRow.position)
            // Orders whose tag contains "oco-" hide their status icon connectors unless the level
            // is SHOW_ALL.
            val ocoGrouped = order.tag?.contains("oco-") == true

            // HIDE_ALL hides both level connectors. SHOW_ALL and HIDE_GROUPING_LINE_ONLY show each
            // of them exactly when the linked order's flag asks for it.
            connectorLevel1.visibility =
                if (visibilityFlag?.showConnectorLevel1 == true && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL) View.VISIBLE else View.GONE

            connectorLevel2.visibility =
                if (visibilityFlag?.showConnectorLevel2 == true && params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL) View.VISIBLE else View.GONE

            // A status connector is shown only when its flag is set, the level is not HIDE_ALL,
            // and either the order is not OCO-tagged or the level is SHOW_ALL. Under
            // HIDE_GROUPING_LINE_ONLY this hides the connectors for OCO-tagged orders only.
            statusIconConnectorTop.visibility = if (visibilityFlag?.showStatusIconConnectorTop == true &&
                (!ocoGrouped || params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL) &&
                params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL
            ) View.VISIBLE else View.GONE

            statusIconConnectorBottom.visibility = if (visibilityFlag?.showStatusIconConnectorBottom == true &&
                (!ocoGrouped || params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL) &&
                params.groupingLineVisibilityLevel != CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.HIDE_ALL
            ) View.VISIBLE else View.GONE

            // The grouping bar requires both an OCO record and SHOW_ALL, so
            // HIDE_GROUPING_LINE_ONLY and HIDE_ALL both hide it.
            val showOcoLine = OrderUiHelper.isOcoRecord(order) && params.groupingLineVisibilityLevel == CompactOrderRowViewHolderParams.GroupingLineVisibilityLevel.SHOW_ALL
            groupingLine.visibility = if (showOcoLine) View.VISIBLE else View.GONE
            if (showOcoLine) {
                val shapeBuilder = ShapeAppearanceModel.builder()
                // Both margins start at zero on every bind, so rows in the middle of a group get
                // square corners and no margins. Only the first row gets a top margin with rounded
                // top corners, and only the last row gets a bottom margin with rounded bottom
                // corners. A single-order group that is both first and last gets both.
                var topMargin = 0
                var bottomMargin = 0
                if (link?.isFirstInGroup() == true) {
                    topMargin = AndroidResources.getDimensionPixels(DimenRes.grouping_line_margin)
                    shapeBuilder.setTopLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.grouping_line_corner_radius))
                    shapeBuilder.setTopRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.grouping_line_corner_radius))
                }
                if (link?.isLastOrderInGroup() == true) {
                    bottomMargin = AndroidResources.getDimensionPixels(DimenRes.grouping_line_margin)
                    shapeBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.grouping_line_corner_radius))
                    shapeBuilder.setBottomRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimension(DimenRes.grouping_line_corner_radius))
                }
                (groupingLine.layoutParams as MarginLayoutParams).apply {
                    this.topMargin = topMargin
                    this.bottomMargin = bottomMargin
                    groupingLine.layoutParams = this
                }
                // A new shape drawable is built on each bind. It is tinted with a color picked per
                // group from overrideId, so all rows sharing an overrideId get the same bar color.
                groupingLine.background = MaterialShapeDrawable(shapeBuilder.build())
                groupingLine.backgroundTintList =
                    ColorStateList.valueOf(OrderUiHelper.getOcoGroupColor(order.overrideId!!, groupingLine.context))
            }

            // The separator's start margin is rebuilt from zero on each bind. For example, with
            // includeStartMargin true, position 2, and a nested link, the margin is
            // row_start_margin plus 2 × level_indent plus 2 × (child_separator_offset +
            // child_separator_gap). If only the bottom status connector is shown and the link is
            // not nested, a single offset-and-gap pair is added instead.
            if (params.showSeparator) {
                var additionalStartMargin = 0
                if (params.includeStartMargin) {
                    additionalStartMargin += AndroidResources.getDimensionPixels(DimenRes.row_start_margin)
                }
                val separatorParams = separator.layoutParams as MarginLayoutParams
                additionalStartMargin += orderRow.position * AndroidResources.getDimensionPixels(DimenRes.level_indent)
                if (visibilityFlag?.showStatusIconConnectorBottom == true || link?.isNested() == true) {
                    additionalStartMargin += AndroidResources.getDimensionPixels(DimenRes.child_separator_offset) + AndroidResources.getDimensionPixels(DimenRes.child_separator_gap)
                }
                if (link?.isNested() == true) {
                    additionalStartMargin += AndroidResources.getDimensionPixels(DimenRes.child_separator_offset) + AndroidResources.getDimensionPixels(DimenRes.child_separator_gap)
                }
                separatorParams.marginStart = additionalStartMargin
                separator.layoutParams = separatorParams
            }
        }

        /**
         * Fixed per column and shared by every cell it creates. The constructor defaults keep the
         * start margin and show all grouping lines.
         */
        data class CompactOrderRowViewHolderParams(
            val includeStartMargin: Boolean = true,
            val skipChildShift: Boolean = false,
            val groupingLineVisibilityLevel: GroupingLineVisibilityLevel = GroupingLineVisibilityLevel.SHOW_ALL,
            val showFilledText: Boolean = true,
            val showSeparator: Boolean = true
        ) {

            /**
             * SHOW_ALL shows every connector and the OCO bar. HIDE_ALL hides them all.
             * HIDE_GROUPING_LINE_ONLY hides the OCO bar and the status connectors of OCO-tagged
             * orders, but keeps the level connectors.
             */
            enum class GroupingLineVisibilityLevel {
                SHOW_ALL,
                HIDE_ALL,
                HIDE_GROUPING_LINE_ONLY
            }

            companion object {
                @JvmStatic
                fun getDefault(): CompactOrderRowViewHolderParams {
                    return CompactOrderRowViewHolderParams(
                        includeStartMargin = false,
                        groupingLineVisibilityLevel = GroupingLineVisibilityLevel.HIDE_GROUPING_LINE_ONLY
                    )
                }
            }
        }
    }
}
