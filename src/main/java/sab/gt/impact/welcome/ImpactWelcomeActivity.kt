/*
 * Hosts the welcome screen as a LorvaVia activity whose content comes from
 * ImpactWelcomeHostFragment, and sets up its theme and a fullscreen window with a transparent
 * status bar. Back key presses are caught in onKeyDown and turned into an exit confirmation dialog
 * through managed-dialog id 2, so the base back handling is left empty. In the not-logged-in
 * startup path, the current mode proceeds with a callback that opens the promotion sheet only in
 * promotion-notification mode. The companion starter passes a flag that makes the first creation
 * also launch the sign-up screen.
 */
package sab.gt.impact.welcome

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import app.root.UiHelper
import control.AllowedFeatures
import app.activity.base.CollapseController
import sab.gt.activity.lorvavia.LorvaViaActivity
import sab.gt.activity.promotion.PromotionBottomSheetDialogFragment
import sab.gt.app.R
import sab.gt.app.TwsApp
import sab.gt.impact.welcome.signup.SignUpActivity
import shared.app.AppStartupParamsMgr
import app.shared.util.BaseUIUtil
import utils.MessageUtils

class ImpactWelcomeActivity : LorvaViaActivity<ImpactWelcomeHostFragment>() {

    override fun createHostFragment() = ImpactWelcomeHostFragment()

    /**
     * Returns a task for the startup mode to run, or null when no extra action is needed; only
     * PROMOTION_NOTIFICATION yields one.
     */
    private fun callbackForNonLoginStartupMode(): Runnable? {

        when(AppStartupParamsMgr.getStartupMode()) {

            AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION -> {

                return Runnable {

                    // open 'promotion' dialog window
                    PromotionBottomSheetDialogFragment.showWithAppOpenParams(supportFragmentManager)
                }
            }
            else -> {}
        }

        return null
    }

    /**
     * Customizes theme.
     */
    override fun getThemeId(): Int {
        return if (AllowedFeatures.isNonStandardBuild()) {
            R.style.Theme_ImpactBase_Dark_AlvoNor
        } else {
            R.style.Theme_ImpactBase_Dark_Impact
        }
    }

    override fun setupBackPressed() {
        // back key is handled in onKeyDown
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // exit confirmation dialog
                showDialog(2)
                // Returning true consumes the key so the default back behaviour does not also run.
                return true
            }
            else -> {}
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {

        when(id) {
            // Id 2 matches the showDialog call in onKeyDown; any other id falls through to the
            // base activity.
            2 ->
                return UiHelper.createExitDialog(this)
            else -> {}
        }

        return super.onCreateDialog(id, args)
    }

    override fun allowedToShow(): Boolean {
        // Attempts to finish a pending collapse first; its outcome does not affect the result,
        // which depends only on app readiness and not shutting down.
        CollapseController.getInstance().tryCompleteCollapse(this)
        return TwsApp.isReady() && !BaseUIUtil.isShuttingDown
    }

    override fun processNotLoggedInStartupMode(currentMode: AppStartupParamsMgr.StartupMode) {
        // For modes other than promotion notification the callback passed here is null.
        currentMode.proceedInMode(this, callbackForNonLoginStartupMode())
    }

    override fun bindToLoginSubscription() = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()
        // Lays content out behind the status bar, which the next line makes transparent, so the
        // welcome screen draws edge to edge.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT

        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!BaseUIUtil.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreateGuarded(savedInstanceState)

        // Checked only on a fresh creation, so a configuration change or restore does not launch
        // sign-up a second time.
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra(OPEN_SIGN_UP, false)) {
                MessageUtils.logWithFlag("ImpactWelcomeActivity.onCreateGuarded: request to start SignUp screen", true)
                startActivity(SignUpActivity.createIntent(this))
            }
        }
    }

    companion object {
        /**
         * Intent extra key read in onCreateGuarded; an absent extra counts as false.
         */
        private const val OPEN_SIGN_UP = "sab.gt.app.regam.open.sing_up"

        /**
         * Starts [ImpactWelcomeActivity]
         *
         * @param context - target context
         * @param openSignUp - whether should try to open "sign-up" screen
         */
        @JvmStatic
        @JvmOverloads
        fun startActivity(context: Context, openSignUp: Boolean = false) {

            context.startActivity(Intent(context, ImpactWelcomeActivity::class.java).apply {
                putExtra(OPEN_SIGN_UP, openSignUp)
            })
        }
    }
}
