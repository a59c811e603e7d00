/*
 * Fills in the contract-details bottom-sheet header. It picks the layouts and the order-row
 * holder, and keeps a position counter and a today's P&L label in step with the mode and data
 * pushed by the header view model. createView must run before the update methods can reach their
 * views. Until then those views are null and the updates do nothing.
 */
package app.options.capabilities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.compat.AndroidResources
import control.AllowedFeatures
import app.activity.contractdetails.BottomSheetToHeaderViewModel.ContractDetails
import app.activity.contractdetails.BottomSheetToHeaderViewModel.OrderCounts
import app.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import sab.gt.activity.contractdetails4.BottomSheetHeaderView
import sab.gt.app.R

class TitleHeaderHolder (
    parentFragment: Fragment,
    listener: BottomSheetHeaderView.OnSelectListener
) : BottomSheetHeaderView(parentFragment, listener) {
    private var orderCounterView: TextView? = null
    private var pnlView: TextView? = null

    /**
     * The order row layout depends on whether the app runs in impact-only mode.
     */
    override fun getOrderRowLayoutId() = if (AllowedFeatures.isImpactOnly())
        R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row

    override fun createOrderRowHolder(view: View) = OrderRowHolder(view, false, null)

    override fun getOrdersTitle() = AndroidResources.getString(R.string.ORDERS_SLASH_TRADES)

    override fun updateOrdersSection(mode: TitleMode?, orderCounts: OrderCounts?) {
        orderCounterView?.apply {
            // The counter is shown only when counts exist and positions is above zero.
            visibility = if (orderCounts != null && orderCounts.positions > 0) View.VISIBLE else View.GONE
        }
        orderCounterView?.apply {
            // The text is set even while the counter is hidden. With null counts it becomes the
            // string "null", which then stays out of sight.
            text = orderCounts?.positions.toString()
        }
    }

    override fun updateItemSection(mode: TitleMode?, contractDetails: ContractDetails?) {
        pnlView?.apply {
            // The P&L label is visible only in POSITION and PARTITIONED_POSITION modes. A null
            // mode hides it.
            visibility = if (mode != TitleMode.POSITION && mode != TitleMode.PARTITIONED_POSITION) View.GONE else View.VISIBLE
        }
        // With no contract details the previous label text is kept.
        if (contractDetails != null) {
            pnlView?.apply {
                text = BottomSheetHeaderView.buildTodayLabel(contractDetails, pnlView?.context, false)
            }
        }
    }

    override fun getLayoutId() = R.layout.contract_details_3_bottom_sheet_header

    override fun createView(parent: ViewGroup): View {
        val view = super.createView(parent)
        orderCounterView = view.findViewById(R.id.order_counter)
        pnlView = view.findViewById(R.id.pnl)
        // The label starts hidden until updateItemSection sees a position mode.
        pnlView?.apply {
            visibility = View.GONE
        }
        return view
    }
}
