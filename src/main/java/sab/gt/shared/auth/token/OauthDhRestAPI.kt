/*
 * Runs a three-step sign-in against an auth REST service that ends in a Diffie-Hellman session
 * key. start posts the provider name and device metadata to the authorizations endpoint, and that
 * reply hands an authorization URL and id to Callback.onAuthorizationStarted. The caller then
 * calls continueWithCode. Its userinfo reply carries DH parameters, from which the client derives
 * B, K and a challenge response and sends them to the sessions endpoint. The sessions reply gives
 * the encrypted key and user name to Callback.onSucceeded. The fields providerName, dhSession and
 * telemetry carry state between the steps, and each request failure reaches Callback.onFailed with
 * telemetry reported as failed.
 */
package sab.gt.shared.auth.token

import android.os.Build
import com.connection.auth2.AuthenticationHandler
import com.connection.auth2.CryptoUtil
import com.connection.auth2.XYZSessionToken
import com.google.gson.GsonBuilder
import control.LoginTelemetryDataHolder
import lorvavia.impl.CryptoUtils
import httprequester.HttpRequestTask
import httprequester.HttpRequester
import login.UserCredentials
import app.auth.token.AuthCodeHolder
import org.json.JSONException
import org.json.JSONObject
import shared.app.BaseTwsPlatform
import app.shared.persistent.MiscUrlStorage
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil
import text.BigNumber
import text.CoreUtils
import ui.ActivityTracker
import utils.AppContextFacade
import utils.BaseLogger
import utils.DebugSettings
import utils.MessageUtils
import utils.SimulationState
import utils.StringCallback
import utils.StringHelper as XORUtils
import cookie.CookieReader
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * redirectEnabled decides whether a redirect URI is sent and feeds the environment code when the
 * provider name is derived; callback receives every outcome through the three shared handlers.
 */
