/*
 * Shared helper a quotes fragment delegates to for its subscription lookup, row-click filtering,
 * finishing its activity and listening for company logos. It reads flags from the fragment's
 * arguments bundle. loadLogos must run before getShowLogos can return true, and unloadLogos
 * removes the same listener instance that loadLogos added. When a logo loads, the listener redraws
 * the fragment's current adapter.
 */
package app.activity.quotes

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import control.Control
import app.quotes.QuotesTableRow
import ixrivik.IxriVik
import sab.gt.shared.logos.CompanyLogoLoader

class QuotesLogic(m_fragment: BaseQuotesFragment<*>) {

    val fragment: BaseQuotesFragment<*> = m_fragment
    private var showLogos = false
    /**
     * Kept as one field so the same instance goes to addListener and removeListener. The
     * callback's arguments are ignored and every row of whatever adapter the fragment shows at
     * that moment is redrawn.
     */
    val logoListener = IxriVik.LoaderListener { _, _ ->
        val adapter = fragment.currentAdapter
        adapter?.notifyDataSetChanged()
    }

    fun getOrCreateSubscription(): QuotesSearchSubscription {
        // Reuses the subscription the fragment finds, or else creates one keyed with the layout id
        // from its arguments. In both cases the current arguments are then restored into it.
        var subscription = fragment.locateSubscription() as QuotesSearchSubscription?
        if (subscription == null) {
            val arguments = fragment.arguments
            subscription = QuotesSearchSubscription(
                fragment.createSubscriptionKey(),
                arguments?.getString("sab.gt.layout_id")
            )
        }
        subscription.restoreFromBundle(fragment.arguments)
        return subscription
    }

    fun getShowLogos(): Boolean {
        return showLogos
    }

    fun finishIfNotKeepActivity() {
        // A missing KEEP_ACTIVITY flag reads as false, so the activity finishes unless told to
        // stay. requireArguments throws if there are no arguments.
        if (!fragment.requireArguments().getBoolean("sab.gt.quotes.KEEP_ACTIVITY", false)) {
            val activity: Activity? = fragment.activity
            activity?.finish()
        }
    }

    fun handleItemClick(
        position: Int,
        adapter: RecyclerView.Adapter<*>,
        function: (position: Int, adapter: RecyclerView.Adapter<*>) -> Unit
    ) {
        // The cast throws for any adapter that is not a QuotesAdapter. A null row at this position
        // ends the click silently.
        val item = (adapter as QuotesAdapter).getSortedRow(position) as QuotesTableRow?

        if (item == null) {
            return
        }

        // in restricted mode selected rows ignore clicks
        if (!Control.getInstance().getCacheManager().isRestrictedQuotesMode() || !item.isSelected()) {
            // Outside restricted mode every row passes. Inside it, only rows that are not selected
            // reach the callback.
            function(position, adapter)
        }
    }

    fun loadLogos() {
        // A missing flag reads as false, so no listener is added.
        showLogos = fragment.requireArguments().getBoolean("sab.gt.show_logos")
        if (showLogos) {
            CompanyLogoLoader.getInstance().addListener(logoListener)
        }
    }

    fun unloadLogos() {
        // Called whether or not loadLogos added the listener.
        CompanyLogoLoader.getInstance().removeListener(logoListener)
    }

    companion object
}
