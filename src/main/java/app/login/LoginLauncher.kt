/*
 * Opens the native login screen on request from a web page. handleOpenLogin reacts only to the
 * "open_login" event: it posts work to the platform, collapses the activity stack back to the base
 * activity, and a LoginCallback then calls openLogin with the original message. openLogin chooses
 * between a plain login and one that authenticates at once with the credential and token from the
 * message's data object.
 */
package app.login

import android.app.Activity
import com.connection.auth2.XYZSessionTokenType
import app.config.AppServices
import org.json.JSONObject
import app.activity.base.CollapseController
import sab.gt.activity.image.BaseStartupActivity
import app.shared.activity.base.ActivityEventHandler
import shared.app.AppStartupParamsMgr
import shared.app.BaseTwsPlatform
import security.SecretMasker
import text.CoreUtils
import utils.BaseLogger
import utils.StringHelper

abstract class LoginLauncher {
    companion object {
        private val LOG = BaseLogger("SignupLogic->")

        /**
         * Ready once the top activity's class equals the configured base activity class; login is
         * opened only when that activity reports it is finishing.
         */
        private class LoginCallback(private val rawMessage: JSONObject) : ActivityEventHandler {
            override fun isActivityReady(topActivity: Activity): Boolean {
                return CoreUtils.objectsEqual(
                    topActivity.javaClass,
                    AppServices.instance().baseActivity()
                )
            }

            override fun onActivityStateChanged(topActivity: Activity, isFinishing: Boolean) {
                if (isFinishing) {
                    LoginLauncher.openLogin(rawMessage, topActivity)
                }
            }
        }

        fun openLogin(message: JSONObject?, topActivity: Activity) {
            val data = message?.optJSONObject("data")
            val credential = data?.optString("credential")
            val token = data?.optString("token")
            // Logs when exactly one of the two is present; for example, credential "abc" with
            // token "" is logged and then falls through to the plain login below.
            if ((CoreUtils.isNotEmpty(credential) && CoreUtils.isEmpty(token) || CoreUtils.isNotEmpty(token) && CoreUtils.isEmpty(credential)))
                LOG.err("openLogin: credential OR token is missing, credential=${SecretMasker.mask(credential)} & token=${SecretMasker.mask(token)}")
            if (CoreUtils.isNotEmpty(credential) && CoreUtils.isNotEmpty(token)) {
                val maskedCredential = SecretMasker.mask(credential)
                val maskedToken = SecretMasker.mask(token)
                LOG.log("openLogin: with credential=$maskedCredential & token=$maskedToken", true)
                // Resets the startup params before authenticating; both values are Base64-encoded
                // and sent with the SOFT_TOKEN mask id.
                AppStartupParamsMgr.reset()

                BaseStartupActivity.startLoginActivityAndAuthenticate(
                    topActivity,
                    false,
                    StringHelper.textToBase64(credential),
                    StringHelper.textToBase64(token),
                    XYZSessionTokenType.SOFT_TOKEN.xyzMaskId()
                )
            } else {
                // Reached for a null message, missing data, or when either value is empty.
                LOG.log("openLogin", true)
                BaseStartupActivity.startLoginActivity(topActivity, false)
            }
        }

        fun handleOpenLogin(rawMessage: JSONObject, event: String?, activity: Activity?): String? {
            if (event == "open_login") {
                BaseTwsPlatform.post {
                    if (activity != null) {
                        // Collapse to the base activity, then open login from the callback
                        CollapseController.getInstance().collapseToWithResult(
                            activity,
                            AppServices.instance().baseActivity(), LoginCallback(rawMessage), CollapseController.CollapseResult(null, -1, -1))
                    }
                }
            }
            // Returns null for every event, including the ones it ignores.
            return null
        }
    }
}
