/*
 * Hosts the post-trade fragment, passing it the launch extras as arguments and setting itself as
 * the fragment's provider once it is registered. Dismissal goes back, and finishing bumps the
 * order-submit counter.
 */
package sab.gt.impact.orders.posttrade

import androidx.fragment.app.Fragment
import app.activity.base.BaseActivity
import trading.activity.orders.BasePostTradeExperienceActivity
import app.shared.activity.base.BaseSubscription
import shared.app.CounterMgr

class ImpactPostTradeExperienceActivity :
    BasePostTradeExperienceActivity<ImpactPostTradeExperienceFragment>(),
    ActivityHost {

    override fun activity(): BaseActivity<*> = this

    override fun createFragment() =
        ImpactPostTradeExperienceFragment.create().apply {
            arguments = intent.extras
        }

    override fun allowShowNavMenu() = false

    /**
     * The double-bang throws if no fragment exists yet.
     */
    override fun getSubscription(): BaseSubscription = fragment()!!.getOrCreateSubscription()

    override fun onDismiss() {
        this.onBackPressed()
    }

    override fun onPause() {
        super.onPause()

        // Counting only when finishing keeps ordinary pauses, such as switching apps, from raising
        // the counter.
        if (isFinishing) {
            CounterMgr.increaseCount(CounterMgr.CounterType.ORDER_SUBMIT)
        }
    }

    override fun supportsWideScreen() = true

    override fun registerFragment(childFragment: Fragment) {
        super.registerFragment(childFragment)

        (fragment() as ImpactPostTradeExperienceFragment).m_provider = this
    }
}
