package sab.gt.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.base.BaseActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;
import sab.gt.impact.login.ImpactFullAccessLoginActivity;
import sab.gt.impact.orders.ImpactOrderEditActivity;
import sab.gt.impact.setting.ImpactSettingsActivity;
import shared.app.BaseClient;
import shared.app.WorkerThreadManager;
import standin.SecondFactor;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Read-only access: a user with a second factor (users.txt "dave") passes the password and, on the security
 * code screen, takes read-only access instead of the code ("Enter read only": the app asks for read-only access, 771/6,
 * and the stand-in logs the session on read-only). The main screen shows; the session is read-only, so
 * Settings > Security offers the reconnect security row (ConfigPreferenceHandler.isFeatureAvailable) and its dialog.
 * Then a trading screen needs full access: a watchlist row's contract details, Buy opens the full access login (the
 * read-only session's start goes through the launcher), the password and the security code give a full session, and
 * the order ticket opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ReadOnlyLoginJobTest {
    /** dave's token secret (users.txt). */
    private static final String SECRET = "3132333435363738393031323334353637383930";
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void readOnlyInsteadOfTheSecurityCodeLogsOnReadOnly() throws Exception {
        enterReadOnly();
        assertTrue("the session is not read-only", BaseClient.isReadOnlyAccount());

        BaseActivity<?> main = (BaseActivity<?>) app.top();
        main.getTwsToolbar().getNavigationView().performClick();
        StandInLogin.tap(StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), "Settings"));
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && ((RecyclerView) app.top().findViewById(R.id.settings)).getChildCount() > 0));
        StandInLogin.tap(StandInLogin.withText(app.top().findViewById(R.id.settings), "Security"));
        String reconnect = main.getString(R.string.RECONNECT_SECURITY_TITLE);
        assertTrue("no reconnect security row", app.follow(10000, () ->
                StandInLogin.withText(app.top().getWindow().getDecorView(), reconnect) != null));
        View row = StandInLogin.withText(app.top().getWindow().getDecorView(), reconnect);
        StandInLogin.tap(row);
        assertTrue("no reconnect security dialog", app.follow(5000, () -> app.dialogTexts().contains(reconnect)));
        assertTrue(app.dialogTexts().stream().anyMatch(t -> t.equals(main.getString(R.string.RECONNECT_BIOMETRIC_SUMMARY))
                || t.equals(main.getString(R.string.RECONNECT_PIN_SUMMARY)) || t.equals(main.getString(R.string.RECONNECT_DISABLED_SUMMARY))));

        ShadowDialog.getLatestDialog().dismiss();
        // back through the security page and the settings to the main screen
        assertTrue("no main screen", app.follow(10000, () -> {
            if (app.top() != main) app.top().onBackPressed();
            return app.top() == main;
        }));
        buyAcme();
        assertEquals("dave", ((EditText) app.find(R.id.edit_username)).getText().toString());
        // as on the login screen: the toolbar on top, then the user name, the password (its hint; typed text hidden), the
        // button, and no other field
        ViewGroup screen = (ViewGroup) app.find(R.id.login_button).getParent();
        assertEquals("toolbar, user name, password, button",
                Arrays.asList(R.id.impact_login_toolbar, R.id.edit_username, R.id.edit_password, R.id.login_button),
                IntStream.range(0, screen.getChildCount()).mapToObj(screen::getChildAt).filter(v -> v instanceof EditText
                        || v.getId() == R.id.impact_login_toolbar || v.getId() == R.id.login_button).map(View::getId).toList());
        ImageView back = app.find(R.id.impact_login_toolbar).findViewById(R.id.open_navigation);
        assertTrue("no back icon in the toolbar", back != null && back.isShown() && back.getDrawable() != null);
        EditText password = (EditText) app.find(R.id.edit_password);
        assertEquals(main.getString(R.string.PASSWORD), String.valueOf(password.getHint()));
        assertTrue("the password shows in clear", password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // the login is offered (UserAccountTypes.hasSubscription): its header shows, its button reads its own label
        assertTrue("no login header", app.find(R.id.login_header).isShown());
        assertEquals(main.getString(R.string.IMPACT_SIMULATED_LOGIN), ((TextView) app.find(R.id.login_button)).getText().toString());
        passwordAndCode(false);
        boolean ticket = app.follow(30000, () -> app.top() instanceof ImpactOrderEditActivity);
        assertTrue("no order ticket: " + state(), ticket);
        assertFalse("the session is still read-only", BaseClient.isReadOnlyAccount());
        assertFalse("auth error", app.dialogTexts().contains("Auth error"));
    }

    /**
     * The events in the order that lost the ticket: after the code, contract details shows again and sends itself the
     * ticket (the login's hand-on), but another screen covers it (it pauses) before that arrives. The ticket comes when
     * contract details shows again.
     */
    @Test
    public void ticketComesWhenContractDetailsShowsAgainAfterTheHandOnReachedItCovered() throws Exception {
        enterReadOnly();
        Activity details = buyAcme();
        passwordAndCode(false);
        // contract details shows again and sends itself the ticket; before that arrives, it is covered
        boolean handOn = app.follow(30000, () -> app.top() == details && !BaseClient.instance().hasPendingRequests());
        assertTrue("no hand-on: " + state(), handOn);
        ReflectionHelpers.callInstanceMethod(Activity.class, details, "performPause");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.callInstanceMethod(Activity.class, details, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "shown again"));
        boolean ticket = app.follow(30000, () -> app.top() instanceof ImpactOrderEditActivity);
        assertTrue("no order ticket: " + state(), ticket);
    }

    /**
     * The other order that lost the ticket: the app's worker is busy as the code is sent, so the logon's reply is queued
     * on it before the progress dialog is made current. The login still ends and the ticket comes.
     */
    @Test
    public void ticketComesWhenTheWorkerIsBusyAsTheCodeIsSent() throws Exception {
        enterReadOnly();
        buyAcme();
        passwordAndCode(true);
        boolean ticket = app.follow(30000, () -> app.top() instanceof ImpactOrderEditActivity);
        assertTrue("no order ticket: " + state(), ticket);
    }

    /** dave logs in and takes "Enter read only" on the security code screen: the main screen shows. */
    private void enterReadOnly() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        app.submitLogin("dave", "tokenpass");
        assertTrue("no security code screen", app.follow(30000, () -> app.top() instanceof AuthActivity
                && StandInLogin.withText(app.top().getWindow().getDecorView(), "Enter read only") != null));
        StandInLogin.tap(StandInLogin.withText(app.top().getWindow().getDecorView(), "Enter read only"));
        assertTrue("no main screen", app.follow(30000, () -> app.find(R.id.bottomNavigation) != null
                && app.top().getClass().getName().endsWith(".RootContainerActivity")));
    }

    /** Watchlist, ACME's contract details, Buy: the full access login shows. Returns the contract details. */
    private Activity buyAcme() {
        StandInLogin.tap(StandInLogin.withText(app.find(R.id.bottomNavigation), "Watchlist"));
        assertTrue("no contract details", app.tapUntil(30000, () -> StandInLogin.withText(app.find(R.id.quotes_list), "ACME"),
                () -> app.top() instanceof ContractDetailsActivity3));
        Activity details = app.top();
        assertTrue("no Buy", app.follow(20000, () -> app.find(R.id.btn_buy) != null && app.find(R.id.btn_buy).isShown()));
        app.find(R.id.btn_buy).performClick();
        assertTrue("no full access login", app.follow(20000, () -> app.top() instanceof ImpactFullAccessLoginActivity));
        return details;
    }

    /**
     * The full access login's password (dave's), then the security code for the challenge shown; with busyWorker the
     * app's worker is kept busy for 3 s as the code is sent.
     */
    private void passwordAndCode(boolean busyWorker) {
        StandInLogin.type((EditText) app.find(R.id.edit_password), "tokenpass");
        app.find(R.id.login_button).performClick();
        assertTrue("no security code screen", app.follow(30000, () -> app.top() instanceof AuthActivity
                && ((TextView) app.find(R.id.text_challenge)).getText().toString().matches(".*\\d{8}")));
        String shown = ((TextView) app.find(R.id.text_challenge)).getText().toString();
        StandInLogin.type((EditText) app.find(R.id.edit_auth_code), SecondFactor.code(SECRET, shown.substring(shown.length() - 8)));
        if (busyWorker) WorkerThreadManager.post(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        app.find(R.id.button_submit).performClick();
    }

    /** What shows and the session's state, for a failure's message. */
    private String state() {
        BaseClient client = BaseClient.instance();
        return "top " + app.top() + ", dialogs " + app.dialogTexts() + ", logged in " + client.isLoggedIn()
                + ", read-only " + client.isReadOnly() + ", pending " + client.hasPendingRequests();
    }
}
