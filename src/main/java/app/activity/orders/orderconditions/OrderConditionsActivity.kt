/*
 * Hosts one OrderConditionsFragment in an activity that is started for a result. Callers go
 * through launch, which packs the params into the intent; createFragment then passes those intent
 * extras to the fragment. Config menu queries are forwarded to the fragment.
 */
package app.activity.orders.orderconditions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import app.activity.base.BaseActivity
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.PageConfigContext

class OrderConditionsActivity : BaseSingleFragmentActivity<OrderConditionsFragment>() {

    companion object {

        @JvmStatic
        fun startForResult(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            params: OrderConditionsFragmentParams,
            finishBeforeTransition: Boolean
        ) {
            launch(context, launcher, params, finishBeforeTransition)
        }

        fun launch(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            params: OrderConditionsFragmentParams,
            finishBeforeTransition: Boolean
        ) {
            val intent = Intent(context, OrderConditionsActivity::class.java)
            // The transparent extra is added only when the caller asks to finish before the
            // transition.
            if (finishBeforeTransition) {
                intent.putExtra("sab.gt.activity.transparent", true)
            }
            // createFragment passes this extras bundle to the fragment unchanged.
            intent.putExtra(
                "ORDER_CONDITIONS_PARAMS",
                params
            )
            launcher.launch(intent)
        }
    }

    override fun supportsTheming(): Boolean = true
    override fun supportsWideScreen(): Boolean = true

    override fun enableImpactTradeLaunchpad() = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The container type is set before super.onCreateGuarded, so the choice is already in
        // place when the base class runs its own create steps.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateGuarded(savedInstanceState)
    }

    override fun createFragment(): OrderConditionsFragment {
        return OrderConditionsFragment.newInstance(intent.extras)
    }

    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back
    override fun allowShowNavMenu() = false
    /**
     * The title bar's back control behaves the same as the system back action.
     */
    override fun onNavMenuClick(view: View) {
        onBackPressed()
    }

    override fun configItemsPresent(): Boolean {
        // Reports no config items while no fragment is attached.
        return fragment()?.configItemsPresent() ?: false
    }

    override fun configItemsList(): List<PageConfigContext> {
        // Null entries from the fragment are dropped, and a missing fragment or list gives an
        // empty list.
        return fragment()?.configItemsList()?.filterNotNull() ?: emptyList()
    }

}
