/*
 * Collects login telemetry: timestamped checkpoints kept in the shared checkPoints list while an
 * endpoint is set, plus connection and device state held in public fields. A typical cycle runs
 * prepareLogin (resetState), then onLoginStarted (startLogin, which records socket_start), then
 * the on* event methods, and ends with finishLogin, a failure or a cancel, each of which appends a
 * closing checkpoint through uploadCheckPoint. uploadHolder turns a LoginTelemetryDataHolder into
 * JSON with buildJson. It then either logs that JSON through the session statistics or wraps it
 * with buildEnvelope and posts it with uploadPayload, which falls back to a fixed URL. Screen
 * reports are gated separately by ScreenFlags and sent as single-checkpoint SCREEN payloads that
 * leave the shared list untouched.
 */
package control;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import login.UserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cookie.CookieReader;
import http.HttpConnection;
import session.UserSession;
import text.CoreUtils;
import text.FlagSet;
import text.HttpError;
import com.connection.auth2.AuthenticationHandler;
import utils.AppContextFacade;
import utils.BaseLogger;
import utils.DateFormats;
import utils.DebugSettings;
import utils.MessageUtils;
import utils.RootDetector;
import utils.StringHelper;

public abstract class LoginTelemetryBase extends TelemetryManager {

    /**
     * Named after the constructor argument, so each subclass logs under its own name.
     */
    public final BaseLogger logger;
    /**
     * One shared formatter serves CheckPoint "tr", "time_stamp" and "login_tap_tr", so all three
     * use the same pattern and zone.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = createTimestampFormat();

    public LoginTelemetryBase(String name) {
        logger = new BaseLogger(name);
    }

    public static SimpleDateFormat createTimestampFormat() {
        final SimpleDateFormat format = DateFormats.createMillisFormat();
        // EST5EDT is the US Eastern zone with daylight saving, so every telemetry timestamp is
        // Eastern time whatever the device zone is.
        format.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
        return format;
    }

    public static SimpleDateFormat getTimestampFormat() {
        return TIMESTAMP_FORMAT;
    }

    /**
     * Looked up through AppContextFacade on every call rather than cached in a field here.
     */
    public static LoginTelemetryBase getInstance() {
        return AppContextFacade.getLoginTelemetry();
    }

    /**
     * Seconds, not milliseconds: setSession divides the session timestamp by 1000, and
     * buildEnvelope sends it as "sstm".
     */
    public long sessionTime;
    public String serverName;
    /**
     * Session token built by CookieReader from the session timestamp, or null; buildJson sends it
     * as "user_session" only when non-empty.
     */
    public String userSession;
    /**
     * Holds the login in encrypted form (see startLogin); uploadHolder decrypts it before building
     * the envelope.
     */
    public String screenName;
    /**
     * Primary target for direct posts; startLogin replaces an empty telemetry URL with the
     * fallback constant.
     */
    public String uploadUrl;

    public boolean powerSave;
    public boolean screenReaderOn;
    public boolean biometryOn;
    /**
     * Its own lock guards screen and the flags, so screen gating does not depend on the threads
     * that run the submitted tasks.
     */
    public final ScreenFlags screenFlags = new ScreenFlags();
    public boolean newUser;

    public long startTime;
    /**
     * markStartTime sets it together with startTime; buildJson formats it as "time_stamp", while
     * startTime goes out raw as "t".
     */
    public long eventTime;

    public String endPoint;
    public int port;
    /**
     * Set to -1 by resetState and replaced by startLogin; it is left out of SSO payloads.
     */
    public int attempt;

    /**
     * Holds one pending screen name together with the allow, login-sent and login-finished bits
     * that decide whether it may be reported.
     */
    public static class ScreenFlags extends FlagSet {

        public String screen;

        /**
         * Setter to be used only to set screen value WITHOUT affecting flags.
         *
         * see {@link #takeScreenForReport()}.
         *
         * @param screen value of screen that should be flushed maybe. May be null.
         */
        public void setScreenValue(final String screen) {
            // Shares a lock with takeScreenForReport so a screen stored concurrently is never lost
            // between the read and the reset.
            synchronized (getLock()) {
                this.screen = screen;
            }
        }

