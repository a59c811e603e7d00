/*
 * Drives the login button on a partner-branded login screen. It may first ask for a region, then
 * either asks the login subscription for a deep-link URL and opens it in the external app, or
 * shows the help screen when that app is not installed. Until a paid login has been recorded, the
 * deep link goes through ImpactLoginHelpActivity instead of being started directly. The companion
 * also reads returning deep links for the listed schemes and stores their path, without the
 * leading slash, as the "tk" entry of the caller's map.
 */
package sab.gt.impact.login

import android.content.Intent
import android.net.Uri
import android.view.View
import app.client.Client
import app.shared.activity.login.LoginScreen
import sab.gt.shared.auth.token.AuthRegion
import app.shared.persistent.AppConfig
import app.shared.util.AppInstallUtils
import app.alratix.SimulatedLoginScreen
import text.CoreUtils
import utils.BaseLogger
import utils.MessageUtils

class ImpactHsbcLoginLogic(provider: LoginScreen) : SimulatedLoginScreen(provider) {

    companion object {
        /**
         * Deep-link schemes that extractToken accepts as carrying a token.
         */
        private val schemes = arrayOf("comhsbchsbcuaeworldtrader", "mauth")
        private val logger = BaseLogger("HsbcLoginActLogic.")

        fun getSchemes(): Array<String> {
            return schemes
        }

        /**
         * The route depends on AppConfig's paid-was-logged flag. Once it is set, the URL opens
         * directly in whatever app handles it. Before that, the intent is handed to the help
         * screen, which launches it from its primary button.
         */
        private fun openDeeplink(logic: ImpactHsbcLoginLogic, url: String) {
            val paidWasLogged = AppConfig.instance.getPaidWasLogged()

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            logger.log("Start deeplink:" + url + " " + if (!paidWasLogged) ":first login: opening Help Screen" else "", true)
            if (paidWasLogged) {
                logic.host.fragmentActivity.startActivity(intent)
            } else {
                ImpactLoginHelpActivity.startActivity(logic.host.fragmentActivity, intent)
            }
        }

        fun extractToken(action: Uri, outToken: MutableMap<String, String>) {
            if (outToken.containsKey("tk")) { //already has token
                return
            }

            for (authScheme in getSchemes()) {
                if (MessageUtils.equalsIgnoreCaseSafe(action.scheme, authScheme)) {
                    val authority = action.path
                    if (CoreUtils.isNotBlank(authority)) {
                        // ignore host in the link
                        // strip first leading "/"
                        if (authority != null) {
                            outToken["tk"] = authority.replaceFirstChar { "" }
                        }
                        return
                    }
                }
            }
        }
    }

    override fun onLoginClicked(loginButton: View) {
        val hsbcShowRegionSelector = AppConfig.instance.getPartnerShowRegionSelector()
        // The region selector comes first: with the partner flag on and no default region, login
        // waits until a region is picked.
        if (hsbcShowRegionSelector && AuthRegion.getDefault().isNone) {
            host.showRegionSelector()
            return
        }
        if (AppInstallUtils.isAppInstalled()) {
            Client.instance().loginSubscription.startIbrokerDhLogin { url ->
                openDeeplink(this, url)
            }
        } else {
            ImpactLoginHelpActivity.startActivity(host.fragmentActivity, null)
        }
    }

    /**
     * Empty override, so the button state is never refreshed here.
     */
    override fun refreshLoginButtonState() {}

}
