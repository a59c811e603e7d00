/*
 * Shows the friend referral screen in the impact UI with a back-arrow title bar, no nav menu and
 * wide-screen support. Callers build the launch intent with createStartIntent, which stores the
 * share subject and content string resources as extras. createFriendReferralFragment turns each
 * index into an ImpactFriendReferralFragment.
 */
package sab.gt.impact.friendreferral

import android.content.Context
import android.content.Intent
import android.os.Bundle
import sab.gt.activity.rating.FriendReferralActivity
import sab.gt.app.R

class ImpactFriendReferralActivity :
    FriendReferralActivity<ImpactFriendReferralFragment>() {

    companion object {
        @JvmStatic
        fun createStartIntent(packageContext: Context): Intent {
            val intent =
                Intent(packageContext, ImpactFriendReferralActivity::class.java)
            // The content resource fills both the third and the fourth string slot, and both
            // boolean flags are false.
            putIntentExtras(
                intent, false,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                false
            )
            return intent
        }
    }

    override fun createFriendReferralFragment(index: Int): ImpactFriendReferralFragment {
        return ImpactFriendReferralFragment.createFragment(index)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The toolbar's navigation view calls onBackPressed, so the back arrow acts like the
        // system back key; nothing is attached when the toolbar or its view is null.
        twsToolbar?.navigationView?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun loggerName() = "ImpactFriendReferralActivity"
    override fun customTitleLayoutId() = R.layout.window_title_notitle_nofyi_back
    override fun allowShowNavMenu() = false
    override fun supportsWideScreen(): Boolean {
        return true
    }
}