        /**
         * Performs conditional reporting of last supplied screen, if we have allowed telemetry for user.
         * Screen value must be explicitly set with {@link #setScreenValue(String)}.
         *
         * @return stored screen value, if we are allowed to report it or null otherwise.
         */
        public String takeScreenForReport() {
            final String result;
            final String str;
            synchronized (getLock()) {
                // The mask is 0x01 + 0x02 + 0x04 = 0x07; because the bits are distinct, the sum
                // equals their OR, and the screen is returned only when hasFlags accepts that
                // mask.
                result = hasFlags(SCREEN_ALLOW + SCREEN_LOGIN_SENT + SCREEN_LOGIN_FINE) ? screen : null;
                // The flag state is captured inside the lock but logged outside it, so logging
                // does not hold the lock.
                str = toString();
                if (result != null) {
                    // Reporting consumes the screen and every flag, so one screen is reported at
                    // most once, and nothing more is reported until the allow flag is set again.
                    resetScreen(false);
                }
            }
            MessageUtils.logInfo("ScreenFlags.getScreenForReportAndClear() " + str);
            return result;
        }

        /**
         * With true, the allow bit is restored straight away; with false, screens stay blocked
         * until setAllowFlag(true) is called.
         */
        public void resetScreen(boolean allowAgainImmediately) {
            synchronized (getLock()) {
                screen = null;
                clear();
                if (allowAgainImmediately) {
                    addFlags(SCREEN_ALLOW);
                }
            }
        }

        @Override
        public String toString() {
            return "ScrTelemetryFlags{" +
                    "screen='" + screen + '\'' +
                    ", allow='" + hasFlags(SCREEN_ALLOW) + '\'' +
                    ", login_sent='" + hasFlags(SCREEN_LOGIN_SENT) + '\'' +
                    ", login_finished='" + hasFlags(SCREEN_LOGIN_FINE) + '\'' +
                    '}';
        }
    }

    /**
     * The bits are set in these places: allow by setAllowFlag and resetScreen(true), login-sent by
     * onLoginClicked and onLoginSent, and login-finished by finishLoginTelemetry.
     */
    private static final long SCREEN_ALLOW = 0x01L;
    private static final long SCREEN_LOGIN_SENT = 0x02L;
    private static final long SCREEN_LOGIN_FINE = 0x04L;


    /**
     * Clears only the biometry flag and the tap time; endpoint, attempt and startTime are reset by
     * resetState instead.
     */
    public void reset() {
        biometryOn = false;
        loginTapTime = 0;
    }

    public void setAllowFlag(boolean allow) {
        if (allow) {
            screenFlags.addFlags(SCREEN_ALLOW);
        } else {
            screenFlags.tryRemoveFlags(SCREEN_ALLOW);
        }
    }

    public boolean isAllowFlag() {
        return screenFlags.hasFlags(SCREEN_ALLOW);
    }

    /**
     * Stores the screen and then tries to flush it at once; if the three flags are not all in
     * place yet, the value waits for a later flush.
     */
    public void reportScreen(String screen) {
        screenFlags.setScreenValue(screen);
        flushScreen();
    }

    /** The screen the user is on (reported with the login telemetry). */
    public void setScreen(String screen) {
        reportScreen(screen);
    }

    /** The login button was pressed: the login request is on its way. */
    public void onLoginClicked() {
        // Unlike onLoginSent, this sets the sent bit without flushing, so a pending screen goes
        // out only at the next flushScreen.
        screenFlags.addFlags(SCREEN_LOGIN_SENT);
        addCheckPointAsync("login_clicked");
    }

    public void setEndPoint(String value) {
        endPoint = value;
    }

    public void setScreenReader(final boolean screenReader) {
        this.screenReaderOn = screenReader;
    }

    public void setServerName(String value) {
        serverName = value;
    }

    public void setUserSession(String userSession) {
        this.userSession = userSession;
    }

    /**
     * Clearing endPoint makes addCheckPoint ignore events until startLogin sets a new endpoint.
     */
    public final void resetState() {
        setEndPoint(null);

        attempt = -1;

        startTime = 0;
    }

    public void setBiometry(final boolean enabled) {
        biometryOn = enabled;
    }

    /**
     * Non-verbose upload: the payload is logged only when debug is enabled.
     */
    public void uploadTo(JSONObject json, String login) {
        uploadPayload(json, login, false);
    }

