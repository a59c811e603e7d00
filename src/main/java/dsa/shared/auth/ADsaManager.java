/*
 * Decides whether to show DSA ads, finds and launches the external DSA app, and feeds its reply
 * back into the login. Ad limits come from persistent AppConfig values: onPaidUserAuthStarted sets
 * the allow flag and the last-second-factor flag, canShowDsaAds checks them and records each show,
 * and disableDsaAds sets the counter past its limit. A launch goes findDsaIntent, then
 * launchSdsaIntent, then the background disconnect monitor. The app's reply comes back through
 * handleSdsaResponse, which decodes it and calls either onChangeDevice or submitAuthCode. The
 * static disconnectMonitor is shared by startSdsa, clearBackgroundDisconnect and
 * getDisconnectedMessage.
 */
package dsa.shared.auth;

import app.config.AppServices;
import shared.app.BaseClient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BasePlatinumProcessor;

import control.Control;

import text.CoreUtils;

import app.lorvavia.ModelRegistry;

import app.lorvavia.LorvaViaModel;

import app.network2.BackgroundDisconnectChecker;

import res.StringIds;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import utils.BaseLogger;
import utils.MessageUtils;

import app.compat.AndroidResources;

public abstract class ADsaManager {
    public static final BaseLogger log = new BaseLogger("ADsaManager: ");
    /**
     * Shared by every caller. It is started only after a successful DSA launch and stopped on
     * cancel or once a disconnect message has been built.
     */
    public static final BackgroundDisconnectChecker disconnectMonitor = new BackgroundDisconnectChecker();


    /**
     * When set, ads are allowed even without an eligible token, but a fingerprint requirement in
     * onPaidUserAuthStarted still turns them off.
     */
    public static boolean    forceDsaAds;

    public interface AuthCodeListener {
        void onAuthCodeSubmit(String str);

        void onChangeDevice();
    }

    /**
     * Only MERGED and STANDALONE pass true. The two MERGED_ failure states use the no-argument
     * constructor, so challengeVerified() is false for them.
     */
    public enum DsaChallengeProcessor {
        MERGED_NOT_ACTIVATED,
        MERGED_CHALLENGE_MISSMATCH,
        MERGED(true),
        STANDALONE(true);

        private final boolean m_verified;


        private DsaChallengeProcessor(boolean verified) {
            m_verified = verified;
        }

        private DsaChallengeProcessor() {
            this(false);
        }

        public boolean challengeVerified() {
            return m_verified;
        }
    }


    /**
     * With doWrite false this only checks the limits. With doWrite true a passing check also
     * stamps the current time and increments the counter. For example, a counter of 5 passes and
     * becomes 6, so the next call fails.
     */
    public static boolean canShowDsaAds(boolean doWrite) {
        if (BaseUIUtil.isAmazonBuild())
            return false;
        long now = System.currentTimeMillis();
        AppConfig config = AppConfig.instance;

        // at most 6 times, and no more often than once per 20 hours
        boolean result = config.getDsaAdsShowAllowed() && config.getDsaAdsShownCounter() <= 5 && (now - config.getDsaAdsShownDate() > 72000000L);
        if (result && doWrite) {
            config.setDsaAdsShownDate(now);
            config.setDsaAdsShownCounter(config.getDsaAdsShownCounter() + 1);
        }
        return result;
    }


    public static boolean canShowDsaAdsOnLogin() {
        // The check runs first without writing, so a show is recorded only when the last paid
        // login also had no second factor.
        boolean result = ADsaManager.canShowDsaAds(false) && !AppConfig.instance.getDsaAdsLastPaidSecondFactor();
        if (result) {
            ADsaManager.canShowDsaAds(true);
        }
        logDsaAdsState("canShowDsaAdsOnLogin");
        return result;
    }


    public static boolean canShowDsaAdsOnSecondFactorAuth() {
        // Each call that passes consumes one of the allowed shows.
        boolean result = ADsaManager.canShowDsaAds(true);
        logDsaAdsState("canShowDsaAdsOnSecondFactorAuth");
        return result;
    }

