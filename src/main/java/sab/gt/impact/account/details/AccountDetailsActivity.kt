package sab.gt.impact.account.details

import android.os.Bundle
import app.activity.base.BaseActivity
import app.activity.base.BaseSingleFragmentActivity

/**
 * Single-fragment host of the Impact account details screen.
 */
class AccountDetailsActivity : BaseSingleFragmentActivity<AccountDetailsFragment>() {

    override fun allowShowNavMenu() = false

    override fun createFragment() = AccountDetailsFragment().apply { arguments = intent.extras }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(savedInstanceState)
        twsToolbars.forEach { toolbar -> toolbar.getNavigationView()?.setOnClickListener { onBackPressed() } }
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false
}
