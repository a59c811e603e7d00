/*
 * Runs a check-scan flow against a management service and reports each outcome through a callback.
 * `checkScanVerify` signs a request with a stored key, sends the check data and keeps the returned
 * key in `requestKey`. `checkScanDetails` later sends that key to fetch the transaction's state,
 * so it only has a key to send after a verify has succeeded on the same instance. Both request
 * methods first pass user and session checks from `AuthHelper`, and verify also needs a feature
 * check. The static `disclaimerReviewed` works only on local storage and marks every saved account
 * as having signed the disclaimer.
 */
package AlvoVik;

import lorvavia.impl.AuthHelper;
import lorvavia.impl.AllowedFeaturesRequest;
import lorvavia.impl.HashUtils;
import lorvavia.impl.PhoneAuthUtils;
import lorvavia.impl.PlatformPreferences;
import lorvavia.impl.CryptoUtils;
import lorvavia.impl.CryptoUtil;
import lorvavia.impl.CheckScanDetailsCallback;
import lorvavia.impl.CheckScanVerifyCallback;
import lorvavia.impl.CheckScanError;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckScanHandler {

    public ApiSession session;

    public AllowedFeaturesRequest apiClient;
    public IPlatformAccessor accessor;
    public ContractStateHost validator;
    public PlatformPreferences storage;
    public String userId;

    /**
     * Holds null until a verify succeeds. Verify clears it at its start, so a failed verify leaves
     * it null, and details sends whatever value it holds at that moment.
     */
    public String requestKey;

    /**
     * Collaborators are copied from the session once, and the device id is read here as the user
     * id, so later requests reuse it without reading it again.
     */
    public CheckScanHandler(ApiSession session)
    {
        this.session = session;
        apiClient = new AllowedFeaturesRequest();
        accessor = session.platform;
        validator = session.fileStore;
        storage = session.storage;
        userId = accessor.getDeviceId();
        requestKey = null;
    }

    /**
     * Returns false when no accounts are stored or the stored text is not a JSON array of objects.
     * A parse failure happens before anything is written, so neither key changes. For example, a
     * stored `[{"id":1}]` is rewritten as `[{"id":1,"is_disclaimer_signed":true}]`.
     */
    public static boolean disclaimerReviewed (IPlatformAccessor accessor)
    {
        String LOG_NAME = "LorvaVia Check Scan";
        accessor.saveActivation(LOG_NAME, 2, "disclaimerReviewed() Save Reviewed Pending");
        PlatformPreferences storage = new PlatformPreferences();
        storage.setAccessor(accessor);
        String localAccounts = storage.getString(LorvaViaClient.KEY_CHECK_SCAN_ACCOUNTS);
        // With no accounts, the pending-reviewed flag is not written either.
        if(localAccounts == null || localAccounts.isEmpty()) {
            accessor.saveActivation(LOG_NAME, 4, "disclaimerReviewedLocal() No accounts found");
            return false;
        }
        try {
            JSONArray accountArray = new JSONArray(localAccounts);
            int sz = accountArray.length();
            for (int i = 0; i < sz; i++)
            {
                JSONObject localAccountObject = accountArray.getJSONObject(i);
                localAccountObject.put("is_disclaimer_signed", true);
                accountArray.put(i, localAccountObject);
            }
            storage.putString(LorvaViaClient.KEY_CHECK_SCAN_ACCOUNTS, String.valueOf(accountArray));
            // The flag is stored as the text "true", and only after the updated accounts were
            // saved.
            storage.putString("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED", String.valueOf(true));
            return true;
        }
        catch (JSONException e) {
            accessor.logError(LOG_NAME, "disclaimerReviewedLocal Exception: ", e);
        }
        return false;
    }

    public void checkScanDetails(boolean verbose, CheckScanDetailsCallback callback)
    {
        String LOG_NAME = "LorvaVia Check Scan";
        accessor.saveActivation(LOG_NAME, 2, "Check Scan Details start");
        // If either gate fails, the method returns without calling the callback itself; the
        // helpers receive the callback and do any reporting.
        if(AuthHelper.validateUser(verbose, userId, accessor, session, storage, callback)) {
            if (AuthHelper.validateSession(verbose, accessor, session, validator, callback)) {
                try {
                    String response = apiClient.requestCheckScanDetails(verbose, requestKey, session.mgmtUrl, accessor);
                    if (verbose)
                        accessor.saveActivation(LOG_NAME, 1, "checkScanDetails HTTP response: " + response);
                    JSONObject jsonResult = new JSONObject(response);
                    if (jsonResult.has("ERROR")) {
                        Object errorValue = jsonResult.get("ERROR");
                        // An ERROR array is parsed item by item into typed errors. Any other ERROR
                        // value is only logged and reported as the generic check-scan error.
                        if (errorValue instanceof JSONArray) {
                            JSONArray result = (JSONArray) errorValue;
                            int sz =  result.length();
                            CheckScanError[] out = new CheckScanError[sz];
                            boolean proper = true;
                            for(int i = 0; i < sz; i++) {
                                out[i] = CheckScanError.fromJson(result.getJSONObject(i));
                                // `proper` stays true only while every error has a non-empty
                                // message. With two errors where the second message is "", the
                                // caller gets `CHECK_SCAN_ERROR` instead of the list. An empty
                                // array leaves `proper` true, so `onCheckScanErrors` receives an
                                // empty array.
                                proper &= out[i].message != null && out[i].message.length() > 0;
                            }
                            accessor.saveActivation(LOG_NAME, 4, "Check Scan Details errors: " + Arrays.toString(out));
                            if (proper)
                                callback.onCheckScanErrors(out);
                            else
                                callback.onError(KeyCallbackError.CHECK_SCAN_ERROR);
                        } else {
                            accessor.saveActivation(LOG_NAME, 4, "Check Scan Details error: " + errorValue.toString());
                            callback.onError(KeyCallbackError.CHECK_SCAN_ERROR);
                        }
                        return;
                    }
                    String state = jsonResult.optString("state", null);
                    String check_number = jsonResult.optString("check_number", null);
                    // The match on the state is case-insensitive, and the result counts as pending
                    // only without a check number. For example, state "pending" with
                    // `check_number` "1001" goes to `onCheckDetails`.
                    if (state != null && state.equalsIgnoreCase("PENDING") && check_number == null) {
                        callback.onPending();
                    } else {
                        callback.onCheckDetails(CheckTransaction.fromJson(jsonResult));
                    }
                    return;
                } catch (JSONException | TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException ex) {
                    accessor.logError(LOG_NAME, "Check Scan Details Exception: ", ex);
                }
                // Reached only after a caught exception, because each successful or reported path
                // returns earlier.
                callback.onError(KeyCallbackError.ERROR);
            }
        }
    }

    public void checkScanVerify(boolean verbose, String serviceUuid, String msisdn, double amount, byte[] encodedCheck, byte[] cvv2, CheckScanVerifyCallback callback)
    {
        String LOG_NAME = "LorvaVia Check Scan";
        accessor.saveActivation(LOG_NAME, 2, "Check Scan Send start");
        if(AuthHelper.validateUser(verbose, userId, accessor, session, storage, callback)) {
            if (AuthHelper.validateSession(verbose, accessor, session, validator, callback)) {
                // The verify needs the `SCAN_CHECK_VERIFY` feature to be allowed in addition to
                // the user and session gates used by details.
                if(AuthHelper.checkFeatureAllowed(verbose, "SCAN_CHECK_VERIFY", accessor, apiClient, session, callback)) {
                    try {
                        // Cleared before any failure can return, so a key from an earlier verify
                        // cannot be reused after this attempt fails.
                        requestKey = null;
                        String userHash = HashUtils.hash("SHA-1", userId);
                        JSONObject accountStateData = PhoneAuthUtils.readKeys(verbose, serviceUuid, userId, validator, storage, accessor);
                        // A null result means the stored account state for this service and user
                        // could not be read.
                        if (accountStateData == null) {
                            callback.onError(KeyCallbackError.FAILED_TO_READ_DATA);
                            return;
                        }
                        String serial = accountStateData.optString("serialNo", null);
                        String ocraKey = accountStateData.optString("ocraKey", null);
                        // Sign the msisdn and counter with the stored OCRA key
                        String inputValue = ""+msisdn+":"+"CHSC"+":"+ accountStateData.optString("counter", null) ;
                        String hexhash = CryptoUtils.hexHash(inputValue);
                        // The stored key text is decoded and prepared before signing the bytes of
                        // the hex hash string. A null signature is reported as a generic error.
                        byte[] sig = CryptoUtils.sign(CryptoUtil.prepareKey(CryptoUtil.decode(ocraKey)), hexhash.getBytes());
                        if(sig == null) {
                            accessor.saveActivation(LOG_NAME, 4, "Hashing failed");
                            callback.onError(KeyCallbackError.ERROR);
                            return;
                        }
                        String signature = CryptoUtil.encode(sig);
                        // The account state is written back before the network call, so a save
                        // failure stops the flow before anything is sent.
                        if(!PhoneAuthUtils.saveKeys(verbose, serviceUuid, userId, accountStateData, validator, storage, accessor)) {
                            accessor.saveActivation(LOG_NAME, 4, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                            callback.onError(KeyCallbackError.FAILED_TO_SAVE_DATA);
                            return;
                        }
                        String response = apiClient.requestCheckScanVerify(verbose, userHash, serial, msisdn, amount, encodedCheck, cvv2, signature, session.mgmtUrl, accessor);
                        if (verbose)
                            accessor.saveActivation(LOG_NAME, 1, "checkScanVerify HTTP response: " + response);

                        // A null or empty reply is rejected before JSON parsing, which would
                        // otherwise throw on it.
                        if(response == null || response.isEmpty()) {
                            accessor.saveActivation(LOG_NAME, 4, "checkScanVerify response is empty");
                            callback.onError(KeyCallbackError.ERROR);
                            return;
                        }
                        JSONObject jsonResult = new JSONObject(response);

                        // Unlike details, any ERROR value here is only logged and reported as one
                        // generic check-scan error.
                        if (jsonResult.has("ERROR")) {
                            accessor.saveActivation(LOG_NAME, 4, "Check Scan Verify error: " + jsonResult.get("ERROR"));
                            callback.onError(KeyCallbackError.CHECK_SCAN_ERROR);
                            return;

                        }

                        // The field is set from the reply, and a later `checkScanDetails` call on
                        // this handler sends it.
                        requestKey = jsonResult.optString("key", null);
                        if(requestKey == null) {
                            accessor.saveActivation(LOG_NAME, 4, "checkScanVerify response has no KEY");
                            callback.onError(KeyCallbackError.ERROR);
                            return;
                        }

                        if (verbose)
                            accessor.saveActivation(LOG_NAME, 2, "Request KEY saved: " + requestKey);

                        // Success is reported only once a non-null key has been stored.
                        callback.onVerified();
                        return;
                    }
                    catch (NoSuchAlgorithmException | JSONException | InvalidKeyException ex) {
                        accessor.logError(LOG_NAME, "Check Scan Send Exception: ", ex);
                    }
                    // Reached only when hashing, key handling or JSON parsing threw one of the
                    // caught exceptions.
                    callback.onError(KeyCallbackError.ERROR);
                }
            }
        }
    }

}
