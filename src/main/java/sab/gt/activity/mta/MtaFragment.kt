/*
 * Hosts an MtaController that is created in onViewCreatedGuarded, with this fragment as its view
 * and the subscription as its host. Afterwards every lifecycle, activity-result, dialog, key and
 * MtaView callback is forwarded to it. Until then the controller is null, so these calls do
 * nothing or fall back to base behaviour.
 */
package sab.gt.activity.mta

import alerts.AlertInfo
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.compat.AndroidResources
import app.mta.MtaController
import app.mta.MtaHost
import app.mta.MtaView
import app.activity.base.BaseActivity
import app.activity.base.BaseFragment
import sab.gt.activity.main.RootContainerActivity
import app.activity.navmenu.NavMenuController
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import app.shared.ui.TwsToolbar
import app.shared.util.BaseUIUtil
import mta.subscription.MtaSubscription

class MtaFragment : BaseFragment<MtaSubscription>(), MtaView, RootContainerActivity.RootFragment, ConfigMenuProvider {
    /**
     * Null until onViewCreatedGuarded runs; every use goes through a safe call.
     */
    private var controller: MtaController? = null

    override fun loggerName(): String = "MtaFragment"

    /**
     * True when the arguments bundle or the open_in_root flag is absent; only an explicit false
     * makes this a non-root screen.
     */
    override fun isNavigationRoot(): Boolean = arguments?.getBoolean("open_in_root") != false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): MtaSubscription {
        return MtaSubscription(key)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reuses an existing root view when the base class returns one instead of inflating again.
        return rootView() ?: inflater.inflate(R.layout.mta, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        controller = object : MtaController(this@MtaFragment, subscription()) {
            // A dismissed alert is handed to NavMenuController as a back press, only when
            // activityIfSafe returns an activity.
            override fun onAlertDismissed() {
                activityIfSafe?.let {
                    NavMenuController.handleBackPress(4, it, (it as BaseActivity<*>).navigationDrawer())
                }
            }
        }
        // Root screens get the root toolbar navigation icon, others a back arrow.
        accessor()?.setNavigationType(if (isNavigationRoot()) TwsToolbar.rootNavigationType() else TwsToolbar.NavDefaultDrawable.BACK)
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        controller?.saveState(outState)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        controller?.resumeAlert()
    }

    override fun onPauseGuarded() {
        // The alert is paused before the base pause; on destroy it is reset after the base call,
        // then the keyboard is hidden.
        controller?.pauseAlert()
        super.onPauseGuarded()
    }

    override fun onDestroyGuarded() {
        super.onDestroyGuarded()
        controller?.resetAlert()
        activity?.let { BaseUIUtil.hideKeyboardForActivity(it) }
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        controller?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateDialog(i: Int, bundle: Bundle?, activity: Activity): Dialog? {
        // Falls back to the base dialog when there is no controller or it builds none.
        return controller?.buildDialog(i, activity) ?: super<BaseFragment>.onCreateDialog(i, bundle, activity)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns false, leaving the key unhandled, when there is no controller.
        return controller?.handleBack(keyCode) ?: false
    }

    override fun navigateAway(runnable: Runnable?): Boolean {
        // The runnable is passed to processAlert and also run here only when that call returns
        // true; true is returned either way.
        if (controller?.processAlert(false, runnable) == true) {
            runnable?.run()
        }
        return true
    }

    override fun supportsWideScreen(): Boolean = false

    override fun isPrivacyModeToggleEnabled(): Boolean = false

    override fun subscription(): MtaHost {
        // Casts the base subscription to MtaHost, which requires the MtaSubscription built by
        // createSubscription to implement it.
        return super.getOrCreateSubscription() as MtaHost
    }

    override fun configItemsPresent(): Boolean = allowFeedback()

    override fun allowNotificationsOnToolbar(): Boolean = false

    override fun getTitle(): String = AndroidResources.getString(R.string.TRADING_ASSISTANT)

    override fun addContract() {
        controller?.openSelectionScreen()
    }

    override fun alertSubmited() {
        controller?.showCurrentAlert()
    }

    override fun updateFromAlertInfo(alertInfo: AlertInfo?) {
        controller?.setAlert(alertInfo, true)
    }
}
