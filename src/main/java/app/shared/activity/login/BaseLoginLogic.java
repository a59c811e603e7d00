/*
 * Shared login screen logic. The constructor binds the host's header, user name, password, login
 * button and reset-password views, and each subclass handles the button through onLoginClicked.
 * Static helpers keep a map of user names to second-factor tokens in AppConfig as one delimited
 * string. They also run the auto login, which picks paid-token, stored-token, auth-code or demo
 * credentials from the launching intent and starts them through AppServices or the client's host
 * callbacks. The fields chooserAllowed and chooserEnabled decide which login modes show and,
 * together with the client's subscription, whether the button allows login. submitCredentials and
 * validateUserCredentials turn the typed fields or carried tokens into UserCredentials for an
 * AuthResultHandler.
 */
package app.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.alerts.DialogFactory;
import app.auth.token.AuthCodeHolder;
import app.auth.token.AuthResultHandler;
import app.auth.token.StTokenController;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.dialogs.NoticeDialog;
import shared.app.AppStartupParamsMgr;
import shared.app.BaseClient;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.MiscUrlStorage;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.ui.component.UrlLauncher;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.startup2.AutoLoginHelper;
import app.strings.UiStrings;
import app.auth.EncryptedToken;
import app.client.Client;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.fix.FixUtils;
import control.AllowedFeatures;
import control.Control;
import cookie.CookieReader;
import dsa.shared.auth.AuthLogic;
import login.LoginProcessor;
import login.UserCredentials;
import login.UserCredentialsForDemoEmail;
import res.ColorIds;
import res.StringIds2;
import res.ViewIds;
import text.BigNumber;
import text.CoreUtils;
import utils.AesHmacCrypt;
import utils.MessageUtils;
import utils.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class BaseLoginLogic {
    /**
     * Static, so performAutoLogin and every instance share one value; it is set to 0 once a demo
     * auto login has started.
     */
    public static long lastAutoLoginMillis;
    public EditText passwordField;
    public final View resetPasswordView;
    public EditText usernameField;
    /**
     * Read once from the launching intent's extra and false when there is no activity or intent;
     * later intents do not change it.
     */
    public final boolean autoApprovalRelogin;
    public final int labelResId;
    public final Button loginButton;
    public final LoginScreen host;
    /**
     * Computed once in the constructor; isChooserAllowed recomputes the same rule on each call, so
     * the two can differ if the startup mode changes.
     */
    public boolean chooserAllowed;
    /**
     * Mirrors the paper trading setting: setChooserEnabled writes it to AppConfig, and
     * refreshChooserEnabled reads it back.
     */
    public boolean chooserEnabled;
    public final View headerView;
    public final int tintResId;
    public Bundle savedState;

    public BaseLoginLogic(LoginScreen host, int labelResId, int tintResId) {
        this.host = host;
        headerView = host.findViewById(ViewIds.login_header);
        usernameField = (EditText) host.findViewById(ViewIds.username);
        passwordField = (EditText) host.findViewById(ViewIds.password);
        loginButton = (Button) host.findViewById(ViewIds.login_button);
        this.labelResId = labelResId;
        this.tintResId = tintResId;
        // The listener goes to the abstract onLoginClicked, so the subclass's override runs even
        // though it is bound during the base constructor.
        loginButton.setOnClickListener(this::onLoginClicked);
        boolean restoreLogin = host.isFullAccessLogin();
        boolean internalBuild = AllowedFeatures.isInternalBuild();
        resetPasswordView = host.findViewById(ViewIds.reset_password);
        // A full access login never offers a reset link. Internal builds use GONE, which frees the
        // space, and other builds use INVISIBLE, which keeps the layout in place.
        if (restoreLogin) {
            resetPasswordView.setVisibility(internalBuild ? View.GONE : View.INVISIBLE);
        } else {
            SharedPersistentStorage appCfg = SharedPersistentStorage.getInstance();
            String url = appCfg.getMiscUrlsPayload();
            if (CoreUtils.isNotEmpty(url)) {
                resetPasswordView.setVisibility(View.VISIBLE);
                // The URL read here is captured by the listener, so a payload that changes later
                // is not picked up until the logic is rebuilt.
                resetPasswordView.setOnClickListener(view -> openResetPasswordUrl(url, view));
            } else {
                resetPasswordView.setVisibility(internalBuild ? View.GONE : View.INVISIBLE);
                MessageUtils.logError("Reset password url is not available at Login screen.");
            }
        }
        chooserAllowed = computeChooserAllowed(restoreLogin);
        Activity fragment = host.getFragmentActivity();
        autoApprovalRelogin = fragment != null && fragment.getIntent() != null && fragment.getIntent().getBooleanExtra("sab.gt.app.auto.approval.relogin", false);
    }

    /**
     * Reverses saveUserTokensToConfig. Each group holds an encoded user name and a token string. A
     * group is skipped, mostly with a log line, if either part is missing, the token fails to
     * parse or equals EMPTY_TOKEN, or the name decodes to empty. An empty stored value gives an
     * empty map.
     */
    public static Map<String, EncryptedToken> readUserTokensFromConfig() {
        Map<String, EncryptedToken> retVal = new HashMap<>();
        String serializedOTPMap = AppConfig.instance.getSecondFactor();
        if (CoreUtils.isEmpty(serializedOTPMap)) {
            return retVal;
        }
        String groupSeparator = FixUtils.groupSeparator;
        // String.split drops trailing empty strings, so the group separator that save writes after
        // the last entry yields no empty final group.
        String[] groups = serializedOTPMap.split(groupSeparator);
        for (String group : groups) {
            String[] inner = group.split(FixUtils.recordSeparator);
            String userName = inner.length > 0 ? inner[0] : null;
            String value = inner.length > 1 ? inner[1] : null;
            // A token that was null on save leaves "name" plus an empty second record, which split
            // drops. Such a group therefore has one element here and is logged and skipped.
            if (!CoreUtils.isNotEmpty(userName) || !CoreUtils.isNotEmpty(value)) {
                MessageUtils.logError(String.format("LoginActLogic.readUserTokensFromConfig : failed to read from '%s'", group));
                continue;
            }
            EncryptedToken token = null;
            try {
                token = EncryptedToken.fromString(value, LoginProcessor.buildAuthMethodMap());
            } catch (Exception e) {
                MessageUtils.logErrorWithCause("LoginActLogic.readUserTokensFromConfig", e);
                continue;
            }
            if (CoreUtils.objectsEqual(EncryptedToken.EMPTY_TOKEN, token)) {
                MessageUtils.logError(String.format("LoginActLogic.readUserTokensFromConfig: ignoring empty token '%s(%s)'", token, group));
                continue;
            }
            String decodedUserName = null;
            try {
                // Inverse of the encoding in save: Base64-decode, take the UTF-8 bytes, then apply
                // xorDefaultKey. A failure leaves decodedUserName null, and the token is dropped
                // without its own log line.
                decodedUserName = new String(StringHelper.xorDefaultKey(AesHmacCrypt.base64DecodeString(userName).getBytes("UTF-8")));
            } catch (Exception e) {
                MessageUtils.logErrorWithCause("LoginActLogic.readUserTokensFromConfig", e);
            }
            if (CoreUtils.isNotEmpty(decodedUserName)) {
                retVal.put(decodedUserName, token);
            }
        }
        return retVal;
    }

    /**
     * Rebuilds the whole stored value from the map, so entries that readUserTokensFromConfig
     * skipped are gone after a round trip. For example, a map with one entry for user1 becomes
     * encoded(user1), record separator, token.format(), group separator. An empty or null map
     * stores an empty string.
     */
    public static void saveUserTokensToConfig(Map<String, EncryptedToken> tokens) {
        StringBuilder sb = new StringBuilder();
        if (!CoreUtils.isEmptyMap(tokens)) {
            for (String userName : tokens.keySet()) {
                try {
                    // If encoding throws, the name and its record separator are not written, but
                    // the token and group separator still are. Reading that group later finds only
                    // one record and skips it.
                    String encodedUserName = new String(AesHmacCrypt.base64Encode(StringHelper.xorDefaultKey(userName.getBytes())), "UTF-8");
                    sb.append(encodedUserName).append(FixUtils.recordSeparator);
                } catch (Exception e) {
                    MessageUtils.logException(e);
                }
                EncryptedToken token = tokens.get(userName);
                if (token != null) {
                    sb.append(token.format());
                }
                sb.append(FixUtils.groupSeparator);
            }
        }
        // The value is written even when the map is empty, which is how the last token is cleared.
        AppConfig.instance.setSecondFactor(sb.toString());
    }

    /**
     * With a worker available, the auto login and the callback run later on that worker thread.
     * Without one, both run on the caller's thread before this method returns.
     */
    public static void checkAutoLogin(final Bundle savedInstanceState, final boolean resumingFromBackground, final Intent intent, final Consumer<Boolean> callback) {
        WorkerThreadManager.Worker workerThreadManager = WorkerThreadManager.getWorker();
        if (workerThreadManager != null) {
            workerThreadManager.post(() ->
                    runAutoLoginCallback(callback, savedInstanceState, resumingFromBackground, intent)
            );
        } else {
            callback.accept(performAutoLogin(savedInstanceState, resumingFromBackground, intent));
        }
    }

    /**
     * Runs only on a resume from background with no saved instance state and unconsumed startup
     * params. Otherwise it returns false without doing anything. Inside that guard, done starts as
     * true, and only the auth-code path can reset it.
     */
    public static boolean performAutoLogin(final Bundle savedInstanceState, final boolean resumingFromBackground, final Intent intent) {
        boolean done = false;
        if (resumingFromBackground && savedInstanceState == null && !AppStartupParamsMgr.isConsumed()) {
            done = true;
            BaseClient client = BaseClient.getInstance();
            StTokenController tokenController = client.getTaskRunner();
            Bundle extras = intent != null ? intent.getExtras() : null;
            // Bundle.getBoolean yields false for a missing key, so tokenSet is true only when the
            // extra is present and true.
            boolean tokenSet = extras != null && CoreUtils.objectsEqual(extras.getBoolean("sab.gt.paid.auto.login"), Boolean.TRUE);
            String userName = extras != null ? extras.getString("sab.gt.paid.auto.login.credentials") : null;
            String dh = extras != null ? extras.getString("sab.gt.paid.auto.login.token") : null;
            // Bundle.getLong yields 0 for a missing key, so regModeAsLong is null only when there
            // are no extras at all.
            Long regModeAsLong = extras != null ? extras.getLong("sab.gt.paid.auto.login.token.type.flag") : null;
            XYZSessionTokenType mode = regModeAsLong != null ? XYZSessionTokenType.byXyzMaskId(regModeAsLong) : null;
            // The paid path needs all four extras. The user name and token arrive encrypted, and
            // buildLoginRequest decrypts them; the log line masks the decrypted name.
            if (tokenSet && CoreUtils.isNotEmpty(userName) && CoreUtils.isNotEmpty(dh) && mode != null) {
                UserCredentials userCredentials = BaseLoginLogic.createLoginRequest(userName, dh, mode, AppConfig.instance.getPaperTrading());
                MessageUtils.logWithFlag(String.format("Auto-login after free trial registration -> RW access for %s", CookieReader.maskUserName(StringHelper.decryptWithMac(userName))), true);
                AppServices.startLogin(userCredentials);
            } else if (tokenSet && tokenController.hasStoredToken()) {
                // restore the stored tokens and log in with them
                String uname = AppConfig.instance.getUname();
                // This path ignores the intent's name and token and logs in with the stored
                // AppConfig user name, an empty password and the client's persisted tokens.
                LoadedTokenDataList loadedTokenDataList = new LoadedTokenDataList(BaseClient.getInstance().readPersistedTokens());
                UserCredentials credentials = new UserCredentials(uname, "", loadedTokenDataList, AppConfig.instance.getPaperTrading());
                MessageUtils.logWithFlag(String.format("Restoring RW access for %s", CookieReader.maskUserName(uname)), true);
                AppServices.startLogin(credentials);
            } else if (!AutoLoginHelper.isDemoIntent(intent) && System.currentTimeMillis() - lastAutoLoginMillis >= 200L) {
                if (CoreUtils.objectsEqual(mode, XYZSessionTokenType.ZENITH_KEY)) {
                    AuthCodeHolder authCode = null;
                    // Only the ZENITH_KEY mode reaches this line, and mode is non-null only when
                    // extras were present.
                    if (extras.containsKey("sab.gt.paid.auto.login.dh.auth_code")) {
                        authCode = (AuthCodeHolder) extras.getSerializable("sab.gt.paid.auto.login.dh.auth_code");
                    }
                    // A missing or invalid auth code, or any other mode, reports false, so the
                    // caller knows no login was started.
                    if (authCode == null || !authCode.isValid()) {
                        done = false;
                    } else {
                        BaseClient.getInstance().getHostCallbacks().onAuthCodeReceived(authCode);
                        MessageUtils.logWithFlag("BaseLoginActLogic-> Zenith REST auth started", true);
                    }
                } else {
                    done = false;
                }
            } else {
                MessageUtils.logWithFlag("DEMO auto login " + CookieReader.maskUserName(AppConfig.instance.getUname()), true);
                AppServices.startLogin(UserCredentials.EDEMO_CREDENTIALS);
                // Resetting the time makes the next non-demo resume pass the 200 ms check at once.
                lastAutoLoginMillis = 0L;
            }
        }
        // True means a login or auth-code flow was handed off; false means the caller must show
        // the login screen itself.
        return done;
    }

    /** The time a demo auto login was requested (AutoLoginHelper); performAutoLogin waits 200 ms after it. */
    public static void setDemoAutoLoginRequestTime(long l) {
        lastAutoLoginMillis = l;
    }

    /**
     * The worker-thread entry point for checkAutoLogin, with the same result as calling
     * performAutoLogin directly.
     */
    public static void runAutoLoginCallback(Consumer<Boolean> callback, Bundle savedInstanceState, boolean resumingFromBackground, Intent intent) {
        callback.accept(performAutoLogin(savedInstanceState, resumingFromBackground, intent));
    }


    /**
     * A read-modify-write of the whole stored map. The map is rewritten only when the name is
     * present, and that rewrite also drops any entries that failed to decode.
     */
    public static void removeUserToken(String userName) {
        if (CoreUtils.isEmpty(userName)) {
            return;
        }
        Map<String, EncryptedToken> tokens = BaseLoginLogic.readUserTokensFromConfig();
        if (CoreUtils.isEmptyMap(tokens)) {
            return;
        }
        if (tokens.containsKey(userName)) {
            tokens.remove(userName);
            BaseLoginLogic.saveUserTokensToConfig(tokens);
        }
    }

    /**
     * Same as buildLoginRequest with a null status.
     */
    public static UserCredentials createLoginRequest(String value, String secondary, XYZSessionTokenType regMode, boolean paper) {
        return BaseLoginLogic.buildLoginRequest(value, secondary, regMode, paper, null);
    }

    public static UserCredentials buildLoginRequest(String value, String secondary, XYZSessionTokenType regMode, boolean paper, String status) {
        String username = StringHelper.decryptWithMac(value);
        String dh = StringHelper.decryptWithMac(secondary);
        // The decrypted secondary value becomes a BigNumber, with 16 as the second argument. Its
        // bytes form the PC_READY token data, and its sha1Hex value is stored with the token.
        BigNumber bigNumber = new BigNumber(dh, 16);
        // The resulting credentials carry the decrypted user name, an empty password and this
        // single token, so the login relies on the token alone.
        LoadedTokenData loadedTokenData = new LoadedTokenData(username, new TokenByteData(bigNumber.toBytes(), TokenByteData.ENCRYPTION.PC_READY), regMode, 0L, 16L, AuthTokenUtilities.sha1Hex(bigNumber), status);
        LoadedTokenDataList loadedTokenDataList = new LoadedTokenDataList(loadedTokenData);
        return new UserCredentials(username, "", loadedTokenDataList, paper);
    }

    /**
     * The reset URL is handed to BaseClient.loginWithFlag with the flag false; the clicked view is
     * not consulted.
     */
    public static void openResetPasswordUrl(String url, View view) {
        BaseClient.getInstance().loginWithFlag(url, false);
    }

    /**
     * Logs "NetworkInfo =<info>", or "NetworkInfo  is NOT available" when CoreUtils finds no
     * network info.
     */
    public static void logNetworkInfo(Context context) {
        NetworkInfo info = CoreUtils.getNetworkInfo(context);
        MessageUtils.logWithFlag(String.format("NetworkInfo %s", info != null ? "=" + info.toString() : " is NOT available"), true);
    }

    /**
     * The login click the logic handles itself: an email address typed as the user name on a demo
     * account build is a demo login (the user name filter only lets "@" through there, and
     * initUsername never restores an email); anything else returns false and the paid login runs.
     */
    public boolean handleLoginClick() {
        // Only the user name is trimmed here; the password below is taken untrimmed.
        String typed = usernameField.getText().toString().trim();
        if (!MiscUrlStorage.isDemoAccount() || !DemoLoginPanel.looksLikeEmail(typed)) {
            return false;
        }
        // Without demo password mode the password is null. The same value fills both password
        // arguments of UserCredentialsForDemoEmail.
        String password = MiscUrlStorage.isDemoPassword() ? passwordField.getText().toString() : null;
        UserCredentialsForDemoEmail credentials = new UserCredentialsForDemoEmail(typed, password, password, AppConfig.instance.getSaveUsername());
        return DemoLoginLogic.tryDemoLoginWithEmail(credentials, host);
    }

    /**
     * The full access (read-write) login of the user already logged in: no login mode chooser, and
     * the button and header follow the login state.
     */
    public void initFullAccess() {
        // Set directly rather than through setChooserEnabled, so the stored paper trading setting
        // is left unchanged.
        chooserEnabled = false;
        refreshLoginButtonState();
    }

    public boolean getChooserEnabled() {
        return chooserEnabled;
    }

    /**
     * Persists the choice as the paper trading setting and redraws the button, since
     * isLoginAllowed depends on chooserEnabled.
     */
    public void setChooserEnabled(boolean chooserEnabled) {
        this.chooserEnabled = chooserEnabled;
        AppConfig.instance.setPaperTrading(chooserEnabled);
        refreshLoginButtonState();
    }

    /**
     * Neither persists nor redraws. For example, with no startup mode and paper trading stored as
     * true, chooserEnabled becomes true; if the mode disables the chooser, it is false whatever is
     * stored.
     */
    public void refreshChooserEnabled() {
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        this.chooserEnabled = (startupMode == null || startupMode.loginModeChooserEnabled())
                && AppConfig.instance.getPaperTrading();
    }

    /**
     * When the chooser is allowed, canShowChooser and canShowPlainLogin are exact opposites; when
     * it is not allowed, both are false.
     */
    public boolean canShowChooser() {
        return chooserAllowed && getChooserEnabled();
    }

    /**
     * Like canShowChooser, but the link also requires LinksUtils.loggedOutPredicate to accept a
     * null argument.
     */
    public boolean isPaperTradingVisible() {
        return chooserAllowed && getChooserEnabled() && LinksUtils.loggedOutPredicate.test(null);
    }

    public boolean canShowPlainLogin() {
        return chooserAllowed && !getChooserEnabled();
    }

    public void showLoginTooltip(Tooltip tooltip) {
        this.host.showTooltip(tooltip, host.findViewById(ViewIds.tooltip_anchor));
    }

    /**
     * Finds the enabled input method whose id equals the system default. If that method's package
     * lacks FLAG_SYSTEM, the one-time alert is shown. If the default is not in the enabled list,
     * nothing happens.
     */
    public void checkSoftKeyboardWarning() {
        FragmentActivity fa = host.getFragmentActivity();
        InputMethodManager imeMngr = (InputMethodManager) fa.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imeList = imeMngr.getEnabledInputMethodList();
        String currentIme = Settings.Secure.getString(fa.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo info : imeList) {
            if (info.getId().equals(currentIme)) {
                boolean isTrusted = (info.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!isTrusted) {
                    SoftKbAlertDialog.showSoftKbAlert(fa, currentIme);
                }
                break;
            }
        }
    }

    /**
     * The base logic never offers saving the password; a subclass can override this.
     */
    public boolean isPasswordSaveSupported() {
        return false;
    }

    /**
     * Allows implementations to add a theme or other customizations
     * to the login button
     */
    public void updateLoginButton(Button loginButton, boolean canLogin) {
        // When login is not allowed, the label switches to login_unavailable, and the tint
        // switches to the disabled tint, which differs on internal builds.
        boolean internalBuild = AllowedFeatures.isInternalBuild();
        int labelTextId = canLogin ? this.labelResId : StringIds2.login_unavailable;
        ColorStateList colorStates = null;
        // A tintResId of 0 means the button keeps its background tint and only its label changes.
        if (tintResId != 0) {
            colorStates = canLogin ?
                    ResourcesCompat.getColorStateList(loginButton.getResources(), tintResId, loginButton.getContext().getTheme()) :
                    BaseUIUtil.getThemeColorStateList(loginButton.getContext(), internalBuild ? ColorIds.disabledButtonTintInternal : ColorIds.disabledButtonTint);
        }
        loginButton.setText(labelTextId);
        if (tintResId != 0) {
            ViewCompat.setBackgroundTintList(loginButton, colorStates);
        }
    }

    public abstract void onLoginClicked(View view);

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public void onLoginScreenShown() {
    }

    public void onLoginScreenHidden() {
    }

    /**
     * The header and the button both follow the same isLoginAllowed result, so they always change
     * together.
     */
    public void refreshLoginButtonState() {
        boolean canLogin = isLoginAllowed();
        // Both the header and the button are refreshed from the same canLogin value here.
        BaseUIUtil.setInvisibleOrVisible(headerView, canLogin);
        updateLoginButton(loginButton, canLogin);
    }

    /**
     * Wraps the callback: credentials from submitCredentials are fixed up before being passed on.
     * With duplicateLogin false, the inner handler's own logic picks the typed fields or carried
     * tokens.
     */
    public void validateUserCredentials(AuthResultHandler callback) {
        submitCredentials(new AuthResultHandler(callback) {
            @Override
            public void deliver(UserCredentials userCredentials) {
                // Null credentials end the flow silently; the outer callback gets neither deliver
                // nor onCancel.
                if (UserCredentials.isNullCredentials(userCredentials)) {
                    return;
                }
                // Token-only credentials have no login name, so the first loaded token's user name
                // is used. With no token at all, the flow is cancelled.
                if (CoreUtils.isEmpty(userCredentials.getLogin())) {
                    LoadedTokenData firstTokenData = userCredentials.getLoadedTokens() == null ? null : userCredentials.getLoadedTokens().first();
                    if (firstTokenData == null) {
                        callback.onCancel();
                        return;
                    }
                    userCredentials = new UserCredentials(firstTokenData.getUserName(), userCredentials.getPasswordValue(), userCredentials.getLoadedTokens(), userCredentials.isPaper());
                }
                // The stored second-factor map is read only to log its user names when debugging;
                // it does not change what is delivered.
                Map<String, EncryptedToken> lastOTPPairs = readUserTokensFromConfig();
                if (!CoreUtils.isEmptyMap(lastOTPPairs) && AuthenticationHandler.isDebug()) {
                    MessageUtils.logInfo(String.format("LoginActLogic.validateUserCredentials: has read last 2-nd Auth tokens '%s'", lastOTPPairs.keySet()));
                }
                callback.deliver(userCredentials);
            }
        }, false);
    }

    public void openAutoHelp(Context ctx) {
        UrlLauncher.openUrl(ctx, "lorvavia://auto_help.html");
    }

    /**
     * Takes the typed username and password unless the callback already carries tokens,
     * then hands the callback over for login.
     */
    public void submitCredentials(AuthResultHandler callback, boolean duplicateLogin) {
        // A callback that already carries tokens skips the fields entirely. The user name becomes
        // null and the password empty, and the empty-field check below does not apply.
        boolean gtKeySequence = !CoreUtils.isEmptyMap(callback.getTokenList());
        String u = gtKeySequence ? null : usernameField.getText().toString().trim();
        String p = gtKeySequence ? "" : passwordField.getText().toString().trim();
        final boolean noUser = CoreUtils.isEmpty(u);
        final boolean noPass = CoreUtils.isEmpty(p);
        // Both fields are trimmed before the check, so spaces alone count as empty. For example,
        // user " user1 " with password "" focuses the password field, shows password_required and
        // cancels.
        if (!gtKeySequence && (noUser || noPass)) {
            MessageUtils.logError("Credentials are empty!");
            if (noUser) {
                usernameField.requestFocus();
                Toast.makeText(host.getActivity(), StringIds2.username_required, Toast.LENGTH_SHORT).show();
            } else if (noPass) {
                passwordField.requestFocus();
                Toast.makeText(host.getActivity(), StringIds2.password_required, Toast.LENGTH_SHORT).show();
            }
            callback.onCancel();
            return;
        }
        // Past this point the input is accepted; the keyboard is hidden before the callback starts
        // any login UI.
        BaseUIUtil.hideKeyboardFromBinder(host.getActivity(), passwordField.getWindowToken());
        callback.setTitleText(u);
        callback.setMessageText(p);
        // The callback learns whether the login mode chooser, and so paper trading, is on.
        callback.setEnabled(getChooserEnabled());
        // Tokens the callback carries are delivered as they are; otherwise the stored ones are read.
        if (gtKeySequence) {
            callback.deliverTokens(callback.getTokenList());
        } else {
            BaseClient.getInstance().loadTokens(callback::notifyResult);
        }
    }

    /**
     * Internal builds open a different FAQ entry; both use the paper_trading string as the label.
     */
    public void showPaperTradingLink() {
        final String faqKey = AllowedFeatures.isInternalBuild() ? "impact_paper_trading" : "mobile_paper_trading";
        final String faqLabel = AndroidResources.getString(StringIds2.paper_trading);
        LinksUtils.openFaq(faqKey, faqLabel);
    }

    public boolean getAutoApprovalRelogin() {
        return autoApprovalRelogin;
    }

    public Tooltip createPaperTooltip(Runnable dismissListener) {
        Tooltip tooltip = TooltipFactory.getInstance().createTooltip(host.getActivity(), TooltipType.LOGIN_PAPER_LIVE, Gravity.TOP | Gravity.END);
        // The factory can return null, and then the caller gets null with no dismiss listener
        // attached.
        if (tooltip != null) {
            tooltip.setDismissListener(dismissListener);
        }
        return tooltip;
    }

    /**
     * Recomputes the rule on each call instead of returning the chooserAllowed field.
     */
    public boolean isChooserAllowed() {
        return computeChooserAllowed(host.isFullAccessLogin());
    }

    /**
     * A full access login never allows the chooser. Otherwise the chooser is allowed unless a
     * startup mode customizes the login screen, in which case that mode's loginModeChooserEnabled
     * decides.
     */
    public boolean computeChooserAllowed(boolean restoreLogin) {
        if (!restoreLogin) {
            AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
            if (startupMode == null || !startupMode.customizeLoginScreen()) {
                return true;
            } else {
                return startupMode.loginModeChooserEnabled();
            }
        }
        return false;
    }

    /**
     * Because && binds tighter than ||, chooserEnabled alone is enough. Otherwise the client must
     * be active and the subscription store must hold a subscription.
     */
    public boolean isLoginAllowed() {
        return BaseClient.getInstance().isActive() && Control.getInstance().getSubscriptionStore().hasSubscription()
                || chooserEnabled;
    }

    /**
     * The only check is the presence of "@": "" and "user1" are invalid, while "a@" passes.
     */
    public boolean isInvalidEmail(CharSequence email) {
        return CoreUtils.isEmpty(email) || !email.toString().contains("@");
    }

    /**
     * Builds the dialog for an id the activity asked for and returns null for any other id.
     */
    public Dialog createLoginDialog(int dialogId, Bundle params) {
        final Activity activity = host.getActivity();
        switch (dialogId) {
            // The same id that SoftKbAlertDialog passes to its super constructor and that
            // showSoftKbAlert requests through showDialog.
            case 199: {
                return SoftKbAlertDialog.createSoftKbAlert(host.getFragmentActivity(), params);
            }
            // A retry dialog whose action opens the sign-up page.
            case 100: {
                Runnable signupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        LinksUtils.openSignupPage();
                    }
                };
                return DialogFactory.createRetryDialog(activity, signupRunnable, dialogId);
            }
            // The notice text has its "${mobileTws}" argument expanded before it is shown.
            case 87: {
                String msg = UiStrings.get(UiStrings.NOTICE_MESSAGE);
                msg = UiStrings.expandArgs(msg, "${mobileTws}");
                return BaseUIUtil.createMessageDialog(activity, msg, null);
            }
            case 68: {
                return BaseUIUtil.createMessageDialogById(activity, StringIds2.login_notice_message, null);
            }
            case 126: {
                // the second factor choice (LoginSubscription.LaunchAuthActivityState, auth type 6): the picked
                // method goes to the select processor (AuthenticationHandler.startSecondFactorSelection)
                return new SelectAuthDialog(new SelectAuthDialog.SelectAuthListener() {
                    @Override public Context context() { return activity; }
                    @Override public void onCancel() { AuthLogic.onCancel(false); }
                    @Override public void onMethodSelected(EncryptedToken authMethod) { selectSecondFactor(authMethod); }
                    @Override public void onOtherSelected() { selectSecondFactor(EncryptedToken.OTHER); }
                }, params);
            }
        }
        return null;
    }

    /**
     * The choice takes effect only if the connection's auth processor is a
     * BaseAuthTokenSelectProcessor; otherwise the selection is dropped.
     */
    private static void selectSecondFactor(EncryptedToken authMethod) {
        BaseAuthProcessor processor = Client.getInstance().getConnection().getAuthProcessor();
        if (processor instanceof BaseAuthTokenSelectProcessor) {
            ((BaseAuthTokenSelectProcessor) processor).selectAuthMethod(authMethod);
        }
    }

    /**
     * Warns about a default keyboard that is not a system app, with a button that opens the input
     * method settings.
     */
    public static class SoftKbAlertDialog extends NoticeDialog {

        /**
         * Static and set on the first onStart, so the alert appears at most once per process,
         * whichever input method triggered it.
         */
        public static boolean shownOnce;
        public final String inputMethodId;

        public SoftKbAlertDialog(Activity activity, String inputMethodId) {
            super(activity, 199);
            this.inputMethodId = inputMethodId;
        }

        /**
         * The input method id comes from the key written by createInputMethodArgs; both methods
         * must use the same key.
         */
        public static SoftKbAlertDialog createSoftKbAlert(Activity activity, Bundle params) {
            String inputMethodId = params.getString("TPartySoftKbAlertDialog.inputMethodId");
            SoftKbAlertDialog slider = new SoftKbAlertDialog(activity, inputMethodId);

            slider.setTitle(StringIds2.soft_keyboard_alert_title);
            slider.setMessageRes(StringIds2.soft_keyboard_alert_message);
            slider.setPositiveButton(AndroidResources.getString(StringIds2.ok), null);
            // The Settings button defers to openInputMethodSettings, which does nothing if the
            // dialog has no owner activity or no app handles the settings intent.
            slider.setNegativeButton(AndroidResources.getString(StringIds2.settings), () -> slider.openInputMethodSettings());
            return slider;
        }

        public static Bundle createInputMethodArgs(String inputMethodId) {
            Bundle params = new Bundle();
            params.putString("TPartySoftKbAlertDialog.inputMethodId", inputMethodId);
            return params;
        }

        /**
         * Skipped once any alert has started. Otherwise the activity routes id 199 back to
         * createLoginDialog, which builds the dialog from these args.
         */
        public static void showSoftKbAlert(Activity activity, String inputMethodId) {
            if (!shownOnce) {
                activity.showDialog(199, createInputMethodArgs(inputMethodId));
            }
        }

        public final void openInputMethodSettings() {
            Activity activity = getOwnerActivity();
            if (activity != null) {
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // once shown, further requests to show the alert are ignored
            shownOnce = true;
        }

        @Override
        public String getSuppressKey() {
            // Appending the input method id keys any suppression to the particular keyboard, not
            // to the alert as a whole.
            return super.getSuppressKey() + inputMethodId;
        }

    }

    /**
     * Filters typed user names one character at a time.
     */
    public static class UsernameInputFilter extends LoginFilter.UsernameFilterGeneric {
        public UsernameInputFilter() {
            super();
        }

        @Override
        public boolean isAllowed(char c) {
            // On demo-account or max-user-limit builds every character is accepted. Otherwise a
            // character must pass isValidLogin as a one-character string and also be printable.
            boolean enabled = MiscUrlStorage.isDemoAccount() || MiscUrlStorage.isMaxUserLimit();
            // for demo account there must be no validation, just use the input as-is;
            if (!enabled && !UserCredentials.isValidLogin(String.valueOf(c))) {
                return false;
            }
            return enabled || UserCredentials.isPrintableChar(c);
        }
    }

    /**
     * Lowercases typed or pasted text as it enters the field.
     */
    public static class LowercaseInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // The first uppercase character triggers a rewrite of the whole inserted range, so
                // "aB" is replaced by "ab".
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    // Spans from the source, such as composing text markers, are copied onto the
                    // lowercased copy so that editing state is kept.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }
            // Returning null tells the framework to accept the source unchanged, which happens
            // when it has no uppercase characters.
            return null;
        }
    }
}