    public abstract String getPreLoginSid();

    public abstract void setPreLoginSid(String sid);

    /**
     * One timestamped event: "a" holds the action, "tr" the Eastern-time wall clock when it was
     * created; callers may add keys to the JSON afterwards.
     */
    public static class CheckPoint {
        public final JSONObject json = new JSONObject();

        public CheckPoint(String action) throws JSONException {
            json.put("a", action);
            json.put("tr", getTimestampFormat().format(System.currentTimeMillis()));
        }

        public JSONObject getJson() {
            return json;
        }

        @Override
        public String toString() {
            // The JSON is passed through CoreUtils.sanitize before it is used as text.
            return CoreUtils.sanitize(json.toString());
        }
    }

    /**
     * A copy-on-write list, so buildJson iterates a snapshot and appends from submitted tasks
     * cannot cause a ConcurrentModificationException mid-build.
     */
    public final List checkPoints = new CopyOnWriteArrayList<>();

    /**
     * Returns null when no endpoint is set or when construction fails; callers that add extra
     * fields check for null first.
     */
    public final CheckPoint addCheckPoint(String a) {
        CheckPoint cp = null;
        if (!CoreUtils.isEmpty(endPoint)) {
            try {
                cp = new CheckPoint(a);
                checkPoints.add(cp);
            } catch (Exception e) {
                logger.err("Failed", e);
            }
            // Logged whenever an endpoint is set, even if creating the checkpoint failed.
            logger.log("addCheckPoint:" + a);
        }
        return cp;
    }

    public void setScreenName(final String screenName) {
        this.screenName = screenName;
    }

    public final void clearCheckPoints() {
        checkPoints.clear();
    }

    public void markStartTime() {
        startTime = eventTime = System.currentTimeMillis();
    }

    /**
     * Zero means not set; buildJson fills it with the current time when a LOGIN payload is built,
     * and reset() sets it back to zero.
     */
    public long loginTapTime;

    public void markPostTime() {
        loginTapTime = System.currentTimeMillis();
    }

    /**
     * The order matters: the list is cleared first so it holds only this attempt, and the endpoint
     * is set before socket_start so that checkpoint is actually recorded.
     */
    public final void startLogin(UserSession userSession, String telemetryUrl, boolean powerSave, String endPoint, int port, int attempt) {
        // clean up previous values of connection process
        clearCheckPoints();
        final UserCredentials user = (userSession != null) ? userSession.getUser() : null;
        // The login is stored encrypted; a null session or a null user gives a null screen name,
        // which uploadHolder turns into the "noname" user.
        setScreenName((user != null) ? UserCredentials.encryptField(user.getLoginName()) : null);
        setServerName((userSession != null) ? userSession.getFarm() : null);
        this.uploadUrl = !CoreUtils.isNotEmpty(telemetryUrl) ? URL_NO_AUTH_ADD : telemetryUrl;
        this.powerSave = powerSave;

        // Fills userSession and sessionTime from the session timestamp and pushes the token to the
        // quote controller.
        setSession(userSession);
        setEndPoint(endPoint);
        this.port = port;
        this.attempt = attempt;
        setServerName((userSession != null) ? userSession.getFarm() : null);
        // Start and event time get the same instant, so "t" and "time_stamp" describe one moment.
        markStartTime();
        // Stored here and sent as "new_user" only in LOGIN payloads.
        newUser = AppContextFacade.checkLogin(user);
        addCheckPoint("socket_start");
    }

    /**
     * Called after each change that may complete the three screen flags, so whichever of screen
     * set, login sent or login finished comes last triggers the report.
     */
    public final void flushScreen() {
        String screen = this.screenFlags.takeScreenForReport();
        if (screen != null) {
            // The report goes through the task queue as a separate SCREEN upload with the
            // checkpoint action "response" and the screen as its value.
            addCheckPointWithValueAsync(CHECKPOINT_RESPONSE, screen);
        }
    }

    /**
     * An app event (JSON with its action under "a") sent through the session's telemetry; the
     * debug name is the event's caption.
     */
    public void reportEvent(JSONObject event, String debugName) {
        // The action comes from "a"; org.json optString returns an empty string when the key is
        // missing, so an event without "a" is still logged.
        Control.getInstance().sessionStats().logEvent(event.optString("a"), java.util.Collections.singletonList(debugName), event);
    }