    public static String decodeBase64(String encoded) {
        String rv;
        try {
            // URL_SAFE decoding matches the alphabet encodeBase64 produces. Malformed input raises
            // IllegalArgumentException and yields null, and callers treat null as "no data".
            byte[] data = Base64.decode(encoded, Base64.URL_SAFE);
            rv = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log.err("Failed to decode: " + encoded);
            rv = null;
        }
        return rv;
    }

    public static String encodeBase64(String s) {
        String rv;
        try {
            byte[] input = s.getBytes();
            byte[] base64 = Base64.encode(input, Base64.URL_SAFE);
            rv = new String(base64, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.err("Failed to decode: " + s);
            rv = null;
        }
        return rv;
    }

    /**
     * Tries the primary scheme first and falls back to the second scheme only when no activity
     * resolves the first. It returns the intent whose scheme resolved, or null when neither does;
     * isMobileUsed is only logged.
     */
    public static Intent findDsaIntent(String encodedData) {
        boolean isMobileUsed = Control.isMobileBuild();
        Intent i = buildDsaIntent("httwsdsa", encodedData);
        List<ResolveInfo> l = getAppPackageManager().queryIntentActivities(i, 0);
        log.debug(String.format("queryIntentActivities(whiteLabeled= %s, intent='%s')=%s", isMobileUsed, i, l));
        if (l.isEmpty()) {
            i = buildDsaIntent("ibtwsdsa", encodedData);
            l = getAppPackageManager().queryIntentActivities(i, 0);
            log.debug(" queryIntentActivities(whiteLabeled=false)=" + l);
            if (!l.isEmpty()) {
                log.log("handyDSA is not available - will be used available IB Key(sDSA)");
            }
        }
        return l.isEmpty() ? null : i;
    }

    public static PackageManager getAppPackageManager() {
        return AppServices.instance().getContext().getPackageManager();
    }

    public static Intent buildDsaIntent(String scheme, String encodedData) {
        // Data is appended after a fixed path segment. With empty data the URI still resolves
        // against the scheme, which resolveChallengeProcessor uses as a probe.
        Uri uri = Uri.parse(scheme + "://TWS/" + encodedData);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static boolean isDsaTokenType(BasePlatinumProcessor processor) {
        int platinum = processor.getPlatinumInt();
        log.log(" tokenSubType=" + platinum, true);
        // Only a platinum value of exactly 2 counts as the DSA token; every other value is treated
        // as non-DSA.
        return platinum == 2;
    }

    public static DsaChallengeProcessor resolveChallengeProcessor(String userName, String sdsaToken) {
        // When the key API is enabled, the standalone app is never probed. The result is MERGED or
        // a mismatch depending on the challenge verification.
        if (LorvaViaModel.isKeyApiEnabled()) {
            return LorvaViaModel.createDefaultKeyApi().verifyChallenge(ModelRegistry.isSessionActive(), userName, sdsaToken) ? DsaChallengeProcessor.MERGED : DsaChallengeProcessor.MERGED_CHALLENGE_MISSMATCH;
        }

        Intent intent = ADsaManager.findDsaIntent("");
        if (intent != null)
            return DsaChallengeProcessor.STANDALONE;

        log.log("SdsaIntent is not available", true);
        return DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
    }


    public static void logDsaAdsState(String label) {
        AppConfig config = AppConfig.instance;
        // hours since the last ad was shown
        long diffFromNow = config.getDsaAdsShownCounter() > 5 ? -1 : (System.currentTimeMillis() - config.getDsaAdsShownDate()) / 3600000L;
        log.log(label + " allowDsaAds:" + config.getDsaAdsShowAllowed() +
                " lastLoginSecFactor:" + config.getDsaAdsLastPaidSecondFactor() +
                " counter:" + config.getDsaAdsShownCounter() +
                " diffFromNow:" + diffFromNow + "h" + " Amazon:" + BaseUIUtil.isAmazonBuild(), true);
    }

    public static void disableDsaAds() {
        AppConfig.instance.setDsaAdsShownCounter(6);
    }

    /**
     * The order is a passcode first, then the change-device request, and otherwise a return to the
     * login screen.
     */
    public static void handlePasscode(boolean changeDevicePressed, String passcode, AuthCodeListener callback) {
        if (CoreUtils.isNotEmpty(passcode)) {
            submitAuthCode(passcode, callback);
        } else if (changeDevicePressed) {
            callback.onChangeDevice();
        } else {
            log.log("Passcode from Native DSA is null or empty AND changeDeviceClicked is false, so exiting to login screen", true);
            BaseClient.getInstance().showLogin(true);
        }
    }

    public static void onPaidUserAuthStarted(BaseAuthenticationHandler.AuthConfig authConfig) {
        AppConfig appPersistentSettings = AppConfig.instance;

        // A fingerprint requirement overrides both eligibility and forceDsaAds. It also sets the
        // counter to 6 through disableDsaAds, so later canShowDsaAds checks fail until the counter
        // is reset elsewhere.
        boolean mayShow = forceDsaAds || authConfig.hasEligSdsa();
        if (authConfig.requiresFingerprint()) {
            ADsaManager.disableDsaAds();
            mayShow = false;
        }

        appPersistentSettings.setDsaAdsShowAllowed(mayShow);
        // Any non-zero flag marks the login as having used a second factor. Zero flags with a
        // password requirement clears the mark, and otherwise the stored value stays as it was.
        if (authConfig.getCurrentFlags() != 0) {
            appPersistentSettings.setDsaAdsLastPaidSecondFactor(true);
        } else if (authConfig.isPwdRequired()) {
            appPersistentSettings.setDsaAdsLastPaidSecondFactor(false);
        }

        logDsaAdsState("onPaidUserAuthStarted " + authConfig);
    }

    public static void submitAuthCode(String passcode, AuthCodeListener callback) {
        // The auth timeout is reset before the code is handed on, so time spent in the external
        // app does not count against the login.
        Control.getInstance().getConnection().getAuthMonitor().resetTimeout();
        callback.onAuthCodeSubmit(passcode);
    }

    public static void handleSdsaResponse(Uri data, AuthLogic.AuthHost authHost) {
        log.log("processSdsaResponse() scheme=" + data.getScheme());
        String err;
        String dataStr = data.getPath();
        // The payload is the URI path without its leading slash.
        if (dataStr.startsWith("/")) {
            dataStr = dataStr.substring(1);
        }
        String decodedStr = ADsaManager.decodeBase64(dataStr);
        log.log(" decodedStr length=" + (decodedStr == null ? -1 : decodedStr.length()));
        if (decodedStr == null) {
            return;
        }
        // A failed decode has returned above; the map stays empty when JSON parsing fails, so the
        // change-device check below is then skipped.
        Map keyVals = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(decodedStr);
            for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String val = jsonObj.getString(key);
                keyVals.put(key, val);
            }
        } catch (JSONException e) {
            log.err(String.format("ADsaManager.processSdsaResponse failed to parse %s", decodedStr), e);
        }
        String dictVal;
        // A change-device reply takes precedence over any code. Any other chgdev value is only
        // logged, and parsing then continues to the code pattern.
        if (CoreUtils.isNotEmpty(dictVal = (String) keyVals.get("chgdev"))) {
            if (MessageUtils.equalsIgnoreCaseSafe(dictVal, "pressed")) {
                authHost.onChangeDevice();
                log.log(String.format("ADsaManager.processSdsaResponse: handled '%s'.", dictVal));
                if (keyVals.size() > 1) {
                    err = String.format("ADsaManager.processSdsaResponse: recieved more than one response keys '%s'.", decodedStr);
                    log.err(err);
                }
                return;
            }
            err = String.format("ADsaManager.processSdsaResponse: unexpected response '%s' ( whole resp '%s')", dictVal, decodedStr);
            log.err(err);
        }
        // a response of the form {"key":"digits"} carries the auth code
        final Pattern pattern = Pattern.compile("\\{\\\"\\w+\\\"\\:\\\"(\\d+)\\\"\\}");
        Matcher matcher = pattern.matcher(decodedStr);
        if (matcher.matches()) {
            String authCode = matcher.group(1);
            // authHost serves as the AuthCodeListener, so the timeout reset and the code
            // submission go through it.
            submitAuthCode(authCode, authHost);
        } else {
            log.err("can not parse response: " + dataStr);
        }
    }

