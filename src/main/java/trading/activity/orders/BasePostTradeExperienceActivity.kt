/*
 * Base for full-screen, themed single-fragment post-trade screens that restart on a new intent and
 * turn off SMS ads and navigation CES.
 */
package trading.activity.orders

import android.content.Intent
import android.os.Bundle
import app.activity.base.BaseSingleFragmentActivity

abstract class BasePostTradeExperienceActivity<U : BasePostTradeExperienceFragment<*>> : BaseSingleFragmentActivity<U>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Fullscreen is requested before the base class setup runs.
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)
        // A new intent is not applied in place: this instance finishes and a new one starts with
        // that intent.
        finish()
        startActivity(intent)
    }

    override fun allowSmsToLorvaViaAds(): Boolean {
        return false
    }

    override fun canShowNavigationCes(): Boolean {
        return false
    }
}
