/*
 * Base for login screens that restore full access for the user who is already logged in. The
 * username field is filled from the current login and locked, and focus starts on the password. A
 * paid-login click validates credentials through an AuthResultHandler and proceeds only when the
 * returned username matches the logged login, ignoring case; otherwise dialog 44 reports the
 * mismatch. Depending on auto-approval relogin, the credentials either reconnect the client or
 * start a normal login, after which the screen finishes.
 */
package sab.gt.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import app.client.Client;

import com.connection.auth2.LoadedTokenDataList;

import control.Control;

import login.UserCredentials;

import sab.gt.app.R;
import app.shared.activity.login.BaseLoginLogic;
import shared.app.BaseClient;
import app.shared.util.BaseUIUtil;

import app.auth.token.AuthResultHandler;

import utils.MessageUtils;

public abstract class BaseFullAccessLoginActivity<T extends BaseLoginLogic> extends LoginAbstractActivity<T> {

    @Override
    public void onCreateGuarded(Bundle state) {

        super.onCreateGuarded(state);

        // Focus goes to the password because the username is not editable here (see initUsername).
        editPassword().requestFocus();


        m_logic.initFullAccess();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false suppresses the options menu.
        return false;
    }

    @Override
    public Dialog
    onCreateDialog(int id, Bundle args) {

        // Only id 44 is built here; its OK button just closes the dialog.
        if (id != 44)
            return super.onCreateDialog(id, args);

        return
            BaseUIUtil.
                newAlertDialogBuilder(this).
                setMessage(R.string.ENTERED_USER_DOES_NOT_MATCH_CURRENT_USER).
                setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                }).
                create();
    }

    @Override
    public void onDestroyGuarded() {

        super.onDestroyGuarded();

        System.gc();
    }

    @Override
    public boolean isFullAccessLogin() {
        return true;
    }

    @Override
    public void initUsername() {
        editUsername().setText(Client.getInstance().getLoggedLogin());
        editUsername().setEnabled(false);
    }

    @Override
    public void onPaidLoginClick(LoadedTokenDataList tokenData) {

        // With an invalid cache during auto-approval relogin, the screen finishes early, but the
        // validation below still runs.
        if (!Control.getInstance().getCacheManager().isCacheValid() && m_logic.getAutoApprovalRelogin())
            finish();


        validatePaidUserCredentials(new AuthResultHandler(null, this) {

            @Override
            public void deliver(UserCredentials result) {

                // Null credentials mean validation produced nothing, so no login starts.
                if (UserCredentials.isNullCredentials(result)) return;

                boolean correctLogin = MessageUtils.equalsIgnoreCaseSafe(result.getUsername(), Client.getInstance().getLoggedLogin());
                if (correctLogin) {
                    startLoginWith(BaseFullAccessLoginActivity.this, result);
                } else
                    showDialog(44, null);
            }
        });
    }

    public static void startLoginWith(BaseFullAccessLoginActivity activity, UserCredentials credentials) {
        activity.startLogin(credentials);
    }

    private void startLogin(UserCredentials result) {

        // Autofill is committed while the activity is still alive, before finish().
        BaseUIUtil.commitAutofill(this);

        Client client = Client.getInstance();
        // Auto-approval relogin reconnects with the credentials; otherwise a fresh login goes
        // through the login manager.
        if (m_logic.getAutoApprovalRelogin()) client.reconnect(result);
        else            client.loginManager().login(result);

        finish();


        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Leaving with back drops any pending intent the client holds.
        BaseClient.getInstance().clearPendingIntent();


        moveVideoTaskToFrontIfNeeded();
    }
}
