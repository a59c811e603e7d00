/*
 * Inflates a layout holding one RecyclerView and fills it with order status rows from
 * OrderStatusAdapter, separated by a themed divider. The screen takes no live data: its create
 * step adds nothing, and the subscription factory hands back the shared null subscription.
 */
package sab.gt.impact.orders.orderstatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONException
import app.orderstatus.OrderStatusAdapter
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription

class ImpactOrderStatusDescriptionFragment : BaseFragment<BaseSubscription>() {

    /**
     * Left empty, so creation adds no setup of its own.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_order_status_description_fragment, container, false)

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.order_status_definitions).apply {
            adapter = OrderStatusAdapter()
            addItemDecoration(
                DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL).apply {
                    // The double-bang throws NullPointerException if the divider drawable can't be
                    // resolved, rather than drawing no divider.
                    setDrawable(AppCompatResources.getDrawable(view.context, R.drawable.impact_preference_list_divider)!!)
                }
            )
        }
    }

    /**
     * Every key and extraData value gets the same null subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION
}