    /** Same as reportEvent. */
    public void sendMessage(JSONObject event, String debugName) {
        reportEvent(event, debugName);
    }

    public void sendTelemetry(JSONObject message, String uploadTo) {
        uploadTelemetry(message, uploadTo, false);
    }

    /**
     * Subclass hook for uploads; the shared fields and builders here do not call it.
     */
    public abstract void uploadTelemetry(JSONObject message, String uploadTo, boolean verbose);

    /**
     * Once a session is ready, data goes through the session telemetry client; otherwise it is
     * wrapped in an envelope and posted directly. Shared checkpoints are cleared afterwards, even
     * when the build fails, except for SCREEN reports, which carry their own list.
     */
    public void uploadHolder(LoginTelemetryDataHolder data) {
        JSONObject message;
        try {
            // Any Throwable, including a malformed auth_info string, leaves message null, so
            // nothing is sent for this holder.
            message = buildJson(data);
        } catch (Throwable e) {
            message = null;
            logger.err("Failed", e);
        }
        if (message != null) {
            // Once the session is ready, the bare checkpoint JSON goes to the session statistics
            // under the type's action, with no envelope.
            if (isSessionReady()) {
                final String action = data.getType().action();
                Control.getInstance().sessionStats().logEvent(action, null, message);
            } else {
                try {
                    // screenName was encrypted in startLogin, so it is decrypted to get the plain
                    // login for the "user" field.
                    final String login = UserCredentials.decryptField(screenName);
                    final JSONObject json = buildEnvelope(data, login);
                    uploadTo(json, login);
                } catch (JSONException e) {
                    logger.err("Failed to upload telemetry", e);
                }
            }
        }
        if (data.getType() != LoginTelemetryDataHolder.TelemetryType.SCREEN) {
            checkPoints.clear();
        }
    }

    /**
     * These async wrappers only queue the matching record or upload method through submitTask.
     */
    public final void addCheckPointAsync(final String checkPoint) {
        submitTask(() -> recordCheckPoint(checkPoint));
    }

    public final void uploadCheckPointAsync(final String checkPoint, final boolean success, final String reason) {
        submitTask(() -> uploadCheckPoint(checkPoint, success, reason));
    }

    public final void addCheckPointWithValueAsync(String checkPoint, String value) {
        submitTask(() -> recordCheckPointWithValue(checkPoint, value));
    }

    /**
     * The wrapper for direct posts: who the user is, when the session started and the device info,
     * with the checkpoint JSON under "data".
     */
    public final JSONObject buildEnvelope(LoginTelemetryDataHolder data, String login) throws JSONException {
        JSONObject json = new JSONObject();
        // An empty or null login is sent as "noname".
        json.put("user", CoreUtils.isEmpty(login) ? "noname" : login);
        // When isZeroOrMaxLong flags sessionTime, current epoch seconds are used instead, matching
        // the seconds unit that setSession stores.
        json.put("sstm", MessageUtils.isZeroOrMaxLong(sessionTime) ? System.currentTimeMillis() / 1000L : sessionTime);
        putDeviceInfoAt(json, "info", false);

        json.put("data", buildJson(data));
        return json;
    }

    /**
     * Builds the shared payload from the current field state and the holder; the same JSON is used
     * for both the session path and the envelope path.
     */
    public final JSONObject buildJson(LoginTelemetryDataHolder data) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("a", data.getType().action());
        json.put("t", String.valueOf(startTime));
        json.put("signal", DebugSettings.getInstance().getSignal());
        if (CoreUtils.isNotEmpty(serverName)) {
            json.put("server_name", serverName);
        }

        if (!CoreUtils.isEmpty(userSession)) {
            json.put("user_session", userSession);
        }

        json.put("power_save", String.valueOf(powerSave));

        // Uses eventTime, not startTime, so it reads as Eastern wall-clock text while "t" stays
        // the raw millisecond count.
        json.put("time_stamp", TIMESTAMP_FORMAT.format(eventTime));

        final JSONObject checkPoint = new JSONObject();
        json.put("check_point", checkPoint);
        checkPoint.put("end_point", endPoint);

