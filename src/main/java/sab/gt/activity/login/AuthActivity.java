/*
 * Second-factor authentication screen. onCreateGuarded picks a layout and sets of view ids to hide
 * and show from the authenticationType extra, then hands them to an AuthLogic that drives input,
 * dialogs and submission through the AuthHost callbacks implemented here. A URI in the launching
 * or new intent is treated as an authenticator response: ADsaManager handles it and the activity
 * finishes without building its layout. Submitted codes go to the client connection; success, a
 * wrong code or a device change finish the activity. Back can cancel the pending login state, and
 * the screen closes itself on create or resume if authentication has already completed.
 */
package sab.gt.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.bulletin.LoginCallbacks;

import app.client.Client;
import app.client.LoginSubscription;

import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BasePlatinumProcessor;

import app.compat.AndroidResources;

import control.Control;

import app.activity.base.BaseActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaSecondAuthHelpActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import dsa.shared.auth.ADsaManager;
import dsa.shared.auth.AuthLogic;
import app.shared.ui.TwsToolbar;

import utils.BaseLogger;
import utils.MessageUtils;

public class AuthActivity extends BaseActivity<LoginSubscription> implements AuthLogic.AuthHost, LoginAuthCallback, LoginCallbacks {

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Life-cycles
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {

        // A back press arriving while finishing is ignored, so the login state is not cancelled a
        // second time.
        if (isFinishing()) {
            MessageUtils.logWarning("onBackPressed called when AuthActivity already finishing. Ignore it.");
            return;
        }

        // m_logic is null when onCreateGuarded returned early, so no cancellation happens then;
        // the cancelAuthOnBack extra defaults to true.
        if (m_cancelAuthOnBack && m_logic != null) {

            ActivityStateHost.AbstractState loginState = Client.getInstance().getConnection().getLoginState();

            // Cancel login if back is pressed while in "authentication needed" state
            if (loginState != null)
                loginState.finish();
            else
                MessageUtils.logWarning("Current login state is null in AuthActivity/onBackPressed().");

            // The flag passed to onCancel is the inverse of whether the screen was opened from the
            // login activity.
            AuthLogic.onCancel(!fromLoginActivity());
        }

        super.onBackPressed();
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle state) {

        // Returning here leaves m_logic and m_contentView null.
        if (finishIfAlreadyAuthenticated())
            return;

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            LOG.log(".onCreateGuarded invoked with URI - this is response from IB Key(sDSA)");
            // Handle sDSA response
            ADsaManager.handleSdsaResponse(data, this);
            // We are going to finish this activity, so we don't need to initialize the whole layout for sDSA listener
            finish();
            return;
        }


        // The fromLogin and authenticationType keys default to false and 0 when absent.
        Bundle extras = intent.getExtras();
        boolean fromLogin = extras.getBoolean("sab.gt.form.login.fromLogin");
        m_cancelAuthOnBack = extras.getBoolean("sab.gt.form.login.cancelAuthOnBack", true);
        int authenticationType = extras.getInt("sab.gt.form.login.authenticationType");
        boolean isDsaLoginType = false;
        int[] hideIds = NONE;

        int[] showIds = NONE;
        // Types not listed, such as 0 when the extra is absent, or 5 and 6, keep NONE, so nothing
        // is hidden or shown. Types 3 and 7 share one hide set; type 8 uses the same set and also
        // lists the request-new-code button to show.
        switch (authenticationType) {
            case 1: hideIds = HIDE_IN_BINGO; break;
            case 2: hideIds = HIDE_IN_TEMPORARY; break;
            case 3: hideIds = HIDE_IN_MOBILE_AUTH; break;
            case 4: {
                // Type 4 requires the connection's auth processor to be a BasePlatinumProcessor;
                // the cast throws otherwise.
                BasePlatinumProcessor plProcessor = (BasePlatinumProcessor) authProcessor();
                isDsaLoginType = ADsaManager.isDsaTokenType(plProcessor);
                boolean sdsaAvailable = isDsaLoginType ? AuthLogic.challengeState(authProcessor()).challengeVerified() : false;
                LOG.log(".onCreateGuarded isDsaSubType=" + isDsaLoginType + "; sdsaAvailable=" + sdsaAvailable, true);
                // Example: a DSA token with a verified challenge hides the code inputs and submit
                // and shows cancel. A DSA token without one uses HIDE_IN_PLATINUM and shows the
                // no-DSA message. A non-DSA type 4 uses HIDE_IN_PLATINUM and shows nothing extra.
                hideIds = isDsaLoginType && sdsaAvailable ? HIDE_IN_SDSA : HIDE_IN_PLATINUM;
                if (isDsaLoginType) showIds = sdsaAvailable ? SHOW_IN_SDSA : SHOW_NO_SDSA;
                break;
            }
            case 7: hideIds = HIDE_IN_MOBILE_AUTH; break;
            case 8: hideIds = HIDE_IN_MOBILE_AUTH; showIds = SHOW_OTP_ALTERNATIVE_DELIVERY; break;
        }

