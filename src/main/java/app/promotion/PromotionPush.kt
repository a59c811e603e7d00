/*
 * Requests push registration only after an upgrade and only while the push id has not been
 * reported to telemetry; the outcome is just recorded, as an analytics event on success or a
 * logged error on failure.
 */
package app.promotion

import app.push.PushRegistrationManager
import shared.app.Analytics
import shared.app.BaseTwsPlatform
import app.shared.persistent.AppConfig
import utils.MessageUtils

abstract class PromotionPush {
    companion object {

        @JvmStatic
        fun registerIfNeeded() {
            // Both conditions must hold, so a non-upgrade state or an already reported push id
            // skips registration entirely.
            if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE && !AppConfig.instance.getPushIdToTelemetryReported()) {
                PushRegistrationManager.getInstance().register(object : PushRegistrationManager.RegistrationListener {
                    override fun onSuccess(result: PushRegistrationManager.PushRegistrationResult?) {
                        Analytics.logEvent(Analytics.Event.FIREBASE_NEW_TOKEN)
                    }

                    override fun onError(error: String?) {
                        MessageUtils.logError("PromotionPushManager.registerForPushIfNeeded() error = $error")
                    }
                })
            }
        }
    }
}