        // SSO payloads leave out port and attempt, which belong to a socket connection.
        if (data.getType() != LoginTelemetryDataHolder.TelemetryType.SSO) {
            checkPoint.put("port", port);
            checkPoint.put("attempt", attempt);
        }

        // In org.json, putting a null value leaves the key out, so a missing pre-login SID or
        // endpoint simply does not appear.
        checkPoint.put("pre_login_sid", getPreLoginSid());

        JSONObject ext_id = new JSONObject();
        ext_id.put("adid", getAdvertisingId());
        checkPoint.put("ext_id", ext_id);

        // Stored as the string "true" or "false", not as a JSON boolean, unlike new_user and
        // is_biometry below.
        checkPoint.put("success", Boolean.toString(data.isSuccess()));

        if (CoreUtils.isNotEmpty(data.getReason())) {
            checkPoint.put("reason", data.getReason());
        }

        if (CoreUtils.isNotEmpty(data.getScreen())) {
            checkPoint.put("screen", data.getScreen());
        }

        if (CoreUtils.isNotEmpty(data.getSso())) {
            checkPoint.put("sso", data.getSso());
        }

        if (CoreUtils.isNotEmpty(data.getAuthInfo())) {
            // auth_info must be a JSON object text; anything else throws JSONException out of
            // buildJson.
            checkPoint.put("auth_info", new JSONObject(data.getAuthInfo()));
        }

        putVersion(checkPoint);