internal class OauthDhRestAPI(
    private val redirectEnabled : Boolean,
    private val callback : Callback
) {

    /**
     * Client-side results of one DH exchange: publicValue is B, sessionKey is K and
     * challengeResponse is CR; B and K are never negative, and all three are sent or passed on as
     * hex.
     */
    internal class DhSession(
        val publicValue : BigInteger,
        val sessionKey : BigInteger,
        val challengeResponse : BigInteger
    ) {}

    private abstract class DiffieHellman {

        companion object {

            /**
             * BigInteger.toByteArray prepends a zero byte when the top bit is set (255 becomes 00
             * ff), so both arrays pass through stripLeadingZero before they are hashed together.
             */
            fun computeChallengeResponse(
                challenge : BigInteger,
                K : BigInteger,
                algo : String
            ) : BigInteger {
                return CryptoUtils.messageDigestFromBytesBI(
                    algo,
                    CryptoUtil.stripLeadingZero(challenge.toByteArray()),
                    CryptoUtil.stripLeadingZero(K.toByteArray())
                )
            }

            fun computeSessionKey(
                A : BigInteger,
                b : BigInteger,
                p : BigInteger,
                algo : String
            ) : BigInteger {
                val sharedSecret = A.modPow(b, p)
                // algo comes straight from the server's alg field, so an unknown name makes
                // MessageDigest.getInstance throw NoSuchAlgorithmException.
                val digest = MessageDigest.getInstance(algo)
                digest.update(CryptoUtil.stripLeadingZero(sharedSecret.toByteArray()))
                // The signum of 1 reads the digest as unsigned, so K is never negative even when
                // the first digest byte is 0x80 or higher.
                return BigInteger(1, digest.digest())
            }

            fun createDhSession(dhInitParameters : JSONObject) : DhSession {
                val alg = dhInitParameters.optString("alg")
                val pStr = dhInitParameters.optString("p")
                val gStr = dhInitParameters.optString("g")
                val AStr = dhInitParameters.optString("A")
                val cStr = dhInitParameters.optString("c")

                // Values are parsed as base 16, e.g. "ff" is 255; a missing field (optString gives
                // an empty string) or non-hex text makes the constructor throw
                // NumberFormatException, which leaves handleUserinfoResponse before any session
                // request is sent.
                val p = BigInteger(pStr, 16)
                val g = BigInteger(gStr, 16)
                val A = BigInteger(AStr, 16)
                val challenge = BigInteger(cStr, 16)
                // Step 1: Generate cryptographically secure random private exponent
                // Step 1: Generate a secure random number 'b' of ~256 bits
                // BigInteger(256, secureRandom) = number smaller than 2^256
                val random = SecureRandom()
                val b = BigInteger(
                    256,
                    random  // secure random source
                )

                // Step 2: Compute public value B = g^b mod p (Diffie-Hellman exchange)
                val B = g.modPow(
                    b,  // private exponent
                    p   // modulus
                )

                // Step 3: Calculate shared session key K = H(A^b mod p)
                val K = computeSessionKey(
                    A, // server's public value A
                    b, // client's private exponent b
                    p, // shared prime modulus p
                    alg    // hash algorithm
                )

                // Step 4: Compute challenge response = H(challenge || K)
                val CR = computeChallengeResponse(
                    challenge, // server's challenge c
                    K, // session key K
                    alg    // hash algorithm
                )

                // Only B, K and CR leave this method; the private exponent b is dropped once they
                // are derived.
                return DhSession(B, K, CR)
            }
        }
    }

    /**
     * Each path is appended to getBaseUrl() in sendRequest and also prefixes failure messages.
     */
    enum class RequestType(val path: String) {
        Providers("/providers"),
        Authentication("/authorizations"),
        Userinfo("/userinfo"),
        Sessions("/dh/sessions");
    }

    /**
     * Shared failure handling for the three handlers, which supply only onResult; init always
     * passes the outer callback in.
     */
    abstract inner class RequestCallback(
        val requestType : RequestType,
        val callback : Callback
    ) : StringCallback<ByteArray> {

        override fun onFailure(reason : String) {
            // For Sessions and reason "timeout" the message is "/dh/sessions->failed:timeout".
            val errReason = "${requestType.path}->failed:$reason"
            log.err(errReason)
            this.callback.onFailed(errReason)
            telemetry?.addEntry(errReason)
            // Reports the attempt as failed; does nothing if start has not set telemetry.
            reportTelemetry(false)

            // In debug builds a blocked plain-HTTP request shows a dialog one second later, and
            // only if an activity is current at that moment.
            if (DebugSettings.getInstance().isDebugEnabled()
                && reason.contains("Cleartext HTTP traffic")
               ) {
                BaseTwsPlatform.runDelayed({
                    val activity = ActivityTracker.getCurrentActivity()
                    if (activity != null) {
                        BaseUIUtil.createDialogBuilder(activity)
                        .setTitle("OAuth 2.0 & DH env issue")
                        .setMessage("Simple HTTP traffic is restricted.\nTo open it go to \"android/AndroidManifest.xml\" and set android:usesCleartextTraffic=\"true\"")
                        .setPositiveButton("OK", null)
                        .create()
                        .show()
                    }
                }, 1000L)
            }
        }
    }

    /**
     * Handles the authorizations reply and also records providerName, which later requests and
     * telemetry reuse.
     */
    inner class AuthorizationResponseHandler(
        requestType : RequestType,
        callback : Callback
    ) : RequestCallback(requestType, callback) {

        override fun onResult(result : ByteArray) {
            handleAuthorizationResponse(result)
        }

        internal fun handleAuthorizationResponse(result : ByteArray) {
            callback.onRequestStarted(requestType)
            val jsonObject = JSONObject(String(result))

            if (OauthDhRestAPI.log.extLogEnabled())
                OauthDhRestAPI.log.log("Authorization->done:${jsonObject}", true)

            var authId: String = jsonObject.optString("authorizationId")
            val authorizationUrl: String = jsonObject.optString("authorizationUrl")
            providerName = jsonObject.optString("providerName")
            // The id reaches the trade controller before the blank check and before the simulated
            // corruption, so the controller keeps the unaltered value, blank or not.
            AppContextFacade.getTradeController().setAuthId(authId)

            // Both values must be non-blank to continue; otherwise the attempt ends in onFailed
            // and no telemetry is reported.
            if (CoreUtils.isNotBlank(authId) && CoreUtils.isNotBlank(authorizationUrl)) {
                if (SimulationState.isSimulationRunning() && AppConfig.instance.dhAuthFailSimulation) {
                    log.warning("Simulated AUTH ID corruption")
                    // Only the copy passed to the callback is reversed, e.g. "a1b2" becomes
                    // "2b1a".
                    authId = authId.reversed()
                }

                callback.onAuthorizationStarted(authorizationUrl, authId)
            } else {
                callback.onFailed("Authorization-> authorizationId is missing")
                OauthDhRestAPI.log.err("Authorization-> authorizationId is missing")
            }
        }
    }

    inner class UserinfoResponseHandler(
        requestType : RequestType,
        callback : Callback
    ) : RequestCallback(requestType, callback) {

        /**
         * Set by continueWithCode and read by reportTelemetry; start does not clear them, so they
         * keep their values until the next continueWithCode.
         */
        internal var authorizationCode : String? = null
        internal var authorizationId : String? = null

        override fun onResult(result : ByteArray) {
            handleUserinfoResponse(result)
        }

        internal fun handleUserinfoResponse(result : ByteArray) {
            callback.onRequestStarted(requestType)
            val jsonObject = JSONObject(String(result))
            // getJSONObject throws JSONException if userInfo is missing, while a missing userName
            // yields an empty string.
            val userinfo = jsonObject.getJSONObject("userInfo").optString("userName")

            // Outside debug mode every occurrence of the user name in the logged JSON is replaced
            // by its masked form.
            OauthDhRestAPI.log.log("Userinfo->done:${
                if (AuthenticationHandler.isDebug())
                    jsonObject.toString()
                else
                    jsonObject.toString().replace(
                        userinfo,
                        CookieReader.maskUserSensitiveData(userinfo)
                    )
            }", true)

            val dhInitParameters = jsonObject.getJSONObject("dhInitParameters")
            val dhSession = DiffieHellman.createDhSession(dhInitParameters)

            // The session request goes out before dhSession is stored; SessionsResponseHandler
            // reads the stored field when the reply arrives.
            sendSessionRequest(userinfo, dhSession, authorizationId)
            this@OauthDhRestAPI.dhSession = dhSession
        }
    }

    inner class SessionsResponseHandler(
        requestType : RequestType,
        callback : Callback
    ) : RequestCallback(requestType, callback) {

        override fun onResult(result : ByteArray) {
            handleSessionsResponse(result)
        }

        internal fun handleSessionsResponse(result : ByteArray) {
            callback.onRequestStarted(requestType)
            val jsonObject = JSONObject(String(result))

            // dhSession is null only if no userinfo reply has been handled on this instance; that
            // case fails without reporting telemetry.
            if (dhSession != null) {
                // The key is passed on as lowercase hex without leading zeros, e.g. K = 255 gives
                // "ff".
                val sessionKey = dhSession!!.sessionKey.toString(16)
                val userinfo = jsonObject.optString("userName")

                // The user name comes from this reply, not from the userinfo one, and both values
                // are encrypted with encryptWithMac before leaving the class.
                callback.onSucceeded(
                    XORUtils.encryptWithMac(sessionKey),
                    XORUtils.encryptWithMac(userinfo)
                )
                // The masked key only feeds the log line below; if masking throws, the error is
                // logged and an empty string is logged in its place.
                val maskedKey = try {
                    XYZSessionToken.maskToken(BigNumber(sessionKey, 16))
                } catch (e : Exception) {
                    MessageUtils.logError(e.message, e)
                    ""
                }
                if (OauthDhRestAPI.log.extLogEnabled())
                    OauthDhRestAPI.log.log(
                        "Sessions->done:${
                            if (AuthenticationHandler.isDebug())
                                jsonObject.toString()
                            else
                                jsonObject.toString().replace(
                                    userinfo,
                                    CookieReader.maskUserSensitiveData(userinfo)
                                )
                        }", true
                    )
                OauthDhRestAPI.log.log(
                    "succeeded: ${CookieReader.maskUserSensitiveData(userinfo)} & ${maskedKey}",
                    true
                )
                // This is the only place where a successful attempt is reported.
                reportTelemetry(true)
            } else {
                callback.onFailed("Sessions->done: internal error, NO response found")
            }
        }
    }

    /** Named as its implementer (LoginSubscription.DhRestAuthListener) overrides them. */
    interface Callback {
        fun onRequestStarted(type : RequestType?)
        @Throws(JSONException::class)
        fun onAuthorizationStarted(authorizationUrl : String?, authorizationId : String?)
        fun onFailed(message : String?)
        fun onSucceeded(sessionKey : String?, userName : String?)
    }

    /**
     * Request task for every call; 201 counts as success in addition to the statuses the base
     * class accepts.
     */
    class AuthorizationRequest(
        requester: HttpRequester,
        url: String?,
        body: String?,
        headers: Map<String, String>?
    ): HttpRequestTask(requester, url, body, headers, null) {
        override fun isSuccessStatus(status: Int): Boolean {
            return super.isSuccessStatus(status) || status == 201
        }

        override fun getTag(): String {
            return "OauthDhRestAPI.anonymous"
        }
    }

    /**
     * Stored once the userinfo reply is handled and read by the sessions handler; start does not
     * clear it.
     */
    private var dhSession : DhSession? = null
    /**
     * Taken from the trade controller in start; while it is null, failures add no entry and
     * nothing is reported.
     */
    private var telemetry : LoginTelemetryDataHolder? = null
    /**
     * Cleared in start, filled from the authorizations reply, then reused by resolveProviderName
     * and telemetry.
     */
    private var providerName : String? = null
    private val authenticationHandler : AuthorizationResponseHandler
    private val userinfoHandler : UserinfoResponseHandler
    private val sessionsHandler : SessionsResponseHandler

    companion object {
        private val log : BaseLogger

        /**
         * Non-production builds always use the fixed development address; production uses the
         * stored override unless it is null or blank, and the default address otherwise.
         */
        fun getBaseUrl() : String {
            return if (!AppConfig.instance.isProduction()) {
                "http://auth-dev.example:19192/gateway.auth.core/api/v1"
            } else {
                val overrideUrl : String? = MiscUrlStorage.getAuthServiceUrl()
                if (overrideUrl == null || !CoreUtils.isNotBlank(overrideUrl))
                    "https://api.example/gateway.auth.web/api/v1"
                else
                    overrideUrl
            }
        }

        init {
            log = BaseLogger("OauthDhRestAPI.")
        }
    }

    /**
     * The three handlers are built once per instance and reused by every request, so the userinfo
     * handler's fields persist between attempts.
     */
    init {
        authenticationHandler = AuthorizationResponseHandler(
            RequestType.Authentication, callback
        )
        userinfoHandler = UserinfoResponseHandler(
            RequestType.Userinfo, callback
        )
        sessionsHandler = SessionsResponseHandler(
            RequestType.Sessions, callback
        )
    }

    /**
     * Content-Length is the body's UTF-8 byte count, e.g. "{}" gives "2"; the task goes to the
     * shared HttpRequester, and responseCallback receives the reply or the failure.
     */
    private fun sendRequest(
        type : RequestType,
        body : JSONObject?,
        responseCallback : StringCallback<ByteArray>
    ) {
        val bodyText = body?.toString()
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to "Mozilla/5.0",
            "Content-Length" to bodyText?.toByteArray()?.size.toString()
        )

        if (body != null) {
            val userinfo = body.optString("userName")
            BaseUIUtil.addExcludedSymbol(userinfo)

            // The user name is handed to addExcludedSymbol first; the logged body masks it unless
            // debug mode is on.
            OauthDhRestAPI.log.log(
                "${type.path}->req:${
                    if (AuthenticationHandler.isDebug())
                        body.toString()
                    else
                        body.toString().replace(
                            userinfo,
                            CookieReader.maskUserSensitiveData(userinfo)
                        )
                }", true
            )
        }

        val httpRequestTask = HttpRequester.getInstance()

        // The URL is getBaseUrl() plus the type's path, e.g. Userinfo appends "/userinfo".
        httpRequestTask.submit(
            AuthorizationRequest(
                httpRequestTask,
                getBaseUrl() + type.path,
                bodyText,
                headers
            ),
            responseCallback
        )
    }

    /**
     * True only when the partner environment equals a fixed production code, ignoring case;
     * resolveProviderName passes it on as the environment flag.
     */
    val isProdEnvironment : Boolean
        /**
         * Check the environment related to auth domain
         */
        get() = MessageUtils.equalsIgnoreCaseSafe(
            AppConfig.instance.partnerEnvironment, "hsbc-prod"
        )

    /**
     * A non-blank name from the authorizations reply wins; otherwise the name is derived from the
     * region of params and the environment flags, which is always the case in start because it
     * clears providerName first.
     */
    internal fun resolveProviderName(
        params : AuthCodeHolder
    ) : String? {
        return if (CoreUtils.isNotBlank(providerName)) {
            providerName
        } else {
            AuthRegion.findRegion(params)
                .toEnvironmentCode(redirectEnabled, this.isProdEnvironment)
        }
    }

    /**
     * Non-null only when redirectEnabled; start adds redirectUri to the body only in that case.
     */
    val redirectUri: String?
        get() {
            return if (redirectEnabled)
                "comexampletrader://entertk/"
            else
                null
        }

    /**
     * Serializes the provider name, authorization code and id with Gson and reports them with the
     * outcome and the base URL; returns null and does nothing while telemetry is unset.
     */
    private fun reportTelemetry(success: Boolean) =
        telemetry?.let {
            // The attempt is reported against the auth server (LoginTelemetryCallback.report tags it).
            AppContextFacade.getTradeController().report(
                it.toPayload(
                    GsonBuilder().create().toJson(
                        OauthTelemetryHolder(
                            providerName,
                            userinfoHandler.authorizationCode,
                            userinfoHandler.authorizationId
                        )
                    )
                ),
                success,
                getBaseUrl()
            )
        }

    /** Starts the sign-in for the auth code (LoginSubscription calls it from Java, hence public). */
    fun start(params : AuthCodeHolder) {
        // Clearing providerName makes resolveProviderName derive the name afresh rather than reuse
        // one from an earlier attempt.
        providerName = null
        telemetry = AppContextFacade.getTradeController().getTelemetry()

        val body = JSONObject()
            .put("providerName", resolveProviderName(params))
            .apply {
                redirectUri?.let { put("redirectUri", it) }
            }

        // Device data goes under clientMetadata; brand and model are sanitized and joined with a
        // comma.
        val clientMetadata = JSONObject()
        val settings = DebugSettings.getInstance()
        clientMetadata.put("deviceInfo", settings.getDeviceName())
        clientMetadata.put("appVersion", settings.getAppVersion())
        clientMetadata.put("os", settings.getOsVersion())
        clientMetadata.put(
            "hardware",
            "${CoreUtils.sanitize(Build.BRAND)},${CoreUtils.sanitize(Build.MODEL)}"
        )
        body.put("clientMetadata", clientMetadata)
        body.put("platform", "aos");

        sendRequest(RequestType.Authentication, body, authenticationHandler)
    }

    /**
     * Called from the userinfo handler; B and CR go as lowercase hex, e.g. 4096 as "1000".
     */
    internal fun sendSessionRequest(
        userName : String,
        dhSession : DhSession,
        authorizationId : String?
    ) {
        // The user name is stored in encrypted form before the request goes out, so the controller
        // holds it even if the request fails.
        AppContextFacade.getTradeController().setUserName(UserCredentials.encryptField(userName))

        val body = JSONObject()
            .put("userName", userName)
            .put("B", dhSession.publicValue.toString(16))
            .put("CR", dhSession.challengeResponse.toString(16))
            .put("authorizationId", authorizationId)

        sendRequest(RequestType.Sessions, body, sessionsHandler)
    }

    /** Continues the sign-in with the authorization id the server gave (LoginSubscription calls it from Java). */
    fun continueWithCode(linkParams : AuthCodeHolder, authorizationId : String) {
        // Stored on the userinfo handler before sending, so telemetry includes them for this
        // attempt whatever its outcome.
        userinfoHandler.authorizationId = authorizationId
        val authorizationCode = linkParams.getAuthorizationCode()
        userinfoHandler.authorizationCode = authorizationCode

        // If the authorizations reply gave a non-blank provider name, that name is sent here;
        // otherwise it is derived again from linkParams.
        val body = JSONObject()
            .put("authorizationCode", authorizationCode)
            .put("providerName", resolveProviderName(linkParams))
            .put("authorizationId", authorizationId)

        sendRequest(RequestType.Userinfo, body, userinfoHandler)
    }
}
