/*
 * Builds one page of the friend referral flow. createFragment packs the index, the description and
 * actions layouts, the illustration, the title resource and the details text into the arguments
 * bundle. The overrides then wire four share actions and hide the disclaimer.
 */
package sab.gt.impact.friendreferral

import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import sab.gt.activity.rating.FriendReferralFragment
import sab.gt.app.R

class ImpactFriendReferralFragment : FriendReferralFragment() {
    companion object {
        @JvmStatic
        fun createFragment(index: Int): ImpactFriendReferralFragment {
            val fragment = ImpactFriendReferralFragment()
            fragment.arguments = createBundle(
                index,
                R.layout.friend_referral_description,
                R.layout.friend_referral_actions,
                R.drawable.impact_friend_referral,
                R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE,
                AndroidResources.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_DETAILS),
                true
            )
            return fragment
        }
    }

    /**
     * Each share action pairs an image button with a text button and a flag value. The flags 1, 2,
     * 4 and 8 are separate powers of two, so they never overlap as bits.
     */
    override fun initShareButtons(contentView: View, title: Int, isTitleOnLhs: Boolean) {
        initShareAction(
            contentView,
            R.id.smsImageButton,
            R.id.smsButton,
            1,
            title,
            isTitleOnLhs
        )
        initShareAction(
            contentView,
            R.id.emailImageButton,
            R.id.emailButton,
            2,
            title,
            isTitleOnLhs
        )
        initShareAction(
            contentView,
            R.id.urlImageButton,
            R.id.urlButton,
            4,
            title,
            isTitleOnLhs
        )
        initShareAction(
            contentView,
            R.id.shareImageButton,
            R.id.shareButton,
            8,
            title,
            isTitleOnLhs
        )
    }

    /**
     * GONE takes the disclaimer out of the layout entirely, so it leaves no empty space the way
     * INVISIBLE would.
     */
    override fun setupDisclaimerTextView(disclaimerTV: TextView) {
        disclaimerTV.visibility = View.GONE
    }
}