    public static boolean launchSdsaIntent(Activity ctx, Intent intent) {
        try {
            PackageManager manager = ctx.getPackageManager();
            List activities = manager.queryIntentActivities(intent, 0);
            // Several handlers open a chooser, one handler is started directly, and none returns
            // false. Any exception from starting the activity also returns false.
            if (activities.size() > 1) {
                Intent title = Intent.createChooser(intent, "Select");
                ctx.startActivity(title);
                return true;
            } else if (activities.size() == 1) {
                ctx.startActivity(intent);
                return true;
            }
            return false;
        } catch (Exception e) {
            log.err("startActivity error: " + e, e);
            return false;
        }
    }


    public static boolean startSdsa(Activity ctx, String token) {
        log.log("ADsaManager.startSdsa() " + token, true);
        Intent sdsaIntent = findDsaIntent(token);
        if (sdsaIntent != null) {
            boolean canStart = launchSdsaIntent(ctx, sdsaIntent);
            log.log(" Sdsa started=" + canStart, true);
            // The monitor starts only after the activity launched, so a disconnect is watched only
            // while the user is away in the DSA app.
            if (canStart) {
                disconnectMonitor.start(ctx);
            }
            return canStart;
        }
        log.warning("IB Key(DSA) not available");
        return false;
    }

