/*
 * Base for the converter's currency picker screens. It inflates a recycler list and feeds the
 * subscription owned by ImpactCurrencyConverterActivity to the subclass, which supplies the
 * adapter, layout manager, selection handling and refresh logic. Taps arrive through
 * m_clickListener, which drops null picks before calling onCurrencySelected. refreshData reposts
 * to the UI thread and refreshes only while the fragment is added. The toolbar's expanded state is
 * saved under "toolbar_expanded" and restored when the view is created, defaulting to expanded.
 */
package sab.gt.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import control.Control
import app.currency.CashBalance
import app.activity.base.BaseFragmentActivity.ToolbarBehavior
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import utils.MessageUtils

abstract class ImpactConverterSelectorFragment<T : RecyclerView.Adapter<*>> : ImpactConverterBaseFragment() {
    lateinit var m_recyclerView: RecyclerView

    /**
     * Returned by toolbarExpanded; true unless saved state records a collapsed toolbar.
     */
    var m_toolbarExpanded = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.impact_converter_to_from, container, false)
        m_recyclerView = v.findViewById(R.id.recycler)

        val activity = activity
        // Under any other activity the list gets no adapter or layout manager and only an error is
        // logged.
        if (activity is ImpactCurrencyConverterActivity) {
            m_recyclerView.adapter = adapter(activity.subscription)
            m_recyclerView.layoutManager = layoutManager()

            savedInstanceState?.let {
                m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
            }
        } else {
            MessageUtils.logError("ImpactConverterSelectorFragment onCreateViewGuarded() activity is not ImpactCurrencyConverterActivity")
        }

        return v
    }

    interface ClickListener {
        fun onCurrencyPicked(currency: CashBalance?)
    }

    /**
     * Passed to adapters; a null currency is ignored, so subclasses only ever receive a real pick.
     */
    val m_clickListener: ClickListener = object : ClickListener {
        override fun onCurrencyPicked(currency: CashBalance?) {
            currency?.let { onCurrencySelected(it) }
        }
    }

    abstract fun adapter(subscription: ImpactCurrencyConverterSubscription): T

    abstract fun layoutManager(): RecyclerView.LayoutManager

    abstract fun onCurrencySelected(currency: CashBalance)

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        // Nothing is saved when there is no collapser, so restoring then falls back to expanded.
        baseActivity?.twsToolbarCollapser?.let {
            outState.putBoolean("toolbar_expanded", it.isExpanded)
        }
    }

    override fun refreshData() {
        val activity = activity
        if (activity != null && activity is ImpactCurrencyConverterActivity) {
            activity.runOnUiThread {
                // isAdded is checked inside the posted block because the fragment may be detached
                // by the time it runs.
                if (isAdded) refreshAdapter(activity.subscription)
            }
        }
    }

    abstract fun refreshAdapter(subscription: ImpactCurrencyConverterSubscription)

    override fun toolbarBehavior(): ToolbarBehavior? {
        return when {
            // With a single account the toolbar shrinks; with several it keeps its size.
            Control.getInstance().allocationHolder.isSingleAccount ->
                ToolbarBehavior.SHRINK
            else ->
                ToolbarBehavior.NONE
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // These screens subscribe to nothing themselves; all their data comes from the activity's
        // subscription.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun toolbarExpanded(): Boolean? {
        return m_toolbarExpanded
    }
}