        if (CoreUtils.objectsEqual(data.getType(), LoginTelemetryDataHolder.TelemetryType.LOGIN)) {
            checkPoint.put("new_user", newUser);
            // Without a markPostTime call the tap time becomes the build time and stays set, so
            // later LOGIN builds reuse it until reset().
            if (loginTapTime <= 0) {
                loginTapTime = System.currentTimeMillis();
            }
            checkPoint.put("login_tap_tr", TIMESTAMP_FORMAT.format(loginTapTime));
            checkPoint.put("is_biometry", biometryOn);
            checkPoint.put("is_screen_reader_on", screenReaderOn);
        }
        if (!MessageUtils.isEmptyCollection(data.getCheckPoints())) {
            final JSONArray jar = new JSONArray();
            checkPoint.put("list", jar);
            // The unchecked cast holds because every element added in this class is a CheckPoint.
            for (CheckPoint cp : (List<CheckPoint>) data.getCheckPoints()) {
                jar.put(cp.getJson());
            }
        }
        RootDetector rootDetector = DebugSettings.getInstance().getRootDetector();
        // Root details are attached only to non-screen payloads on a device the detector reports
        // as rooted; each sub-key is optional, so the object may be empty.
        if (CoreUtils.isEmpty(data.getScreen()) && rootDetector != null && rootDetector.isRooted()) {
            JSONObject jsonDeviceInfoObject = new JSONObject();
            checkPoint.put("vulnerability", jsonDeviceInfoObject);
            if (rootDetector.isCrashlyticsRooted()) {
                jsonDeviceInfoObject.put("crashlytics_rooted", true);
            }
            String buildProperties = rootDetector.getBuildProperties();
            if (CoreUtils.isNotEmpty(buildProperties)) {
                jsonDeviceInfoObject.put("build_prop", buildProperties);
            }
            String packageRooted = rootDetector.getRootedPackages();
            if (CoreUtils.isNotEmpty(packageRooted)) {
                jsonDeviceInfoObject.put("rooted_apk", packageRooted);
            }
            String suBinaries = rootDetector.getSuBinaries();
            if (CoreUtils.isNotEmpty(suBinaries)) {
                jsonDeviceInfoObject.put("su_binaries", suBinaries);
            }
        }
        return json;
    }

    /**
     * Opens a POST, writes the payload and reads the status; try-with-resources closes both the
     * stream and the connection on every path.
     */
    public static boolean postPayload(byte[] payload, Map headers, String uploadTo, BaseLogger logger, boolean verbose) {
        // Remains 0 if opening or writing throws, which makes the method return false.
        int respCode = 0;
        try (final HttpConnection httpConnection = HttpConnection.open(uploadTo, "POST", headers);
             final OutputStream outputStream = httpConnection.openOutputStream()) {
            outputStream.write(payload);
            outputStream.flush();
            respCode = httpConnection.getResponseCode();
            final String respMsg = httpConnection.getResponseMessage();
            if (verbose || DebugSettings.getInstance().isDebugEnabled()) {
                logger.log(String.format("uploadToRestImpl:API=%s respCode=%s, respMsg=%s", uploadTo, respCode, respMsg), true);
            }
            // Any status other than 200, including other 2xx codes, is logged as a failure and
            // returns false.
            if (respCode != HttpURLConnection.HTTP_OK) {
                logger.err(String.format("uploadToRestImpl:FAILED , API=%s respCode=%s, respMsg=%s", uploadTo, respCode, respMsg));
            }
        } catch (Throwable e) {
            logger.err(String.format("uploadToRestImpl:FAILED , API=%s , errorMsg=%s", uploadTo, e.getMessage()), e);
        }
        return respCode == HttpURLConnection.HTTP_OK;

    }

    /**
     * Fallback target, used by startLogin when no telemetry URL is given and by uploadPayload when
     * the primary URL is empty or its post fails.
     */
    private static final String URL_NO_AUTH_ADD = "https://api.broker.example/tws.proxy/telemetry/noAuthAdd";

    public void uploadPayload(final JSONObject json, final String login, boolean verbose) {
        // Serialized once, so the fallback post sends exactly the same bytes.
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        final Hashtable headers = new Hashtable<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "Mozilla/5.0");
        // Counted in UTF-8 bytes, not characters; for example "é" counts as 2.
        headers.put("Content-Length", Integer.toString(payload.length));
        String baseUrl = this.uploadUrl;
        if (verbose || DebugSettings.getInstance().isDebugEnabled()) {
            final String message;
            // the user login is masked in the logged message
            if (!AuthenticationHandler.isDebug() && CoreUtils.isNotEmpty(login)) {
                // Only the logged text is masked: every occurrence of the plain login is replaced
                // with its encrypted form, and the payload itself is unchanged.
                message = json.toString().replace(login, UserCredentials.encryptField(login));
            }
            else {
                message = json.toString();
            }
            logger.log(String.format("uploadToRestImpl:sendMsg=%s", message), true);
        }
        // Example: if the primary URL is empty, only the fallback is posted; if a custom URL
        // answers non-200, the fallback is posted next; if the fallback itself fails, nothing is
        // retried.
        if (CoreUtils.isEmpty(baseUrl) ||
                (!postPayload(payload, headers, baseUrl, logger, verbose) &&
                        !MessageUtils.equalsIgnoreCaseSafe(baseUrl, URL_NO_AUTH_ADD))) {
            postPayload(payload, headers, URL_NO_AUTH_ADD, logger, verbose);
        }
    }

    /**
     * Queues the closing "finish" upload first, then marks login finished inline and flushes any
     * pending screen.
     */
    public void finishLogin() {
        uploadCheckPointAsync("finish", true, null);
        finishLoginTelemetry();
    }

    public void finishLoginTelemetry() {
        screenFlags.addFlags(SCREEN_LOGIN_FINE);
        logger.log("loginFinished!");
        flushScreen();
    }

    public void onSocketEnd() {
        addCheckPointAsync("socket_end");
    }

    public void onColumnsDescriptorStart() {
        addCheckPointAsync("columns_descriptor_start");
    }

    public void onColumnsDescriptorEnd() {
        addCheckPointAsync("columns_descriptor_end");
    }

    public void onLinksEnd() {
        addCheckPointAsync("get_links_end");
    }

    public void onLinksStart() {
        addCheckPointAsync("get_links_start");
    }

    public void onWlbIconStart() {
        addCheckPointAsync("download_wlb_icon_start");
    }

    public void onWlbIconEnd() {
        addCheckPointAsync("download_wlb_icon_end");
    }

    public void onPreloadStart() {
        addCheckPointAsync("home_page_preload_start");
    }

    public void onPreloadEnd() {
        addCheckPointAsync("home_page_preload_end");
    }

    public void onNsFixStart() {
        addCheckPointAsync("ns_fix_start");
    }

    public void onXstStart() {
        addCheckPointAsync("xst_start");
    }

    public void onXstEnd() {
        addCheckPointAsync("xst_end");
    }

    public void onXyzStart() {
        addCheckPointAsync("xyz_start");
    }

    public void onXyzEnd() {
        addCheckPointAsync("xyz_end");
    }

    public void onLoginMessageResp() {
        addCheckPointAsync("login_message_resp");
    }

    /**
     * Records both tokens and resume "true" on a login_message_resp checkpoint, unlike
     * onLoginMessageResp, which records the bare checkpoint.
     */
    public void onLoginMessageRespAsync(long curToken, long respToken) {
        submitTask(() -> recordLoginMessageResp(curToken, respToken));
    }

    /**
     * Records "fail", then queues an upload that appends conman_redirect with reason "redirect".
     */
    public void onFail() {
        addCheckPointAsync("fail");
        uploadCheckPointAsync("conman_redirect", false, "redirect");
    }

    public void onAuthConfig(String code) {
        submitTask(() -> parseAuthConfig(code));
    }

    public void onSecondFactorStart(String data) {
        submitTask(() -> recordSecondFactorStart(data));
    }

    public void onSecondFactorEnd() {
        addCheckPointAsync("second_factor_end");
    }

    /**
     * Uploads without recording "fail" first, unlike onUserCancel.
     */
    public void onSecondFactorCancel() {
        uploadCheckPointAsync("second_factor_cancel", false, "interrupted by user");
    }

    public void onUserCancel() {
        addCheckPointAsync("fail");
        uploadCheckPointAsync("user_cancel", false, "interrupted by user");
    }

    public final void setSession(final UserSession userSession) {
        final long userSessionTimestamp;
        if (userSession != null) {
            userSessionTimestamp = userSession.getTimestamp();
        } else {
            // A null session maps to Long.MAX_VALUE, so the same isZeroOrMaxLong check treats it
            // like a missing timestamp.
            userSessionTimestamp = Long.MAX_VALUE;
        }
        if (!MessageUtils.isZeroOrMaxLong(userSessionTimestamp)) {
            this.userSession = CookieReader.buildSessionToken(userSessionTimestamp);
            sessionTime = userSessionTimestamp / 1000L;
        }
        // The final value is the token or null, so a session without a usable timestamp clears any
        // earlier token.
        this.userSession = !MessageUtils.isZeroOrMaxLong(userSessionTimestamp) ? CookieReader.buildSessionToken(userSessionTimestamp) : null;
        // The quote controller gets the same value, null included.
        AppContextFacade.getQuoteController().setUser(this.userSession);
    }

    /**
     * A null error is reported as "internal error".
     */
    public void onError(HttpError error) {
        failWith((error != null) ? error.getDetail() : "internal error");
    }

    public void failWith(final String message) {
        // A null or empty message becomes "internal error", so an uploaded failure always carries
        // a reason.
        uploadCheckPointAsync("fail", false, !CoreUtils.isNotEmpty(message) ? "internal error" : message);
    }

    public abstract void onBiometryChanged(boolean allowed);

    public abstract void onLoginStep();

    public abstract void onCycleEnd();

    public abstract void onSessionStarted();

    public abstract void onSessionEnded();

    public abstract void onCycleStarted();

    /**
     * The arguments are reordered into startLogin's parameter order inside the queued task.
     */
    public void onLoginStarted(String endPoint, int port, int attempt, UserSession userSession, String telemetryUrl, boolean powerSave) {
        submitTask(() -> startLogin(userSession, telemetryUrl, powerSave, endPoint, port, attempt));
    }

    /**
     * Sets the sent bit and flushes at once, unlike onLoginClicked.
     */
    public void onLoginSent() {
        screenFlags.addFlags(SCREEN_LOGIN_SENT);
        MessageUtils.logInfo("LoginTelemetryManager loginSent!");
        flushScreen();
    }

    public void prepareLogin() {
        submitTask(this::resetState);
    }

    /**
     * With true, screens stay blocked until setAllowFlag(true); with false, the allow bit is
     * restored at once.
     */
    public void clearPostLoginData(boolean needResetAs) {
        MessageUtils.logInfo("LoginTelemetryManager clearPostLoginData()");
        screenFlags.resetScreen(!needResetAs);
    }

    public abstract String getAdvertisingId();

    private static final String CHECKPOINT_RESPONSE = "response";

    public final void recordCheckPoint(String checkPoint) {
        addCheckPoint(checkPoint);
    }

    /**
     * The factor type is stored under "type"; if no endpoint is set, nothing is recorded.
     */
    public final void recordSecondFactorStart(String data) {
        final CheckPoint cp = addCheckPoint("second_factor_start");
        if (cp != null) {
            try {
                cp.getJson().put("type", data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds its own one-item list instead of using the shared one, and it does not depend on
     * endPoint. For example, flushScreen("home") uploads a SCREEN payload with screen "home" and a
     * single "response" checkpoint.
     */
    public final void recordCheckPointWithValue(String checkPoint, String value) {
        try {
            CopyOnWriteArrayList list = new CopyOnWriteArrayList<>();
            list.add(new CheckPoint(checkPoint));
            final LoginTelemetryDataHolder holder = new LoginTelemetryDataHolder()
                    .withType(LoginTelemetryDataHolder.TelemetryType.SCREEN)
                    .withSuccess(true)
                    .withScreen(value)
                    .withCheckPoints(list);
            // The SCREEN type makes uploadHolder leave the shared checkpoints in place for the
            // login upload still to come.
            uploadHolder(holder);
        } catch (Exception e) {
            logger.err("Failed addCheckPointAndUploadSingle", e);

        }
        logger.log("addCheckPointAndUploadSingle:" + checkPoint);
    }

    public final void recordLoginStart(String action, long token, boolean resume) {
        CheckPoint cp = addCheckPoint(action);
        if (cp != null) {
            try {
                final JSONObject json = cp.getJson();
                // "tokens" is stored as a number, while resume becomes the string "true" or
                // "false".
                json.put("tokens", token);
                json.put("resume", String.valueOf(resume));
            } catch (Exception e) {
                logger.err("Failed", e);
            }
        }
    }

    public void onLoginStartAsync(final boolean loginFromMsgCreate, final long token, final boolean resume) {
        // A login started while creating a message is recorded as login_start_concurrent;
        // otherwise it is recorded as login_start.
        final String action = loginFromMsgCreate ? "login_start_concurrent" : "login_start";
        submitTask(() -> recordLoginStart(action, token, resume));
    }

    public final void recordLoginMessageResp(long curToken, long respToken) {
        CheckPoint cp = addCheckPoint("login_message_resp");
        if (cp != null) {
            try {
                final JSONObject json = cp.getJson();
                // resume is always "true" for this checkpoint.
                json.put("resume", String.valueOf(true));
                json.put("cur_token", curToken);
                json.put("resp_token", respToken);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Splits the code on ";" and reads the fifth item as a numeric token and the fourth as the
     * second-factor list, attaching both to an auth_config checkpoint.
     */
    public final void parseAuthConfig(final String code) {
        final CheckPoint cp = addCheckPoint("auth_config");
        if (cp != null) {
            final List items = StringHelper.tokenize(code, ";");
            long token;
            try {
                token = Long.parseLong((String) items.get(4));
            } catch (Exception e) {
                logger.err("Failed to parse:" + code, e);
                // An unparsable or missing fifth item stores token 0 rather than dropping the
                // checkpoint.
                token = 0x00;
            }
            final String list = (String) items.get(3);
            try {
                cp.getJson().put("token", token);
                // An empty list is left out, so the key appears only when factors are named.
                if (CoreUtils.isNotEmpty(list)) {
                    cp.getJson().put("second_factor_list", list);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * The closing step of a cycle: it appends the final checkpoint and uploads the whole shared
     * list, which uploadHolder then clears.
     */
    public final void uploadCheckPoint(String checkPoint, boolean success, String reason) {
        // Skipped when nothing was recorded in this attempt, for example after a second closing
        // event has already cleared the list.
        if (!checkPoints.isEmpty()) {
            if (CoreUtils.isNotEmpty(endPoint)) {
                addCheckPoint(checkPoint);

                final LoginTelemetryDataHolder holder = new LoginTelemetryDataHolder()
                        .withSuccess(success)
                        .withReason(reason)
                        .withCheckPoints(checkPoints);
                // No type is set here, and the holder refers to the live shared list, so
                // checkpoints added before the build is taken are included.
                uploadHolder(holder);
            }
        }
    }

}
