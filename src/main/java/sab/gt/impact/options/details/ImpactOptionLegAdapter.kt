/*
 * Shows the legs of an options combination as RecyclerView rows, each with a colored buy or sell
 * label, the quantity, the contract description and a price bubble. The adapter owns a mutable
 * list of Leg objects. setLegs replaces that list wholesale, and refreshLeg redraws one row. Each
 * LegViewHolder forwards delete, plus and minus taps to the adapter by binding position. The
 * adapter changes its list first, then reports through the two constructor callbacks and notifies
 * the RecyclerView so the row is rebound.
 */
package sab.gt.impact.options.details

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import app.compat.AndroidResources
import control.Record
import control.SecurityEventType
import sab.gt.app.R
import app.impact.options.ImpactOptionChainSubscription
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import utils.inflate
import app.contract2.ContractDescriptor

class ImpactOptionLegAdapter(
    private val editable: Boolean,
    private val m_onDeleteLegClickedListener: (String) -> Unit,
    private val m_onLegSizeChangeListener: (ContractDescriptor, Int) -> Unit
) :
    RecyclerView.Adapter<ImpactOptionLegAdapter.LegViewHolder>() {

    class LegViewHolder(adapter: ImpactOptionLegAdapter, parent: ViewGroup) :
        RecyclerView.ViewHolder(
            parent.inflate(
                R.layout.impact_option_details_bottom_sheet_leg_row
            )
        ) {

        private val deleteButton: ImageView = itemView.findViewById(R.id.delete_leg)
        private val descriptionView: TextView = itemView.findViewById(R.id.leg_description)
        private val priceView: TextView = itemView.findViewById(R.id.leg_price)
        private val sizeContainer: View = itemView.findViewById(R.id.impact_plus_minus_container)
        private val plusButton: View = sizeContainer.findViewById(R.id.size_plus)
        private val minusButton: View = sizeContainer.findViewById(R.id.size_minus)

        /**
         * Row controls are set up once per holder. With editable true, the delete button and size
         * container are hidden and the description gets a start margin instead; otherwise the
         * three click listeners are attached.
         */
        init {
            if (adapter.editable) {
                deleteButton.isVisible = false
                sizeContainer.isVisible = false
                descriptionView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    marginStart = AndroidResources.dimenToPx(R.dimen.impact_m)
                }
            } else {
                deleteButton.setOnClickListener {
                    // The position is read at click time because holders are reused; NO_POSITION
                    // means the row has no current binding position, so the tap is dropped.
                    val adapterPosition = bindingAdapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        adapter.onDeleteClicked(adapterPosition)
                    }
                }
                plusButton.setOnClickListener {
                    val adapterPosition = bindingAdapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        adapter.onSizeIncreased(adapterPosition)
                    }
                }
                minusButton.setOnClickListener {
                    val adapterPosition = bindingAdapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        adapter.onSizeDecreased(adapterPosition)
                    }
                }
            }
        }

        fun bind(leg: Leg) {
            val action: String
            val color: Int
            val amount: String
            @DrawableRes val priceBackgroundId: Int
            // Any mode other than BUY is shown as a sell. Buy legs use the ask price, blue or
            // accent color and the ask bubble; sell legs use the bid price, red and the bid
            // bubble.
            if (leg.mode == ImpactOptionChainSubscription.Mode.BUY) {
                action = SecurityEventType.BUY.label
                color = BaseUIUtil.getViewThemeColor(descriptionView, R.attr.impact_blue_or_accent)
                amount = leg.record.askPrice()
                priceBackgroundId = R.drawable.impact_bubble_ask
            } else {
                action = SecurityEventType.SELL.label
                color = BaseUIUtil.getViewThemeColor(descriptionView, R.attr.impact_red)
                amount = leg.record.bidPrice()
                priceBackgroundId = R.drawable.impact_bubble_bid
            }
            // Only the action word is colored. A buy leg of quantity 2 reads as the colored BUY
            // label followed by "2" and the contract description, which becomes empty when null.
            val spannable = SpannableString(action).apply {
                setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val description = "${leg.quantity} ${leg.record.contractDescription.orEmpty()}"
            descriptionView.text = TextUtils.concat(spannable, " ", description)
            val formattedAmount = OrderPolicy.formatAmountWithCurrency(
                amount,
                leg.record.currency()
            )
            priceView.text = formattedAmount
            // An empty formatted amount hides the price bubble instead of showing an empty
            // background.
            priceView.isVisible = formattedAmount.isNotEmpty()
            priceView.setBackgroundResource(priceBackgroundId)
            priceView.setTextColor(color)
        }
    }

    private val legs = mutableListOf<Leg>()

    fun bindLeg(holder: LegViewHolder, position: Int) {
        holder.bind(legs[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LegViewHolder {
        return LegViewHolder(this, parent)
    }

    /**
     * The leg is removed from the list before notifyItemRemoved so the item count already matches;
     * the listener receives the removed record's conidExch string.
     */
    private fun onDeleteClicked(position: Int) {
        val record = legs.removeAt(position).record
        m_onDeleteLegClickedListener(record.conidExch())
        notifyItemRemoved(position)
    }

    private fun onSizeDecreased(position: Int) {
        val leg = legs[position]
        // Quantity never drops below 1 here. At 1, a minus tap changes nothing and fires no
        // callback; at 3, it becomes 2 and the listener gets the descriptor with 2.
        if (leg.quantity > 1) {
            leg.quantity -= 1
            m_onLegSizeChangeListener(leg.record.contractDescriptor(), leg.quantity)
            notifyItemChanged(position)
        }
    }

    private fun onSizeIncreased(position: Int) {
        val leg = legs[position]
        // No upper bound is applied; each tap adds one and reports the new total.
        leg.quantity += 1
        m_onLegSizeChangeListener(leg.record.contractDescriptor(), leg.quantity)
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return legs.size
    }

    override fun onBindViewHolder(holder: LegViewHolder, position: Int) {
        bindLeg(holder, position)
    }

    /**
     * Legs are compared by identity in lookups such as indexOf; quantity is changed in place by
     * the size buttons.
     */
    class Leg(
        val record: Record,
        val mode: ImpactOptionChainSubscription.Mode,
        var quantity: Int
    )

    fun setLegs(legs: List<Leg>) {
        this.legs.clear()
        this.legs.addAll(legs)
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the first leg whose record equals the given one; an unknown record does
     * nothing.
     */
    fun refreshLeg(record: Record) {
        legs.firstOrNull { it.record == record }
            ?.let { notifyItemChanged(legs.indexOf(it)) }
    }
}
