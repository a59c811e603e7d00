/*
 * Hosts Gen2WebViewFragment, passing it the launch intent extras as arguments, and changes
 * activity behavior by startup mode and by the SSO action in the fragment's init data. In email
 * verification mode it uses the signup title layout, skips base title setup, hides the feedback
 * button and makes the toolbar done button finish the web app. On finish, the startup mode is
 * cleared only when it asks for a reset on container close and the fragment confirms the email
 * verification reset.
 */
package sab.gt.activity.melneno.restapiwebapp.am

import android.app.Dialog
import android.os.Bundle
import android.view.View
import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity
import app.shared.ui.TwsToolbar
import control.AllowedFeatures
import shared.app.AppStartupParamsMgr
import shared.app.AppStartupParamsMgr.StartupMode
import shared.app.AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.PageConfigContext
import sso.AssoAuthenticator
import ssoserver.SsoAction

open class Gen2WebViewActivity : RestWebAppActivity<Gen2WebViewFragment>()
{
	override fun createFragment() : Gen2WebViewFragment {
		return Gen2WebViewFragment().also {
			it.arguments=intent.extras
		}
	}
	
    /**
     * Read again on each access; it is null when there is no fragment or init data, and async
     * toasts are allowed only in that case.
     */
    private val ssoAction: SsoAction? get() {
		return fragment()?.webAppInitData()?.ssoAction
	}
    override fun allowAsyncDialogRecreate(): Boolean = false
    override fun allowAsyncToast(): Boolean = ssoAction==null
	override fun allowShowNavMenu(): Boolean = super.allowShowNavMenu() && ! AllowedFeatures.isImpactOnly()
	override fun configItemsList(): List<PageConfigContext>
		= fragment()?.configItemsList() ?: ArrayList()
	override fun customTitleLayoutId() =
		when {
			AppStartupParamsMgr.isStartupMode(StartupMode.EMAIL_VERIFICATION) -> R.layout.window_title_impact_signup
			else -> R.layout.window_title_nofyi_back_3dot
		} //when
    
    override fun dismissPageConfigurationDialog() {
		super.dismissPageConfigurationDialog()

    }
	override fun enableImpactTradeLaunchpad(): Boolean = false
	/**
	 * onFinish runs after the base finish, so the startup mode reset happens last.
	 */
	override fun finish() {
		super.finish()
		onFinish()
	}
	
	override fun onCreateDialog(dlgId: Int, args: Bundle?): Dialog? {
        return when(dlgId){
            // Dialog id 48 builds an SSO dialog whose dismiss callback finishes the web app; any
            // other id goes to the base class.
            48 -> AssoAuthenticator.createSsoDialogWithDismiss(this) { eventObj ->
                finishWebAppActivity()
            }
            else -> super.onCreateDialog(dlgId, args)
        }
    }
	
	override fun onCreateGuarded(savedInstanceState: Bundle?) {
		super.onCreateGuarded(savedInstanceState)
		if(AppStartupParamsMgr.isStartupMode(EMAIL_VERIFICATION)){
			twsToolbar?.findViewById<View>(R.id.done)?.apply {
				setOnClickListener {
					finishWebAppActivity()
				}
			}
		}
		// Called only after base creation and the done button wiring have finished.
		Gen2WebViewFragmentContainer.notifyActivityCreated()
	}
	
    open fun onFinish() {
        AppStartupParamsMgr.getStartupMode()?.apply {
            when {
                // Because apply is inline, this return leaves onFinish itself, so the startup mode
                // stays set.
                !resetOnCommonWebappContainerClose() -> return
            }
            // A null result (no fragment) or false leaves the startup mode unchanged.
            fragment()?.resetEmailVerificationMode()?.apply {
                if (this) {
                    AppStartupParamsMgr.resetStartupMode()
                }
            }
        }
    }
	
	override fun onResumeGuarded() {
		val ssoAction = ssoAction
		when {
			SsoAction.isPendingAccount(ssoAction)
				&& AppStartupParamsMgr.instance().isEmailVerification()
			-> {
				logger().warning("onResumeGuarded: finishing activity in Impact Email Verification mode with ${ssoAction}")
				finishWebAppActivity()
				// Returning here skips the base resume, so a pending account in email verification
				// never resumes the page.
				return
			}
		}
		super.onResumeGuarded()
	}

	override fun setupTitle() {
		if (!AppStartupParamsMgr.isStartupMode(StartupMode.EMAIL_VERIFICATION)) {
			super.setupTitle()
		}
	}
	override fun showFeedbackButton() = !AppStartupParamsMgr.isStartupMode(EMAIL_VERIFICATION) && super.showFeedbackButton()
	
	override fun titleImageForLeaf() = TwsToolbar.NavDefaultDrawable.CLOSE

}
