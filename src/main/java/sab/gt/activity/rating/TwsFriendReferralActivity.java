/*
 * Screen for the refer-a-friend feature, built on the generic FriendReferralActivity with this
 * app's fragment, title bar and string resources. createStartIntent builds the launch intent with
 * the share texts, and createFriendReferralFragment supplies the content fragment for the
 * requested type. After the base class creates the screen, onCreateGuarded wires the toolbar's
 * back and help controls.
 */
package sab.gt.activity.rating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import sab.gt.app.R;
import app.shared.ui.TwsToolbar;
import app.shared.util.LinksUtils;

public class TwsFriendReferralActivity extends
        FriendReferralActivity<TwsFriendReferralFragment> {
    /**
     * Static helper to start the activity.
     * @param context package context
     * @return intent to start the activity
     */
    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, TwsFriendReferralActivity.class);
        // Packs two flags and three string resource ids into the intent extras through the
        // inherited putIntentExtras, so the base class can read them when the screen starts.
        putIntentExtras(intent,
                true,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT_3,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT_2,
                R.string.FRIEND_REFERRAL_2_EMAIL_CONTENT,
                true);
        return intent;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_help;
    }

    @Override
    public TwsFriendReferralFragment createFriendReferralFragment(int type) {
        return TwsFriendReferralFragment.createFragment(type, getResources());
    }

    @Override
    public String loggerName() {
        return "TwsFriendReferralActivity";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Super must run first, because the toolbar used below is only available after the base
        // class has created the window.
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();

        // Without a toolbar there is nothing to wire, so both the back and help bindings are
        // skipped.
        if (null == toolbar) return;

        View navView = toolbar.getNavigationView();
        if (null != navView) {
            // Turns the toolbar navigation control into a plain back action.
            navView.setOnClickListener(v -> onBackPressed());
        }
        View helpView = toolbar.findViewById(R.id.help);
        LinksUtils.bindFaqLink(helpView, "refer_a_friend", R.string.FRIEND_REFERRAL_WINDOW_TITLE);
    }
}
