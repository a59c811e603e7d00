package AlvoVik;

import lorvavia.impl.CheckScanAccount;
import lorvavia.impl.DebitCardEntry;
import lorvavia.impl.DebitCardMerchant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import app.shared.persistent.AppConfig;
import lorvavia.impl.SsoSessionClient;

import lorvavia.impl.AccountCallback;
import lorvavia.impl.ActionCallback;
import lorvavia.impl.ActivateCallback;
import lorvavia.impl.BalanceCallback;
import lorvavia.impl.CheckImagesCallback;
import lorvavia.impl.FlowResultCallback;
import lorvavia.impl.IntCallback;
import lorvavia.impl.LongCallback;
import lorvavia.impl.RecoveryEligibility;
import lorvavia.impl.ResultCallback;
import lorvavia.impl.SecondFactorCallback;
import lorvavia.impl.SecondFactorCallback2;
import lorvavia.impl.SessionCallback;
import lorvavia.impl.StatusCallback;
import lorvavia.impl.TextCallback;

/**
 * The authenticator client. What the server told it at activation and at its last feature
 * update is kept in the device store (IPlatformAccessor) under the keys below; the static
 * queries read that store, so screens can ask without a network round trip.
 */
public class LorvaViaClient {
    /** "true" once this device is activated as the user's authenticator. */
    public static final String KEY_ACTIVATED = "lorvavia.activated";
    public static final String KEY_UID = "lorvavia.uid";
    /** JSON object of the allowed features (name to boolean). */
    public static final String KEY_FEATURES = "lorvavia.features";
    /** JSON array of {cardNumber, enabled}. */
    public static final String KEY_DEBIT_CARDS = "lorvavia.debitCards";
    /** JSON array of {accountId, enabled, days}. */
    public static final String KEY_CHECK_SCAN_ACCOUNTS = "lorvavia.checkScanAccounts";
    public static final String KEY_DISCLAIMER_HTML = "lorvavia.disclaimerHtml";
    /** JSON array of {name, primary, timeout}. */
    public static final String KEY_DEBIT_CARD_MERCHANTS = "lorvavia.debitCardMerchants";

    public static final String FEATURE_CHECK_SCAN = "checkScan";
    public static final String FEATURE_DIRECT_DEBIT = "directDebit";
    public static final String FEATURE_USER_SESSION = "userSession";
    public static final String FEATURE_QR_CODE = "qrCode";
    public static final String FEATURE_HANDY_KEY = "handyKey";

    public final ServerEnvironment serverEnvironment;
    public final IPlatformAccessor accessor;

    public LorvaViaClient(ServerEnvironment serverEnvironment, IPlatformAccessor accessor) {
        this.serverEnvironment = serverEnvironment;
        this.accessor = accessor;
    }

    public ServerEnvironment getServerEnvironment() {
        return serverEnvironment;
    }

    public IPlatformAccessor getAccessor() {
        return accessor;
    }

    // ---- stored state

    public static boolean isAppActivatedLite2(boolean debug, IPlatformAccessor accessor) {
        boolean activated = accessor != null && "true".equals(accessor.getValue(KEY_ACTIVATED));
        if (debug && accessor != null) {
            accessor.saveActivation("LorvaViaClient", 1, "isAppActivated=" + activated);
        }
        return activated;
    }

    /**
     * Drops the activation and everything stored with it (features, cards, cheque accounts,
     * disclaimer, merchants); the installation id stays.
     */
    public void resetActivationData2(boolean debug) {
        String[] keys = {KEY_ACTIVATED, KEY_FEATURES, KEY_DEBIT_CARDS, KEY_CHECK_SCAN_ACCOUNTS, KEY_DISCLAIMER_HTML,
                KEY_DEBIT_CARD_MERCHANTS};
        for (String key : keys) {
            accessor.setValue(key, null);
        }
        if (debug) {
            accessor.saveActivation("LorvaViaClient", 1, "activation data reset");
        }
    }

