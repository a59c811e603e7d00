/*
 * Shows account ribbon elements in a RecyclerView, where each element's type id selects a layout
 * and holder. getItemViewType reads the id from the current list, onCreateViewHolder turns the id
 * into a holder, and onBindViewHolder sends each holder to its own bind with the element cast to
 * the matching class. Regular cells report clicks through the listener, which receives no item or
 * position.
 */
package app.activity.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.shared.util.BaseUIUtil
import sab.gt.app.R
import utils.TextSpanUtils

class AccountSelector(context: Context, val listener: AccountSelectionListener) : ListAdapter<IRibbonElement, RecyclerView.ViewHolder>(RibbonElementDiffCallback) {
    private val inflater = LayoutInflater.from(context)

    /**
     * As a fun interface it can be passed as a lambda; the callback carries no argument, so the
     * receiver can't tell which cell was tapped.
     */
    fun interface AccountSelectionListener {
        fun onRibbonItemClick()
    }

    fun bindRibbonElement(holder: RibbonViewHolder, position: Int) {
        val ribbonElement = getItem(position)
        // Each cast holds only while the element's type id matches the holder that
        // onCreateViewHolder built for that id.
        when (holder) {
            is FundsOnHoldViewHolder -> {
                holder.bind(ribbonElement as RibbonFundsOnHoldElement)
            }

            is RegularCellViewHolder -> {
                holder.bind(ribbonElement as RibbonElement)
            }

            is NlvAndPnlViewHolder -> {
                holder.bind(ribbonElement as RibbonNlvAndPnlMetricsElement)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RibbonViewHolder = when (viewType) {
        IRibbonElement.RibbonElementType.REGULAR.id -> RegularCellViewHolder(parent)
        IRibbonElement.RibbonElementType.FUNDS_ON_HOLD.id -> FundsOnHoldViewHolder(parent)
        IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS.id -> NlvAndPnlViewHolder(parent)
        else -> RegularCellViewHolder(parent)
    }

    override fun getItemViewType(position: Int): Int {
        return currentList[position].ribbonElementType.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindRibbonElement(holder as RibbonViewHolder, position)
    }

    /**
     * The layout is inflated without attaching to the parent, because RecyclerView attaches item
     * views itself.
     */
    abstract inner class RibbonViewHolder(parent: ViewGroup, layoutResId: Int) :
        RecyclerView.ViewHolder(inflater.inflate(layoutResId, parent, false))

    inner class RegularCellViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_cell) {
        val labelView: TextView = itemView.findViewById(R.id.tvLabel)
        val complianceIcon: ImageView = itemView.findViewById(R.id.ivComplianceAnnotation)
        val valueView: TextView = itemView.findViewById(R.id.tvValue)

        private fun onItemClicked(view: View) {
            listener.onRibbonItemClick()
        }

        fun bind(ribbonElement: RibbonElement) {
            // A placeholder keeps its place in the layout but is fully transparent, so nearby
            // cells stay where they are.
            itemView.alpha = if (ribbonElement.isPlaceHolder) 0f else 1f
            labelView.text = ribbonElement.portfolioRibbonData.label
            valueView.text = valueOrDash(ribbonElement.value)
            TextSpanUtils.bindAccountView(
                accountIcon = complianceIcon,
                accountContainer = itemView,
                accountItem = ribbonElement.accountAnnotateData
            )

            // This is true when the view is not clickable or the element is a placeholder. A view
            // that is not yet clickable gives true, so its background is cleared and it is made
            // clickable with the listener. Binding a non-placeholder into that view again gives
            // false, which applies the theme's selectable background and keeps the listener
            // already set.
            val isSelectable = !(itemView.isClickable && !ribbonElement.isPlaceHolder)
            itemView.background = if (isSelectable) null else AppCompatResources.getDrawable(
                itemView.context, BaseUIUtil.getThemeResourceId(
                    itemView.context, R.attr.selectableItemBackground
                )
            )

            if (isSelectable) {
                itemView.isClickable = true
                itemView.setOnClickListener(::onItemClicked)
            }
        }
    }

    inner class NlvAndPnlViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_nlv_and_pnl_list_element) {
        var nlvContainer: ViewGroup = itemView.findViewById(R.id.nlvContainer)
        var nlvView: TextView = itemView.findViewById(R.id.tvNLV)
        var nlvDetailsIcon: ImageView = itemView.findViewById(R.id.ivNLVDetails)
        var dailyPnlView: TextView = itemView.findViewById(R.id.tvDailyPnlAndPerc)
        var unrealizedView: TextView = itemView.findViewById(R.id.tvUnrealizedValue)
        var realizedView: TextView = itemView.findViewById(R.id.tvRealizedValue)


        private fun requestLayoutSafely() {
            nlvView.requestLayout()
        }

        fun bind(ribbonElement: RibbonNlvAndPnlMetricsElement) {
            nlvView.text = ribbonElement.nlvValue
            // The request is posted so it runs after the current pass, which makes the view
            // measure itself again for the new text.
            nlvView.post(::requestLayoutSafely)

            // The annotation attaches to the NLV container only, not the whole item.
            TextSpanUtils.bindAccountView(
                accountIcon = nlvDetailsIcon,
                accountContainer = nlvContainer,
                accountItem = ribbonElement.nlvAccountAnnotateData
            )

            // Daily P&L value and percentage are shown as one spannable, with the value as the
            // primary part.
            dailyPnlView.text = TextSpanUtils.buildNameSpannable(
                context = itemView.context,
                primaryName = ribbonElement.dailyPnlValue,
                secondaryName = ribbonElement.dailyPnlPercValue
            )

            realizedView.text = valueOrDash(ribbonElement.realizedPnlPercValue)
            // The text color comes from the same string that is displayed.
            realizedView.setTextColor(
                BaseUIUtil.getValueTextColorRes(
                    ribbonElement.realizedPnlPercValue, itemView.context
                )
            )

            unrealizedView.text = valueOrDash(ribbonElement.unrealizedPnlPercValue)
            unrealizedView.setTextColor(
                BaseUIUtil.getValueTextColorRes(
                    ribbonElement.unrealizedPnlPercValue, itemView.context
                )
            )

        }
    }

    inner class FundsOnHoldViewHolder(parent: ViewGroup) :
        RibbonViewHolder(parent, R.layout.portfolio_ribbon_funds_on_hold_cell) {
        val complianceIcon: ImageView = itemView.findViewById(R.id.ivComplianceAnnotation)
        val valueView: TextView = itemView.findViewById(R.id.tvValue)

        fun bind(ribbonElement: RibbonFundsOnHoldElement) {
            valueView.text = valueOrDash(ribbonElement.value)
            TextSpanUtils.bindAccountView(
                accountIcon = complianceIcon,
                accountContainer = itemView,
                accountItem = ribbonElement.accountAnnotateData
            )
        }
    }

    // Blank values are shown as a dash.
    private fun valueOrDash(value: String): String {
        // Blank also covers whitespace only, so "  " shows "-", while any other value is shown
        // unchanged.
        return value.ifBlank { "-" }
    }
}