    public static void clearBackgroundDisconnect() {
        disconnectMonitor.stop();
    }

    public static String getDisconnectedMessage() {
        String err = null;
        // Stopping the monitor here ends the watch once the message has been built. The link
        // markup is passed into the localized string as format arguments, and line breaks become
        // <br/> for HTML display.
        if (disconnectMonitor.isDisconnectDetected()) {
            log.log("ADsaManager.verifyDisconnectedInBackground() with wasDisconnectedInBackground - show BACKGROUND_DATA_DISABLED_MSG", true);
            disconnectMonitor.stop();
            final String url = "datausage://x";
            final String OA = "<a href='" + url + "'>";
            final String CA = "</a>";
            final String learnMore = AndroidResources.getString(StringIds.LEARN_MORE);
            err = AndroidResources.getFormattedString(StringIds.BACKGROUND_DATA_DISABLED_MSG, new Object[]{OA, CA, learnMore}).replace("\n", "<br/>");
            err = "<html>" + err + "</html>";
        }
        return err;
    }


    public static boolean wasDisconnectedInBackground() {
        return disconnectMonitor.isDisconnectDetected();
    }

    /** The pending DSA error of the login (the background disconnect message, once), or null. */
    public static String internalError() {
        return getDisconnectedMessage();
    }

    /** The login was cancelled: the background disconnect watch ends. */
    public static void cancel() {
        clearBackgroundDisconnect();
    }

    /** Whether the second factor is the DSA token (LoginSubscription's two-factor state). */
    public static boolean supports(BasePlatinumProcessor processor) {
        return isDsaTokenType(processor);
    }

    /** How the challenge is answered: merged key API, standalone DSA app or not activated. */
    public static DsaChallengeProcessor challengeProcessor(String challenge, String verifier) {
        // The challenge is passed as resolveChallengeProcessor's userName argument and the
        // verifier as its sdsaToken argument.
        return resolveChallengeProcessor(challenge, verifier);
    }

    /** Whether the second-factor screen shows the DSA ads (the show is recorded). */
    public static boolean showAds() {
        // Each call records a show, so calling it twice uses two of the allowed shows.
        return canShowDsaAdsOnSecondFactorAuth();
    }
}