        // DSA types get their own layout; every other type uses auth_login, whose views the hide
        // and show arrays switch off and on.
        int layoutId = isDsaLoginType ? R.layout.auth_login_dsa : R.layout.auth_login;
        View contentView = inflate(layoutId);
        // Stored so contentView() can return it through the AuthHost interface.
        m_contentView = contentView;
        setContentView(contentView);

        TwsToolbar twsToolbar = getTwsToolbar();
        // The toolbar navigation button runs the same back path, including login cancellation.
        twsToolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Effectively final copy, so the anonymous Runnable can read it.
        final boolean dsaCopy = isDsaLoginType;

        Runnable aboutHelpDialogOpener = new Runnable() {
            @Override
            public void run() {
                // Opens the IB Key help screen or the about dialog
                if (dsaCopy) {
                    Intent intent = new Intent(AuthActivity.this, LorvaViaSecondAuthHelpActivity.class);
                    startActivity(intent);
                } else {
                    // The dialog is built through onCreateDialog, which asks m_logic first.
                    showDialog(85);
                }
            }
        };

        // AuthLogic receives the saved state, so restoring it is AuthLogic's job; it must exist
        // before the setters below run.
        m_logic = new AuthLogic(AuthActivity.this, state, hideIds, showIds, authenticationType, isDsaLoginType, fromLogin, aboutHelpDialogOpener);
        if (extras.getBoolean("show.dsa.ads", false))
            m_logic.showDsaAds(intent);
        boolean reduceBingoTextDescription = extras.getBoolean("reduce.bingo.description", false);
        m_logic.setReduceBingoDescription(reduceBingoTextDescription, isDsaLoginType);

        // onFirstResume runs only for a fresh creation, not after a restore from saved state.
        m_initialState = state == null;

        m_logic.setChangeDevice(extras.getBoolean("sab.gt.auth.second_factor.change_device", false));

        // Types 2, 3 and 4 always show the about button; other types show it only when
        // hasWaitingNote accepts them.
        boolean showAbout =
                authenticationType == 2
                        || authenticationType == 3
                        || AuthLogic.hasWaitingNote(authenticationType)
                        || authenticationType == 4
                ;
        m_logic.showAboutButton(showAbout, isDsaLoginType);
        int titleRes = getTitleRes(authenticationType, isDsaLoginType);
        twsToolbar.setTitleText(AndroidResources.getString(titleRes));

