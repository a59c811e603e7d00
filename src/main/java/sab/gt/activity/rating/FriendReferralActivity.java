/*
 * Runs the refer-a-friend screen: it builds the fragment with the share channels the device can
 * handle, gets a referral code through an SSO parameter request, and shares a link built from that
 * code by clipboard, chooser, e-mail or SMS. A tap in the fragment reaches onShareClicked, which
 * records the pending action in m_shareAction and either shares a cached code or calls
 * requestReferralCode. The request callback posts back to the UI thread and runs executeShare,
 * which acts on m_shareAction and then resets it to 0. m_shareAction and m_referralCode survive
 * recreation through the saved state, so onStart can resume a pending request, and onStop detaches
 * the in-flight callback. Callers set up the screen's extras with putIntentExtras before starting
 * it.
 */
package sab.gt.activity.rating;

import account.Account;
import account.AllocationDataHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import control.Control;

import java.text.MessageFormat;

import org.json.JSONException;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

import ssoserver.RestWebAppSsoParamsMgr;

import app.allocation.AllocationLauncher;

import utils.StringCallback;

import app.compat.AndroidResources;

import referral.ReferralCodeRequest;

/**
 * U is the concrete fragment type returned by createFriendReferralFragment, while the base class
 * is typed on the abstract FriendReferralFragment, so fragment() and fragmentSafe() work without
 * knowing the subclass.
 */
