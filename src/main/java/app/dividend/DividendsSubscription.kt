/*
 * Loads the dividend adjustments for one contract id and feeds them to a DividendsFragment.
 * subscribe sends a tag request, and each reply is moved to the UI thread and appended to the
 * accumulated list. Only that batch is shown on the currently bound fragment. A fragment that
 * binds later gets the whole list, or a loading state if nothing has arrived, and unsubscribe
 * empties the list.
 */
package app.dividend

import control.Control
import dividends.ContractAdjustment
import app.activity.base.ActivityHost
import sab.gt.impact.dividends.DividendsFragment
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import shared.app.BaseTwsPlatform

class DividendsSubscription(conIdEx: String, key: SubscriptionKey) : ActivityStateHost(key) {

    private val conId: String = conIdEx
    private val dividends: MutableList<ContractAdjustment> = ArrayList()

    fun onDividendsReceived(list: List<ContractAdjustment>?) {
        BaseTwsPlatform.runOnUiThread { this.appendDividends(list) }
    }

    private fun appendDividends(list: List<ContractAdjustment>?) {
        dividends.addAll(list!!)
        val f = fragment
        if (f is DividendsFragment) {
            f.displayDividends(list)
        }
    }

    override fun onFragmentBinding(fragment: ActivityHost) {
        super.onFragmentBinding(fragment)
        // The fragment is cast without a check, so only a DividendsFragment may bind to this
        // subscription.
        if (!dividends.isEmpty()) {
            (fragment as DividendsFragment).displayDividends(dividends)
        } else {
            (fragment as DividendsFragment).displayLoading()
        }
    }

    override fun subscribe() {
        Control.getTwsControl().sendTagRequest(conId) { list -> this.onDividendsReceived(list) }
    }

    override fun unsubscribe() {
        dividends.clear()
    }
}