        if (!isDsaLoginType) {
            // waiting_note exists in the non-DSA layout and is shown only for types that
            // AuthLogic.hasWaitingNote accepts.
            View waitingNoteView = m_logic.findView(R.id.waiting_note);
            waitingNoteView.setVisibility(AuthLogic.hasWaitingNote(authenticationType) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Priority order: the DSA title, then the mobile-auth code title for type 3, then the
     * security-code title for types 1, 2 and 4 or waiting-note types, else CARD_VALUES. Example: a
     * non-DSA type 3 gets ENTER_MOBILE_AUTH_APP_CODE even if hasWaitingNote also holds for it;
     * type 0 gets CARD_VALUES unless hasWaitingNote(0) is true.
     */
    private static int getTitleRes(int authenticationType, boolean isDsaLoginType) {

        // Is this case auth code or bingo only
        boolean authCodeOnly = (authenticationType == 2
                || AuthLogic.hasWaitingNote(authenticationType)
                || authenticationType == 4
                || authenticationType == 1);

        // Set dynamic text
        if (isDsaLoginType) {
            return R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE;
        } else if (authenticationType == 3) {
            return R.string.ENTER_MOBILE_AUTH_APP_CODE;
        } else if (authCodeOnly) {
            return R.string.ENTER_SECURITY_CODE_v2;
        } else {
            return R.string.CARD_VALUES;
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        // Handles a URI delivered to an already running instance; an intent without data leaves
        // the screen as it was.
        Uri data = intent.getData();
        LOG.log(".onNewIntentGuarded intent=" + intent + "; data=" + data);
        if (data != null) {
            ADsaManager.handleSdsaResponse(data, this);
            finish();
        }
    }

    private boolean finishIfAlreadyAuthenticated() {
        // Delegates to AuthLogic with this activity; true means the caller should stop its own
        // work.
        return AuthLogic.finishIfAuthenticated(authProcessor(), this);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        if (finishIfAlreadyAuthenticated())
            return;

        // Cleared after the first call, so later resumes skip onFirstResume.
        if (m_initialState && m_logic != null) {
            m_logic.onFirstResume();
            m_initialState = false;
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState){
        super.onSaveInstanceStateGuarded(outState);
        m_logic.saveInstanceState(outState);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // AuthHost implementation
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public BaseAuthProcessor authProcessor() {
        // Read from the client connection on every call rather than cached.
        return Client.getInstance().getConnection().getAuthProcessor();
    }

    @Override
    public boolean fromLoginActivity() {
        // Depends on m_logic, so it is only valid after onCreateGuarded has built it.
        return m_logic.isFromLogin();
    }

    @Override
    public void onAuthCodeSubmit(String authCode) {
        // The code is handed to the client connection; this method does not wait for the outcome.
        Client.getInstance().getConnection().completeAuthResponse(authCode);
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    public void authenticationError(boolean wrongAuthCode) {
        // Only a wrong code closes the screen; other errors leave it open.
        if (wrongAuthCode)
            finish();
    }

    public void initChallenge() {
        if (m_logic != null) {
            m_logic.initChallenge();
        }
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onChangeDevice() {
        // Closes this screen before asking Control to start the device change.
        finish();
        Control.getInstance().requestChangeDevice();
    }

    @Override
    public void onB2fRoClick() {
        Client.getInstance().getConnection().onB2fRoClick();
    }

    @Override
    public int editAuthCodeViewId() {
        return R.id.edit_auth_code;
    }

    @Override
    public int editAuthCode2ViewId() {
        return R.id.edit_auth_code_2;
    }

    @Override
    public int textChallengeViewId() {
        return R.id.text_challenge;
    }

    @Override
    public int imageChallengeViewId() {
        return R.id.image_challenge;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // AuthLogic gets the first chance at every dialog id; ids for which it returns null fall
        // through to the base class.
        if (m_logic != null) {
            Dialog dialog = m_logic.createDialog(id);
            if (dialog != null)
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI Handlers
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void onSubmitClick(View view) {
        m_logic.onSubmit();
    }

    public void onCancelClick(View view) {
        MessageUtils.logDebug( "onCancelClick()");
        onBackPressed();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_auth;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Data
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private final BaseLogger LOG = new BaseLogger("AuthActivity@" + hashCode());
    /**
     * Null until onCreateGuarded reaches the layout setup.
     */
    private AuthLogic m_logic;
    private View m_contentView;
    /**
     * View ids hidden or shown per authentication type. Each hide set includes sdsa except
     * HIDE_IN_SDSA, which hides the code inputs and submit instead.
     */
    private static final int[] HIDE_IN_BINGO = {R.id.sdsa, R.id.text_temp_sec_code, R.id.text_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code};
    private static final int[] HIDE_IN_TEMPORARY = {R.id.sdsa, R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_challenge, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_req_new_security_code};
    private static final int[] HIDE_IN_MOBILE_AUTH = {R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };
    /**
     * Differs from HIDE_IN_MOBILE_AUTH only in leaving text_challenge visible.
     */
    private static final int[] HIDE_IN_PLATINUM = {R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
    };
    private static final int[] HIDE_IN_SDSA = {R.id.edit_auth_code, R.id.text_challenge, R.id.text_bingo_message, R.id.text_index_numbers, R.id.text_temp_sec_code, R.id.image_challenge, R.id.edit_auth_code_2, R.id.button_submit, R.id.button_req_new_security_code};
    private static final int[] SHOW_IN_SDSA = {R.id.button_cancel};
    private static final int[] SHOW_NO_SDSA = {R.id.no_dsa_message};
    /**
     * Type 8 hides button_req_new_security_code through HIDE_IN_MOBILE_AUTH and also lists it here
     * to show; AuthLogic receives both arrays.
     */
    private static final int[] SHOW_OTP_ALTERNATIVE_DELIVERY = {R.id.button_req_new_security_code};
    private static final int[] NONE = new int[0];
    /**
     * True until the first resume of a fresh creation; onCreateGuarded resets it from whether
     * saved state exists.
     */
    private boolean m_initialState = true;
    private boolean m_cancelAuthOnBack;
}