    /** The id of this authenticator installation; created and stored on first use. */
    public static synchronized String getOrCreateLorvaViaUid(IPlatformAccessor accessor) {
        String uid = accessor.getValue(KEY_UID);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            accessor.setValue(KEY_UID, uid);
        }
        return uid;
    }

    private static boolean hasFeature(IPlatformAccessor accessor, String feature) {
        String json = accessor.getValue(KEY_FEATURES);
        if (json == null) {
            return false;
        }
        try {
            return new JSONObject(json).optBoolean(feature, false);
        } catch (JSONException e) {
            accessor.logError("LorvaViaClient", "stored features unreadable", e);
            return false;
        }
    }

    public static boolean isCheckScanEnabled2(boolean debug, IPlatformAccessor accessor) {
        return isAppActivatedLite2(debug, accessor) && hasFeature(accessor, FEATURE_CHECK_SCAN);
    }

    public static boolean isDirectDebitEnabled2(boolean debug, IPlatformAccessor accessor) {
        return isAppActivatedLite2(debug, accessor) && hasFeature(accessor, FEATURE_DIRECT_DEBIT);
    }

    public static boolean isUserSessionEnabled(IPlatformAccessor accessor) {
        return hasFeature(accessor, FEATURE_USER_SESSION);
    }

    /** The user's authenticator is served by the HandyKey server (a feature of the stored allowed features). */
    public static boolean isHandyKeySupported(IPlatformAccessor accessor) {
        return hasFeature(accessor, FEATURE_HANDY_KEY);
    }

    public static boolean canUseQrCode(IPlatformAccessor accessor) {
        return hasFeature(accessor, FEATURE_QR_CODE);
    }

    public static boolean hasAssociatedDebitCard(boolean debug, IPlatformAccessor accessor) {
        if (!isAppActivatedLite2(debug, accessor)) {
            return false;
        }
        ArrayList<DebitCardEntry> cards = getStoredDebitCards(debug, accessor);
        return cards != null && !cards.isEmpty();
    }

    public static String getStoredDisclaimerHtml(boolean debug, IPlatformAccessor accessor) {
        return accessor.getValue(KEY_DISCLAIMER_HTML);
    }

    /** The stored debit cards, or null when none were stored. */
    public static ArrayList<DebitCardEntry> getStoredDebitCards(boolean log, IPlatformAccessor accessor) {
        JSONArray array = readArray(accessor, KEY_DEBIT_CARDS);
        if (array == null) {
            return null;
        }
        ArrayList<DebitCardEntry> cards = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject card = array.optJSONObject(i);
            if (card != null) {
                cards.add(new DebitCardEntry(card.optString("cardNumber", null), card.optBoolean("enabled", false)));
            }
        }
        if (log) {
            accessor.saveActivation("LorvaViaClient", 2, "stored debit cards: " + cards.size());
        }
        return cards;
    }

    /** The stored cheque deposit accounts, or null when none were stored. */
    public static CheckScanAccount[] getStoredCheckScanAccounts(boolean log, IPlatformAccessor accessor) {
        JSONArray array = readArray(accessor, KEY_CHECK_SCAN_ACCOUNTS);
        if (array == null) {
            return null;
        }
        ArrayList<CheckScanAccount> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject account = array.optJSONObject(i);
            if (account != null) {
                accounts.add(new CheckScanAccount(account.optString("accountId", null),
                        account.optBoolean("enabled", false), account.optInt("days", 0)));
            }
        }
        if (log) {
            accessor.saveActivation("LorvaViaClient", 2, "stored check scan accounts: " + accounts.size());
        }
        return accounts.toArray(new CheckScanAccount[0]);
    }

    /** The stored debit card merchants, or null when none were stored. */
    public ArrayList<DebitCardMerchant> getStoredDebitCardMerchants(boolean log, IPlatformAccessor accessor) {
        JSONArray array = readArray(accessor, KEY_DEBIT_CARD_MERCHANTS);
        if (array == null) {
            return null;
        }
        ArrayList<DebitCardMerchant> merchants = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject merchant = array.optJSONObject(i);
            if (merchant != null) {
                merchants.add(new DebitCardMerchant(merchant.optString("name", null),
                        merchant.optBoolean("primary", false), merchant.optInt("timeout", 0)));
            }
        }
        if (log) {
            accessor.saveActivation("LorvaViaClient", 2, "stored debit card merchants: " + merchants.size());
        }
        return merchants;
    }

    private static JSONArray readArray(IPlatformAccessor accessor, String key) {
        String json = accessor.getValue(key);
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            accessor.logError("LorvaViaClient", key + " unreadable", e);
            return null;
        }
    }

    // ---- server calls: the authenticator service (SsoSessionClient, the environment's AuthenticatorMgr)

    private static final ExecutorService REPLIES = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "LorvaViaClient");
        thread.setDaemon(true);
        return thread;
    });

    private final SsoSessionClient session = new SsoSessionClient();

    /**
     * The authenticator's address: its environment's (SsoSessionClient.getAuthenticatorUrl), on the SSO server
     * that the login options' SSO base URL setting names when one is set.
     */
    public String authenticatorUrl() {
        String url = SsoSessionClient.getAuthenticatorUrl(serverEnvironment);
        String sso = AppConfig.instance != null ? AppConfig.instance.getSimulateSsoBaseUrl() : null;
        int at = sso != null ? sso.indexOf("/sso/") : -1;
        return at > 0 ? sso.substring(0, at) + url.substring(url.indexOf("/sso/")) : url;
    }

    /**
     * Sends the call to the authenticator and reads its answer: the error it names (ERROR when this client
     * doesn't know it), INCOMPLETE_SERVER_RESPONSE for an answer without an error, which this client has no
     * reader for.
     */
    public KeyCallbackError exchange(String action) {
        String reply = session.exchangeData2(false, authenticatorUrl(),
                "ACTION=" + action + "&UUID=" + getOrCreateLorvaViaUid(accessor), accessor);
        KeyCallbackError error;
        try {
            String name = new JSONObject(reply).optString("ERROR", null);
            error = name == null ? KeyCallbackError.INCOMPLETE_SERVER_RESPONSE : KeyCallbackError.valueOf(name);
        } catch (JSONException e) {
            error = KeyCallbackError.INVALID_JSON_RESPONSE;
        } catch (IllegalArgumentException e) {
            error = KeyCallbackError.ERROR;
        }
        accessor.saveActivation("LorvaViaClient", 4, action + ": " + error.getDescription());
        return error;
    }

    /** Runs the call on the client's own thread, as a network reply arrives, and hands its answer on. */
    private void exchange(String action, Consumer<KeyCallbackError> reply) {
        REPLIES.execute(() -> reply.accept(exchange(action)));
    }

    public void checkRecoveryEligibility(boolean debug, RecoveryEligibility callback) {
        exchange("checkRecoveryEligibility", callback::onFail);
    }

    public void startRecovery2(boolean debug, String userName, String password, ActionCallback callback) {
        exchange("startRecovery", callback::onFail);
    }

    public void startUuidRecovery(boolean debug, String userName, String code, ActionCallback callback) {
        exchange("startUuidRecovery", callback::onFail);
    }

    public void finishRecovery2(boolean debug, String smsPin, String pin, ActionCallback callback) {
        exchange("finishRecovery", callback::onFail);
    }

    public void reportToServer(boolean debug, String id, AccountCallback callback) {
        exchange("reportToServer", callback::onFailure);
    }

    /** Whether the server no longer knows this installation's id; not confirmed by an answer this client can't read. */
    public boolean isUuidUnregistered(boolean debug) {
        exchange("isUuidUnregistered");
        return false;
    }

    /** Verifies a signed challenge with the server; not verified by an answer this client can't read. */
    public boolean verifyChallenge(boolean sessionActive, String userName, String token) {
        exchange("verifyChallenge");
        return false;
    }

    /** The server's account management address; none in an answer this client can't read. */
    public String getString(boolean debug) {
        exchange("accountManagementUrl");
        return null;
    }

    public void startActivation(boolean debug, String userName, String password, ActivateCallback callback) {
        exchange("startActivation", callback::onError);
    }

    public void startSecondFactor(boolean debug, String smsCode, String password, ActivateCallback callback) {
        exchange("startSecondFactor", callback::onError);
    }

    public void startQrActivation(boolean debug, String sessionName, String tag, ActivateCallback callback) {
        exchange("startQrActivation", callback::onError);
    }

    public void addUserWithQr(boolean debug, String sessionName, String tag, ActivateCallback callback) {
        exchange("addUserWithQr", callback::onError);
    }

    public void startQrActivationWithKeys(boolean debug, String accountId, String currency, double amount,
                                          byte[] challenge, byte[] response, ActivateCallback callback) {
        exchange("checkDeposit", callback::onError);
    }

    public void enableUserStart(boolean debug, String userName, String password, SecondFactorCallback2 callback) {
        exchange("enableUserStart", callback::onError);
    }

    public void chooseSecondFactor(boolean debug, SecondFactorType type, SecondFactorCallback2 callback) {
        exchange("chooseSecondFactor", callback::onError);
    }

    public void startSecondFactorLinked(boolean debug, String challenge, SecondFactorType type, SecondFactorCallback callback) {
        exchange("startSecondFactor", callback::onError);
    }

    public void requestSecondFactorCode(boolean debug, String challenge, SecondFactorCallback callback) {
        exchange("requestSecondFactorCode", callback::onError);
    }

    public void sendPhoneNumber(boolean debug, String number, PhoneType type, String locale, StatusCallback callback) {
        exchange("sendPhoneNumber", callback::onError);
    }

    public void requestActivation(boolean debug, String data, String language, TextCallback callback) {
        exchange("requestActivation", callback::onError);
    }

    /** The authenticator's answer to a login challenge, computed with the PIN's key. */
    public void generateChallengeResponse(boolean debug, String pin, String challenge, TextCallback callback) {
        exchange("generateChallengeResponse", callback::onError);
    }

    /** The passcode that answers the server's password challenge, made with its public key (ibk.seamless.PasscodeGenerator). */
    public void generatePasscode(boolean debug, String publicKey, String challenge, TextCallback callback) {
        exchange("generatePasscode", callback::onError);
    }

    /** Pre-authorizes a debit card payment of the amount through the gateway (app/cards PreauthorizeAction). */
    public void preauthorizeDebitCard(boolean debug, String gatewayName, PaymentType paymentType, String token, String label,
                                      String memo, String amount, BalanceCallback callback) {
        exchange("preauthorizeDebitCard", callback::onError);
    }

    /** Updates the allowed features (KEY_FEATURES) from the server; a failure goes to onError (AllowedFeatureUpdater). */
    public void executeWithCallback(boolean debug, Consumer<KeyCallbackError> onError) {
        exchange("updateAllowedFeatures", onError::accept);
    }

    /** Asks the server to refresh the debit card's merchant list (app/cards UpdateMerchantsAction). */
    public void updateDebitCardMerchants(boolean debug, ActionCallback callback) {
        exchange("updateDebitCardMerchants", callback::onError);
    }

    public void activationCompleted(boolean debug, String token, ActionCallback callback) {
        exchange("activationCompleted", callback::onFail);
    }

    public void changePin(boolean debug, String currentPin, String newPin, String confirmPin, String authToken,
                          ActionCallback callback) {
        exchange("changePin", callback::onFail);
    }

    public void custVerify2(boolean debug, String userName, String newPin, String confirmPin, String authToken,
                            ActionCallback callback) {
        exchange("customerVerification", callback::onFail);
    }

    public void initDataRead(boolean debug, String sessionId, SessionCallback callback) {
        exchange("initDataRead", callback::onError);
    }

    public void completeDataRead2(boolean debug, String challenge, ResultCallback callback) {
        exchange("completeDataRead", callback::onError);
    }

    public void processQrResult(boolean debug, FlowResultCallback callback) {
        exchange("processQrResult", callback::onError);
    }

    public void sendLongCallback(boolean debug, long checkId, CheckImagesCallback callback) {
        exchange("checkDetails", callback::onError);
    }

    public void sendIdRequest(boolean debug, String accountId, long checkId, CheckImagesCallback callback) {
        exchange("checkDetails", callback::onError);
    }

    public void sendIntTriple(boolean debug, int offset, int type, int limit, IntCallback callback) {
        exchange("directDebitRequests", callback::onError);
    }

    public void sendIntRequest(boolean debug, String pin, int offset, int type, int limit, IntCallback callback) {
        exchange("directDebitRequests", callback::onError);
    }

    public void sendLongRequest(boolean debug, long requestId, LongCallback callback) {
        exchange("directDebitRequest", callback::onError);
    }

    public void sendLongIdRequest(boolean debug, String pin, long requestId, LongCallback callback) {
        exchange("directDebitRequest", callback::onError);
    }

    public void sendSeamlessLong(boolean debug, String pin, long requestId, ActionCallback callback) {
        exchange("directDebitAuthorize", callback::onFail);
    }

    public void sendLongArrayRequest(boolean debug, String pin, long requestId, long[] requestIds, ActionCallback callback) {
        exchange("directDebitAuthorize", callback::onFail);
    }

    public void debitCardLockOrUnlock(boolean debug, String password, String cardId, boolean lock, ActionCallback callback) {
        exchange("debitCardLockOrUnlock", callback::onFail);
    }

    public void updateDebitCardPin(boolean debug, String amount, String cardId, String pin, BalanceCallback callback) {
        exchange("debitCardBalance", callback::onError);
    }
}
