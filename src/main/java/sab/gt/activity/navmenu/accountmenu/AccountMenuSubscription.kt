/*
 * Connects a NavMenuLinksLogic helper to the hosting fragment when that fragment is a LinksHost.
 * The helper is initialised once per subscription with the linksType in a bundle, by whichever
 * comes first once both a host and a subscription exist.
 */
package sab.gt.activity.navmenu.accountmenu

import android.app.Activity
import androidx.core.os.bundleOf
import app.activity.base.ActivityHost
import app.activity.navmenu.NavMenuLinksLogic
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.links.LinksHost

class AccountMenuSubscription(key: BaseSubscription.SubscriptionKey, val helper: NavMenuLinksLogic, private val linksType: String) : BaseSubscription(key, true) {

    private var linksAttached = false

    fun attachLinks() {
        // The flag limits init to one call per subscription, and onUnsubscribe clears it so the
        // next subscribe initialises again.
        if (linksAttached) return
        (fragment as? LinksHost)?.run {
            helper.init(this, bundleOf("sab.gt.activity.links.linksType" to linksType))
            linksAttached = true
        }
    }

    override fun onSubscribe() {
        attachLinks()
    }

    override fun onUnsubscribe() {
        linksAttached = false
    }

    override fun onActivityCreated(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onFragmentAttached(fragment: ActivityHost) {
        super.onFragmentAttached(fragment)
        (fragment as? LinksHost)?.run {
            helper.attachHost(this)
            // This covers a fragment that arrives after onSubscribe found none. attachHost runs on
            // every attach, but init runs only once.
            if (isSubscribed && !linksAttached) {
                helper.init(this, bundleOf("sab.gt.activity.links.linksType" to linksType))
                linksAttached = true
            }
        }
    }

    override fun onFragmentDetached(fragment: ActivityHost) {
        helper.detachHost()
        super.onFragmentDetached(fragment)
    }
}