public abstract class FriendReferralActivity<U extends FriendReferralFragment>
        extends BaseSingleFragmentActivity<FriendReferralFragment>
        implements FriendReferralFragment.FriendReferralListener {

    /**
     * Fixed version string sent with the screen-opened telemetry event in onResumeGuarded.
     */
    private static final String DISCLAIMER_VERSION = "20220523";

    /**
     * Extra keys whose values are string resource ids; executeShare reads them back with getInt to
     * build the subject, message and e-mail texts.
     */
    private static final String SHARE_MESSAGE_SUBJECT_ID       = "sab.gt.activity.rating.SHARE_MESSAGE_SUBJECT_ID";
    private static final String SHARE_MESSAGE_CONTENT_ID       = "sab.gt.activity.rating.SHARE_MESSAGE_CONTENT_ID";
    private static final String SHARE_EMAIL_CONTENT_ID         = "sab.gt.activity.rating.SHARE_EMAIL_CONTENT_ID";

    /**
     * When true, the code is fetched as soon as the screen starts so the link can be shown before
     * any tap, and a received code is cached in m_referralCode for later taps.
     */
    private static final String REQUEST_CODE_ON_START          = "sab.gt.activity.rating.REQUEST_CODE_ON_START";
    private static final String TELEMETRY                      = "sab.gt.activity.rating.TELEMETRY";

    /**
     * Saved-state keys for the pending action and the cached code.
     */
    private static final String SHARE_ACTION                   = "FriendReferralActivity.shareAction";
    private static final String REFERRAL_CODE                  = "FriendReferralActivity.referralCode";

    /**
     * The referral code is appended directly to this base, so executeShare and updateReferralLink
     * produce the same link for the same code.
     */
    private static final String REFERRAL_URL = "https://broker.example/referral/";

    /**
     * Each is null when no installed app handles its scheme; createFragment offers SMS or e-mail
     * only when the matching intent is non-null, and composeSMS and composeEmail rely on that.
     */
    private          Intent                  m_smsIntent;
    private          Intent                  m_emailIntent;
    private          ReferralCodeRequest     m_ssoCallback;
    /**
     * 0 means nothing is pending; otherwise it holds one FriendReferralFragment flag. While it is
     * non-zero, further taps are ignored until executeShare or handleError resets it.
     */
    private          int                     m_shareAction = 0;
    private          String                  m_referralCode;
    private          boolean                 m_telemetry;
    /**
     * True only for a fresh creation, not a restored one, so the opened event is logged once
     * rather than after every rotation.
     */
    private          boolean                 m_firstStart;

    /**
     * Writes all configuration extras onto the caller's intent and returns that same intent. The
     * message and e-mail resources are used as MessageFormat patterns, so their {0} receives the
     * link; the subject is not formatted.
     */
    public static Intent putIntentExtras(Intent intent,
                                         boolean telemetry,
                                         @StringRes int messageSubjectId,
                                         @StringRes int messageContentId,
                                         @StringRes int emailContentId,
                                         boolean requestCodeOnStart) {
        intent.putExtra(TELEMETRY, telemetry);
        intent.putExtra(SHARE_MESSAGE_SUBJECT_ID, messageSubjectId);
        intent.putExtra(SHARE_MESSAGE_CONTENT_ID, messageContentId);
        intent.putExtra(SHARE_EMAIL_CONTENT_ID, emailContentId);
        intent.putExtra(REQUEST_CODE_ON_START, requestCodeOnStart);
        return intent;
    }

    /**
     * CLIPBOARD and SHARE are always offered, and SMS and EMAIL are added only when a handler was
     * found. Example: with only an e-mail app installed, the mask is 0b00100 | 0b01000 | 0b00010 =
     * 0b01110.
     */
    @Override
    final public U createFragment() {
        // Defining available share actions with flags
        int shareActions = FriendReferralFragment.CLIPBOARD | FriendReferralFragment.SHARE;
        if (m_smsIntent != null)   shareActions = shareActions | FriendReferralFragment.SMS;
        if (m_emailIntent != null) shareActions = shareActions | FriendReferralFragment.EMAIL;
        return createFriendReferralFragment(shareActions);
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    /**
     * Returns the fragment only while it can still take UI updates: null if the activity is
     * destroyed, no fragment is registered, or the fragment is detached. Every progress and link
     * update goes through here because the code can arrive after the screen is gone.
     */
    public FriendReferralFragment fragmentSafe() {
        FriendReferralFragment fragment;
        return isDestroyed() || ((fragment = fragment()) == null) || fragment.isDetached() ? null : fragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Get intent and parameters
        Intent intent = getIntent();
        // Telemetry is off unless the starter explicitly set the extra.
        m_telemetry   = intent.getBooleanExtra(TELEMETRY, false);

        // Defining SMS and Email intents availability
        m_smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // resolveActivity returns null when nothing handles the scheme; the intent is then dropped
        // so that channel is not offered. This happens before super.onCreateGuarded, which sets up
        // the fragment content.
        if (m_smsIntent.resolveActivity(getPackageManager()) == null) m_smsIntent = null;
        m_emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (m_emailIntent.resolveActivity(getPackageManager()) == null) m_emailIntent = null;

        // Setting up content for fragment
        super.onCreateGuarded(savedInstanceState);

        // Fragment restoration logic
        if (savedInstanceState != null) {
            // On recreation the pending action and cached code come back and telemetry is not
            // logged again; onStart then resumes any pending request.
            m_firstStart = false;
            m_shareAction = savedInstanceState.getInt(SHARE_ACTION);
            m_referralCode = savedInstanceState.getString(REFERRAL_CODE);
        } else {
            m_firstStart = true;
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The flag is cleared before logging so that only the first resume sends the event. The
        // event needs both a first account and enabled telemetry; otherwise only an error line is
        // written.
        if (m_firstStart) {
            m_firstStart = false;
            Account master = AllocationDataHolder.getFirstAccount();
            if (master != null && m_telemetry){
                Control.getInstance().ensureSessionStats().logFriendReferralOpened(DISCLAIMER_VERSION, master.accountId());
            } else {
                logger().err("Friend Referral is opened first time, but master account is null or telemetry is disabled.");
            }
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Save our own state here
        outState.putInt(SHARE_ACTION, m_shareAction);
        outState.putString(REFERRAL_CODE, m_referralCode);
    }

    @Override
    public void onShareClicked(int shareAction) {
        // Taps are ignored while another action is pending. A cached code is reused only in
        // request-on-start mode, the only mode that stores one, so otherwise every tap requests a
        // fresh code.
        if (m_shareAction == 0) {
            m_shareAction = shareAction;
            if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && (m_referralCode != null)) {
                runOnUiThread(() -> executeShare(m_referralCode));
            } else {
                requestReferralCode();
            }
        }
    }

    @Override
    public void onStart() {
        // Example: on a first start in request-on-start mode with no cached code, m_shareAction
        // becomes INITIAL (0b10000) and the block below requests the code. When the code arrives,
        // executeShare takes the INITIAL case, shows the link and resets the action to 0. With a
        // cached code, the link is only refreshed.
        super.onStart();
        // If no action required, store referral link
        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false) && m_shareAction == 0) {
            if (m_referralCode != null) {
                updateReferralLink(m_referralCode);
            } else {
                // Request the code on start
                m_shareAction = FriendReferralFragment.INITIAL;
            }
        }
        if (m_shareAction != 0) {
            if (m_referralCode == null) {
                requestReferralCode();
            } else {
                updateReferralLink(m_referralCode);
            }
        }
    }

    @Override public void onStop() {
        // The in-flight callback is detached when the screen stops. m_shareAction stays set, so
        // onStart requests the code again for any action still pending.
        if (m_ssoCallback != null) m_ssoCallback.detach();
        super.onStop();
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        // Routes the fragment's button taps to onShareClicked each time a fragment is registered.
        fragment().setOnFriendReferralFragmentListenerListener(this);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    private void composeEmail(String textContent, String subjectContent) {
        // Reuses the intent resolved in onCreateGuarded. It is reached only through the EMAIL
        // action, which is offered only when that intent is non-null.
        m_emailIntent.putExtra(Intent.EXTRA_TEXT, textContent);
        m_emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectContent);
        startActivity(m_emailIntent);
    }

    private void composeSMS(String textContent) {
        // SMS carries only the body text; there is no subject.
        m_smsIntent.putExtra("sms_body", textContent);
        startActivity(m_smsIntent);
    }

    private void copyToClipboard(String contentToCopy) {
        // Only the bare link is copied, not the message text, labelled with the share header
        // string, and a short toast confirms the copy.
        BaseUIUtil.copyToClipboard(this, contentToCopy, AndroidResources.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER));
        Toast.makeText(this, R.string.FRIEND_REFERRAL_SHARE_COPIED, Toast.LENGTH_SHORT).show();
    }

    private void executeShare(String referralCode) {
        // Runs on the UI thread with a code from the request or from the cache. All three texts
        // are built before the switch even though each case uses only some of them. Each resource
        // is resolved with the same extra argument, and MessageFormat then places the link into
        // the two body texts.
        logger().log("Referral Code is shared with shareAction = " + m_shareAction, true);
        Bundle arg = getIntent().getExtras();
        String link = REFERRAL_URL + referralCode;
        String messageText = MessageFormat.format(
                AndroidResources.getStringWithArgs(arg.getInt(SHARE_MESSAGE_CONTENT_ID), "${mobileTws}"),
                        link);
        String emailText = MessageFormat.format(
                AndroidResources.getStringWithArgs(arg.getInt(SHARE_EMAIL_CONTENT_ID), "${mobileTws}"),
                        link);
        String subjectText = AndroidResources.getStringWithArgs(arg.getInt(SHARE_MESSAGE_SUBJECT_ID), "${mobileTws}");

        switch (m_shareAction) {
            case FriendReferralFragment.INITIAL:
                updateReferralLink(referralCode);
                break;
            case FriendReferralFragment.CLIPBOARD:
                copyToClipboard(link);
                break;
            case FriendReferralFragment.EMAIL:
                composeEmail(emailText, subjectText);
                break;
            case FriendReferralFragment.SHARE:
                shareContent(messageText, subjectText);
                break;
            case FriendReferralFragment.SMS:
                composeSMS(messageText);
                break;
            default:
                 logger().err("Refer a Fiend - Unknown share action ("
                         + m_shareAction + ") arrived to execute sharing Referral Code.");
        }
        // Reset in every case, including unknown actions, so the next tap is accepted; the
        // progress panel is then hidden.
        m_shareAction = 0;
        FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
    }

    /**
     * Shared failure path for an unavailable feature, a JSON error and a failed request. It clears
     * the pending action so the user can tap again and shows ERROR if the fragment is still
     * attached.
     */
    private void handleError() {
        // Forward action
        m_shareAction = 0;
        FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.ERROR);
    }

    /**
     * Receives the mask computed in createFragment; subclasses choose the concrete fragment and
     * what it shows.
     */
    public abstract U createFriendReferralFragment(int shareActions);

    private void requestReferralCode() {
        // If the launcher has no intent, the request is not attempted and handleError runs
        // instead.
        AllocationLauncher l = new AllocationLauncher(this);
        if (l.hasIntent()) {
            FriendReferralFragment fragment = fragmentSafe();
            // LOADING is shown before the request starts and stays until executeShare,
            // updateReferralLink or handleError changes it.
            if (fragment != null) fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.LOADING);
            try {
                // Both the result and the failure are posted with runOnUiThread before touching
                // the UI. The code is cached only in request-on-start mode; otherwise it is used
                // once and discarded.
                m_ssoCallback = new ReferralCodeRequest(l.getAccount().accountId(), new StringCallback() {
                    @Override
                    public void onFailure(final String msg) {
                        logger().err("Friend Referral Code request failed. Reason = " + msg);
                        runOnUiThread(this::showReferralError);
                    }

                    @Override
                    public void onResult(final Object result) {
                        onReferralCodeReceived((String) result);
                    }

                    public void onReferralCodeReceived(final String result) {
                        if (getIntent().getBooleanExtra(REQUEST_CODE_ON_START, false)) {
                            setReferralCodeFor(FriendReferralActivity.this, result);
                        }
                        runOnUiThread(() -> shareReferralCode(result));
                    }

                    public final void shareReferralCode(final String result) {
                        executeShareFor(FriendReferralActivity.this, result);
                    }

                    public final void showReferralError() { handleErrorFor(FriendReferralActivity.this); }
                });

                logger().log("Referral Code is requested with shareAction = " + m_shareAction, true);
                // m_ssoCallback is kept in a field so onStop can detach it.
                RestWebAppSsoParamsMgr.requestSsoParams(this, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoCallback);

            } catch (JSONException e) {
                logger().err("Referral Code is requested with shareAction = "
                        + m_shareAction + ", feature is allowed and master is " + l.getAccount(), e);
                handleError();
            }
        } else {
            logger().err("Referral Code is requested with shareAction = "
                    + m_shareAction + ", but this feature is not allowed and master is " + l.getAccount());
            handleError();
        }
    }

    /**
     * Static bridges from the anonymous callback to the given instance's private field and
     * methods.
     */
    private static void setReferralCodeFor(FriendReferralActivity instance, final String result) {
        instance.m_referralCode = result;
    }

    private static void executeShareFor(FriendReferralActivity instance, String result) {
        instance.executeShare(result);
    }

    private static void handleErrorFor(FriendReferralActivity instance) {
        instance.handleError();
    }

    /**
     * Wraps a plain-text ACTION_SEND intent in a chooser titled with the share header, so the user
     * picks the target app each time.
     */
    private void shareContent(String textContent, String subjectContent) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, textContent);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectContent);
        startActivity(Intent.createChooser(sendIntent, AndroidResources.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER)));
    }

    /**
     * Shows the full link in the fragment and hides the progress panel. Nothing happens when
     * fragmentSafe returns null.
     */
    private void updateReferralLink(String referralCode) {
        FriendReferralFragment fragment = fragmentSafe();
        if (fragment != null) {
            fragment.updateReferralLinkInUi(REFERRAL_URL + referralCode);
            fragment.setProgressStatus(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }
}
