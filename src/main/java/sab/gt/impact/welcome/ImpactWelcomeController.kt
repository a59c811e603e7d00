/*
 * Drives the welcome screen as a child fragment controller: it creates ImpactWelcomeFragment,
 * registers itself as that fragment's listener when attached, and turns the three button taps into
 * navigation. Login taps set a flag in AppConfig and open the login activity, sign-up taps log
 * analytics and start a client login with a fixed address, and the LorvaVia tap routes by
 * activation state. Recovery is started only on a fresh creation, not when state is restored.
 */
package sab.gt.impact.welcome

import app.config.AppServices
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.lorvavia.LorvaViaModel
import app.lorvavia.RecoveryGate
import app.lorvavia.WelcomeSession
import lorvavia.LorvaViaFlowFactory
import lorvavia.LorvaViaPlatformAccessor
import AlvoVik.LorvaViaClient
import lorvavia2.LorvaViaChildFragmentController
import sab.gt.activity.lorvavia.LorvaViaFragmentController
import sab.gt.activity.lorvavia.LorvaViaHostFragment
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import sab.gt.activity.image.BaseStartupActivity
import shared.app.Analytics
import shared.app.BaseClient
import app.shared.persistent.AppConfig

class ImpactWelcomeController(
        savedInstanceState: Bundle?,
        hostFragment: LorvaViaHostFragment<*, *>,
        containerId: Int
) : LorvaViaChildFragmentController(savedInstanceState, hostFragment, containerId), ImpactWelcomeFragment.FragmentListener {

    init {
        if (savedInstanceState == null) {
            LorvaViaFragmentController.startRecoveryIfNeeded(hostFragment.requireContext())
        }
    }

    override fun getTransactionPrefix(): String = WelcomeSession.tag

    override fun onLorvaViaClicked() {

        // Checks activation through a platform accessor built on the app services, passing the
        // model's debug mode.
        val lorvaViaAppActivated = LorvaViaClient.isAppActivatedLite2(LorvaViaModel.isDebugMode(), LorvaViaPlatformAccessor(AppServices.getInstance().services))

        log.debug("ImpactWelcomeController.onLorvaViaClicked() - ibKesActivated = $lorvaViaAppActivated")

        if (lorvaViaAppActivated) {
            // An activated app goes straight to the challenge flow, launched from the host
            // fragment.
            LorvaViaFlowFactory.launchChallengeFromFragment(host)
        } else {
            // When not activated, the checks run in priority order: UUID recovery first, then the
            // blocked-recovery screen, and otherwise the enable-user flow.
            if (AppConfig.instance.shouldShowUuidRecovery()) {
                LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(host, true)
            } else if (RecoveryGate.isBlocked(lorvaViaAppActivated)) {
                IxneDexActivity.startIxneDexActivity(host.requireContext(), true)
            } else {
                LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(host.requireContext(), false)
            }
        }
    }

    override fun refreshUi() {

    }

    override fun onLoginClicked() {
        AppConfig.instance.rtaoWelcomeScreen = true
        Analytics.logEvent(Analytics.Event.LOGIN_TAPPED)
        BaseStartupActivity.startLoginActivity(host.requireActivity(), false)
    }

    override fun onPauseInternal() {}

    override fun onFragmentAttached(fragment: Fragment, savedInstanceState: Bundle?) {
        // The cast assumes only ImpactWelcomeFragment is attached to this container, as
        // createScreenFragment supplies.
        bindFragment(fragment as ImpactWelcomeFragment, savedInstanceState)
    }

    override fun createScreenFragment() = ImpactWelcomeFragment()

    override fun createModel() = resourceHelper.getSettingsModel(transactionId)

    fun bindFragment(fragment: ImpactWelcomeFragment, savedInstanceState: Bundle?) {
        // Links the fragment's button callbacks back to this controller; until this runs, the
        // fragment's null-safe calls drop every tap.
        fragment.fragmentListener = this
    }

    override fun onSignUpClicked(caption: CharSequence) {

        // The button caption is logged as the event parameter, so the recorded value follows
        // whatever text the button displays.
        Analytics.logEventWithParam(Analytics.Event.SIGN_UP, caption.toString())
        Analytics.logEvent(Analytics.Event.SIGN_UP_TAPPED)

        BaseClient.getInstance().loginWithUser("https://www.broker.example/ebroker/")
    }
}
