/*
 * Routes each inbound FIX-style message from the connection to the handler registered for it. Text
 * enters through onFixMessage or dispatchFixString and goes to dispatchParsedMessage, which times
 * the work. It then goes to dispatchMessage, which may log a masked copy, lets message filters
 * claim the message, and then picks a handler by message type when there is no request ID, or by
 * request ID from the commands map. Handlers arrive through registerCommand and registerProcessor,
 * which sort them by runtime type into single-slot fields or keyed maps; attachPeer carries them
 * over from a previous Dispatcher. runDispatchLoop is the reading thread, and TimeoutManager keeps
 * at most one reply timer.
 */
package app.misc;

import account.AccountTypes;
import account.BaseLogic;

import alerts.AlertDetailsRequest;
import alerts.AlertsCommand;

import app.callbacks.ErrorListener;
import app.callbacks.ResponseListener;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionCallbacks;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.connect.MessageDispatcher;
import com.connection.ssl.SslCertificateValidity;

import app.command.ApiRequest;
import app.command.CommandFlags;
import command.ConnectionBoundCommand;
import app.command.NamedCommand;
import command.NoReplyCommand;
import app.command.ResponseHandler;

import app.contract2.ContractRollReply;
import app.contract2.PromptRequest;

import control.AllowedFeaturesNotifier;
import control.ConnectionErrorReason;
import control.Constants;
import control.Control;

import app.currency.CashPositionsRequest;

import fix.tag.FieldTags;

import app.flags.BitMask;
import app.flags.CommandQueue;
import app.flags.MarketDataCommand;
import app.flags.ResultListener;

import history.TimeSeriesCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.command.LinksRequestCommand;

import login.LoginCommandAdapter;
import login.LoginProcessor;
import login.LoginResponseHandler;
import login.LoginView;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import message.FieldMap;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

import app.notify2.InboxMessage;
import app.notify2.NotifyProcessor;

import orders.AccountRelatedDataCommand;
import account.AccountListenerAdapter;
import orders.OrderResponseCallback;
import orders.OrdersCommand;
import orders.OrdersCommandLight;

import app.pdf.PdfMessageHandler;

import portfolio.RecentQuotesCounters;

import app.shared.util.BaseUIUtil;

import style.StyleHandler;

import text.AppLog;
import text.ByteCodec;
import text.CoreUtils;
import text.HttpError;

import rentenex.MessageCallbackAdapter;

import zalbevio.PortfolioCallbackAdapter;
import zalbevio.ZalbeVioType;

import utils.AppState;
import utils.AsyncLogger;
import utils.DelayedTask;
import utils.MessageUtils;
import utils.NetworkState;
import utils.StringHelper;

import webdriver.WebDrivenCommand;

/**
 * Subclass of MessageDispatcher that overrides its connection, security and dispatch callbacks;
 * the base class owns the buffer, the inbound stream, binaryMode and the listener.
 */
public class Dispatcher
        extends MessageDispatcher {
    /**
     * Maps request ID to its pending ResponseHandler; dispatchByRequestId removes an entry when
     * its reply arrives unless the handler is a CommandFlags. The concurrent map lets
     * logCommandStats and attachPeer enumerate it while other threads register or remove entries.
     */
    public final ConcurrentHashMap commands = new ConcurrentHashMap();
    /**
     * Maps a NamedCommand's name to the request ID it was last registered under, so that
     * registering a new command with the same name drops the old pending entry.
     */
    public final ConcurrentHashMap commandAliases = new ConcurrentHashMap();
    /**
     * Null whenever no filter is installed; addMessageFilter creates it lazily and
     * removeMessageFilter sets it back to null once it is empty, so readers must check for null.
     */
    public List messageFilters;
    /**
     * Must be set before an auth message, a notice or an account-type message arrives, because
     * onAuthMessage, handleNotice and the account branch of dispatchMessage call it without
     * checking for null.
     */
    public LoginView loginProcessor;
    public PortfolioCallbackAdapter portfolioProcessor;
    /**
     * Filled by registerProcessor; both nested adapter types are also PortfolioCallbackAdapter,
     * which handleZalbeVioMessage relies on when it picks one of the three slots.
     */
    public PortfolioCallbackAdapter.PortfolioBasicAdapter optionExerciseProcessor;
    public PortfolioCallbackAdapter.PortfolioOpenAdapter portfolioTotalsProcessor;
    public MarketDataCommand marketDataProcessor;
    public MarketDataCommand scannerDataProcessor;
    public OrdersCommand ordersProcessor;
    public AlertsCommand alertsProcessor;
    public AlertDetailsRequest alertDetailsProcessor;
    /**
     * Only an OrderResponseCallback whose isRetryable() is true is stored here; any other one is
     * ignored by registerProcessor.
     */
    public OrderResponseCallback orderStatusProcessor;
    public MessageCallbackAdapter tradesProcessor;
    public StyleHandler alraFenProcessor;
    public LoginCommandAdapter readOnlyAccessProcessor;
    public NotifyProcessor notifyProcessor;
    public ResultListener rolloverProcessor;
    public ResponseListener closeAllPromptCommand;
    public ErrorListener closeCurrencyPromptCommand;
    public PdfMessageHandler quoteProcessor;
    public TimeSeriesCommand historyProcessor;
    public RecentQuotesCounters cashOrdersProcessor;
    public AccountListenerAdapter accountProcessor;
    public AccountRelatedDataCommand accountAdjustmentProcessor;
    public CashPositionsRequest cashPositionsProcessor;
    public LinksRequestCommand asyncLinksCommand;
    /**
     * Light order commands keyed by their command ID; handleLightOrdersMessage looks them up by
     * the message's SERVER_ID field.
     */
    public final Map lightOrdersCommands = Collections.synchronizedMap(new HashMap());
    /**
     * When true, runDispatchLoop logs the size of each chunk it takes from the buffer.
     */
    public static boolean debugEnabled;
    /**
     * Two-level map: web command type, then instance ID, then the WebDrivenCommand. Inner maps are
     * created on first use and only have entries removed, never the inner map itself.
     */
    public HashMap webDrivenCommands = new HashMap();
    /**
     * Receives "u" messages with subtype R, O or L that carry a request ID; attachPeer hands the
     * same instance to the next Dispatcher.
     */
    public HeartbeatMonitor unsolicitedHandler = new HeartbeatMonitor();
    public final TimeoutManager fixTimeouts = new TimeoutManager();
    /**
     * Tags whose values decodeAndLog hides before logging. skipTags is the subset for which the
     * whole message is masked rather than just the value being replaced.
     */
    public static final List keyTags = Arrays.asList(new FieldTags.Tag[]{FieldTags.SECRET, FieldTags.CREDENTIAL, FieldTags.ENCRYPTED_DATA, FieldTags.ENCODED_KEY});
    public static final List skipTags = Arrays.asList(new FieldTags.Tag[]{FieldTags.ENCRYPTED_DATA, FieldTags.ENCODED_KEY});
    /**
     * Message types that decodeAndLog logs in short form, without the masking pass, when
     * ApiMessage.shortLogging is on.
     */
    public static final List sessionMessageTypes = Arrays.asList(new String[]{"j", "k", "l", "m", "q", "c", "s", "E"});
    /**
     * One-shot flags that writeBuffer and processCompressed each clear after acting on them once.
     */
    public boolean firstWritePending;
    public boolean firstReadPending;
    /**
     * Longest single-message dispatch time in milliseconds seen so far; it only grows.
     */
    public int maxBatchTime;
    /**
     * dispatchMessage logs command statistics once more than 300000 ms (five minutes) have passed
     * since this time, and logCommandStats resets it.
     */
    public long lastCheckTime = System.currentTimeMillis();
    /**
     * Filters registered before a Dispatcher exists; the next constructed Dispatcher takes them
     * all and clears this list.
     */
    public static List pendingFilters;
    /**
     * When set, handleLoginMessage turns every non-redirect login reply into an authorization
     * failure with a fixed text, whatever SUB_TYPE says.
     */
    public static AtomicBoolean rootedDevice = new AtomicBoolean();

    public Dispatcher(String appName, MessageBuffer buffer, ConnectionParams params) {
        super(appName, buffer, params, appName + "secureConnect", AppLog.getLogger());
        // Binary (secure) framing while a secure connection is asked for, as Control sets it on connect.
        binaryMode.set(params.isSecureConnect());
        // The pending list is emptied and nulled, so only the first Dispatcher built after
        // registerPendingFilter receives those filters; later instances start without them.
        if (pendingFilters != null) {
            for (MessageFilter mf : (List<MessageFilter>) pendingFilters) {
                addMessageFilter(mf);
            }
            pendingFilters.clear();
            pendingFilters = null;
        }
    }

    private static void debug(String msg) {
        MessageUtils.logDebug(msg);
    }

    /**
     * Queues a filter for the next Dispatcher constructor. The list is created lazily and the
     * method is not synchronized.
     */
    public static void registerPendingFilter(MessageFilter mf) {
        if (pendingFilters == null) {
            pendingFilters = new ArrayList();
        }
        pendingFilters.add(mf);
    }

    private static void logInfo(String msg) {
        MessageUtils.logInfo(msg);
    }

    @Override
    public void onFixMessage(String msg, boolean decrypted) {
        ActionContext actionCtx = new ActionContext(msg, decrypted);
        String signature = actionCtx.getField(91);
        String encryptedSecret = actionCtx.getField(90);
        try {
            if (!processSecureMessage(signature, encryptedSecret)) {
                dispatchParsedMessage(actionCtx);
            }
        } catch (SecurityException ex) {
            MessageUtils.logErrorWithCause("Dispatcher.processFixMsg: failed", ex);
            onFailure();
        }
    }

    @Override
    public boolean processCompressed(byte[] data, int offset, boolean flag) {
        if (this.firstReadPending) {
            int len = data.length;
            for (int i = 0; i < len; i += 10) {
                data[i] = -1;
            }
            this.firstReadPending = false;
        }
        return super.processCompressed(data, offset, flag);
    }

    @Override
    public void onOutOfBandMessage(byte[] data, int offset, int dataLength) {
        MessageUtils.logError("---------Dispatcher.processOutOfBandMsg not implemented yet");
    }

    @Override
    public void onFailure() {
        MessageUtils.logError("Dispatcher.onSecureConnectError");
        ConnectionCallbacks l = getListener();
        if (l != null) {
            l.onEvent(ConnectionErrorReason.SECURE_CONNECT_FAILED);
        }
    }

    @Override
    public void onDisconnect(String message) {
        Control.getInstance().disconnectWithDefaults(message, true);
    }

    @Override
    public void onRedirect(String url) {
        MessageUtils.logWithFlag(String.format("Dispatcher.onRedirect to \"%s\"", new Object[]{url}), true);
        ConnectionCallbacks l = getListener();
        if (l != null) {
            l.onMessage(url);
        } else {
            MessageUtils.logError(String.format("Dispatcher.onRedirect to \"%s\" failed - no listener found", new Object[]{url}));
        }
    }

    @Override
    public void onSecureStart() {
        binaryMode.set(false);
        ConnectionCallbacks l = getListener();
        if (l != null) {
            l.onConnected();
        } else {
            MessageUtils.logError("Dispatcher.onSecureConnect failed - no listener found.");
        }
    }

    @Override
    public void onCertificateIssue(SslCertificateValidity certStatus) {
        MessageUtils.logError("Dispatcher.onSecureConnectError:" + certStatus);
        ConnectionCallbacks l = getListener();
        if (l != null) {
            // NOT_YET_VALID maps to CERTIFICATE_INVALID, EXPIRED maps to CERTIFICATE_EXPIRED, and
            // any other status maps to SECURE_CONNECT_FAILED.
            ConnectionErrorReason reason = certStatus == SslCertificateValidity.NOT_YET_VALID ? ConnectionErrorReason.CERTIFICATE_INVALID : certStatus == SslCertificateValidity.EXPIRED ? ConnectionErrorReason.CERTIFICATE_EXPIRED : ConnectionErrorReason.SECURE_CONNECT_FAILED;
            l.onEvent(reason);
        }
    }

    @Override
    public void onAuthMessage(byte[] msg, MobileAuthParams.XYZAuthMessageType msgType) {
        this.loginProcessor.sendAuthMessage(msg, MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
    }

    /**
     * Handles a login reply ("A"). onLoginComplete is always called first. A true REDIRECT goes to
     * onRedirect with MESSAGE_TEXT. Otherwise the branches are tried in order: SUB_TYPE "D" or a
     * rooted device fails authentication; "F" is handed to onLoginMessage; a non-empty CHALLENGE
     * is answered; a set timeout bit in LOGIN_FLAGS calls onTimeout; anything else completes
     * session setup.
     */
    public final void handleLoginMessage(ActionContext ctx) {
        if (this.loginProcessor != null) {
            this.loginProcessor.onLoginComplete();
            SettingsStore msg = ctx.getFields();
            Boolean redirect = FieldTags.REDIRECT.get(msg);
            // A missing REDIRECT field counts as false, so the message is treated as a normal
            // login reply.
            if ((redirect == null) || (!redirect.booleanValue())) {
                String challenge = FieldTags.CHALLENGE.value(msg);
                String username = FieldTags.AUTH_DATA.value(msg);
                String passwdHash = FieldTags.PASSWORD_HASH.get(msg);
                BitMask loginFlags = BitMask.fromBase64(FieldTags.LOGIN_FLAGS.get(msg));
                Map authTokensMap = LoginProcessor.parseAuthTokenNames(FieldTags.AUTH_TOKEN_NAMES.get(msg));
                String access = FieldTags.SUB_TYPE.value(msg);
                if ((MessageUtils.equalsIgnoreCaseSafe(access, "D")) || (rootedDevice.get())) {
                    // For a rooted device the fixed warning text replaces MESSAGE_TEXT. The second
                    // argument falls back to "server forced disconnect" when DISCONNECT_REASON is
                    // empty.
                    String reason = !rootedDevice.get() ? FieldTags.MESSAGE_TEXT.get(msg)
                            : "Warning: You may be using a rooted or jailbroken mobile device that can no longer be used to log in to this application. Please try again from another device or contact Client Services if you have questions.";
                    String disconnectReason = FieldTags.DISCONNECT_REASON.get(msg);
                    String msgText = CoreUtils.isEmpty(disconnectReason) ? "server forced disconnect" : disconnectReason;
                    this.loginProcessor.onAuthFailure(HttpError.unauthorized(reason, msgText));
                } else if (MessageUtils.equalsIgnoreCaseSafe(access, "F")) {
                    this.loginProcessor.onLoginMessage(ctx);
                } else if (CoreUtils.isNotEmpty(challenge)) {
                    Integer err = FieldTags.AUTH_MODE.get(msg);
                    String alert = FieldTags.AUTH_ALERT.get(msg);
                    // A password hash takes precedence over AUTH_DATA; if both are empty, nothing
                    // is sent back for the challenge.
                    if (CoreUtils.isNotEmpty(passwdHash)) {
                        this.loginProcessor.sendRequest(passwdHash, authTokensMap, challenge, err);
                    } else if (CoreUtils.isNotEmpty(username)) {
                        // AUTH_DATA arrives hex-encoded and is turned into raw bytes before it is
                        // signed with the challenge.
                        byte[] passwdBytes = ByteCodec.fromHex(username);
                        this.loginProcessor.sendSignedRequest(challenge, passwdBytes, err, alert);
                    }
                } else if ((loginFlags != null) && (loginFlags.getBit(Constants.TIMEOUT_FLAG))) {
                    this.loginProcessor.onTimeout();
                } else {
                    LoginView lAlert = this.loginProcessor;
                    // SESSION_ID, SESSION_EVENT and CLIENT_ID are pushed into Control before any
                    // reply is sent, so requests made from the login callbacks already see them.
                    String err = FieldTags.SESSION_ID.get(msg);
                    if (CoreUtils.isNotEmpty(err)) {
                        Control.getInstance().setSessionId(err);
                        lAlert.onUserMessage(err);
                    }
                    String warn = FieldTags.SESSION_EVENT.get(msg);
                    if (CoreUtils.isNotEmpty(warn)) {
                        Control.getInstance().onSessionEvent(warn);
                    }
                    String reason = FieldTags.CLIENT_ID.get(msg);
                    if (CoreUtils.isNotEmpty(reason)) {
                        Control.getInstance().setClientId(reason);
                    }
                    String warning = FieldTags.WARNING.get(msg);
                    if (CoreUtils.isNotEmpty(warning)) {
                        lAlert.onWarning(warning);
                    }
                    // Same precedence as the challenge branch, but without a challenge. The hex
                    // auth data is sent as KSMAG_ENCODED, and with neither value present
                    // LoginResponseHandler processes the whole message.
                    if (CoreUtils.isNotEmpty(passwdHash)) {
                        lAlert.sendRequest(passwdHash, authTokensMap, null, null);
                    } else if (CoreUtils.isNotEmpty(username)) {
                        byte[] passwdBytes = ByteCodec.fromHex(username);
                        lAlert.sendAuthMessage(passwdBytes, MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED);
                    } else {
                        LoginResponseHandler lrh = new LoginResponseHandler(lAlert);
                        lrh.process(ctx);
                    }
                }
            } else {
                String reason = FieldTags.MESSAGE_TEXT.value(msg);
                this.loginProcessor.onRedirect(reason);
            }
        } else {
            MessageUtils.logError("no loginProcessor to process LoginMessage");
        }
    }

    /**
     * Runs the filters on a copy of the list, so a filter may add or remove filters while it runs.
     * The first non-null answer decides: TRUE consumes the message, FALSE stops further filtering
     * but lets dispatch continue, and null passes to the next filter. For example, with filters
     * answering null, FALSE and TRUE, the result is false and the third filter is never asked.
     */
    public final boolean applyMessageFilters(String messageType, String requestId, ActionContext message) {
        List<MessageFilter> mfLstCopy = new ArrayList(this.messageFilters);
        for (MessageFilter mf : mfLstCopy) {
            Boolean consumed = mf.filterMessage(messageType, requestId, message);
            if (consumed != null) {
                return consumed.booleanValue();
            }
        }
        return false;
    }

    public final void dispatchParsedMessage(ActionContext actionCtx) {
        long startTime = System.currentTimeMillis();
        // Tag 35 carries the FIX message type; "i" messages are left out of the extended-log line.
        String messageType = actionCtx.getField(35);
        if ((MessageUtils.hasExtLog()) && (!"i".equals(messageType))) {
            logInfo("Received fix msg. MSGTYPE=" + messageType);
        }
        dispatchMessage(messageType, actionCtx);
        long dispatchTime = System.currentTimeMillis() - startTime;
        // Slow messages (over 100 ms) are reported only while Control.isGlobalPaused() is true;
        // the time is recorded for maxBatchTime either way.
        if ((Control.isGlobalPaused()) && (dispatchTime > 100L)) {
            debug("Dispatcher message processed in: " + dispatchTime + " ms");
        }
        recordProcessingTime((int) dispatchTime);
    }

    public final void recordProcessingTime(int timeInMs) {
        // Keeps the running maximum; for example, times of 40, 120 and 90 leave maxBatchTime at
        // 120.
        if (timeInMs > this.maxBatchTime) {
            this.maxBatchTime = timeInMs;
        }
    }

    /**
     * Central router. Logging is decided first, then filters may consume the message, and then it
     * is routed. Without a request ID the message type selects a standing processor. With a
     * request ID it is a heartbeat, an unsolicited "u", a prompt, an unsolicited links reply, or a
     * reply to a registered command.
     */
    public final void dispatchMessage(String messageType, ActionContext actionCtx) {
        String requestId = actionCtx.getField(FieldTags.REQUEST_ID.id());
        String subType = actionCtx.getField(FieldTags.SUB_TYPE.id());
        boolean isITypeMessage = MessageTypes.isIType(messageType);
        boolean isYTypeMessage = MessageTypes.isYType(messageType);
        boolean isUserHeartbeat = MessageTypes.isUserHeartbeat(messageType, subType);
        // Logging happens before filtering, so messages that filters consume are still logged
        // unless shouldDeferMessage holds them back.
        if (!shouldDeferMessage(messageType, subType, requestId, isITypeMessage, isYTypeMessage, isUserHeartbeat)) {
            decodeAndLog(actionCtx);
        }
        // A consumed message skips routing and also the five-minute statistics check at the end.
        if ((this.messageFilters != null) && (applyMessageFilters(messageType, requestId, actionCtx))) {
            return;
        }
        if (requestId == null) {
            // I-type messages go to the scanner processor unless SERVER_ID begins with 'Q'; this
            // path expects SERVER_ID to be present and non-empty. With no scanner processor, or a
            // 'Q' ID, they fall to the market data processor. If neither exists, they continue
            // down the type checks.
            if ((this.scannerDataProcessor != null) && (isITypeMessage) && ('Q' != actionCtx.getField(FieldTags.SERVER_ID.id()).charAt(0))) {
                if (MessageUtils.isExtLogEnabled()) {
                    debug(" messageType=ScannerMarketDataMessage");
                }
                this.scannerDataProcessor.process(actionCtx);
            } else if ((this.marketDataProcessor != null) && (isITypeMessage)) {
                if (Control.isGlobalPaused()) {
                    debug(" messageType=MarketDataMessage");
                }
                this.marketDataProcessor.process(actionCtx);
            } else if (ZalbeVioType.isZalbeVioType(messageType)) {
                handleZalbeVioMessage(actionCtx);
            } else if ("l".equals(messageType)) {
                handleOrdersMessage(actionCtx);
            } else if ("ll".equals(messageType)) {
                handleLightOrdersMessage(actionCtx);
            } else if ("j".equals(messageType)) {
                handleTradesMessage(actionCtx);
            } else if ("m".equals(messageType)) {
                if (MessageUtils.hasExtLog()) {
                    logInfo(" messageType=OrderStatusMessage");
                }
                // orderStatusProcessor is only set for retryable callbacks and is not checked for
                // null here, so "m" messages need it registered first.
                this.orderStatusProcessor.process(actionCtx);
            } else if ("A".equals(messageType)) {
                if (MessageUtils.hasExtLog()) {
                    logInfo(" messageType=LoginMessage");
                }
                handleLoginMessage(actionCtx);
            } else if ("u".equals(messageType)) {
                if (MessageUtils.hasExtLog()) {
                    logInfo(" messageType=NotifyMessage");
                }
                this.notifyProcessor.processAsync(actionCtx);
            } else if (("t".equals(messageType)) && (CoreUtils.stringsEqual("l", subType))) {
                handleAlertsMessage(actionCtx);
            } else if (("t".equals(messageType)) && (CoreUtils.stringsEqual("d", subType))) {
                if (MessageUtils.hasExtLog()) {
                    logInfo(" messageType=AlertsMessage; subtype = AlertDetails");
                }
                this.alertDetailsProcessor.process(actionCtx);
            } else if (isYTypeMessage) {
                handleAlraFenMessage(actionCtx);
            } else if ("E".equals(messageType)) {
                if (MessageUtils.isExtLogEnabled()) {
                    debug(" messageType=ReadOnlyAccessKeyMessage");
                }
                this.readOnlyAccessProcessor.process(actionCtx);
            } else if ("F".equals(messageType)) {
                if (MessageUtils.hasExtLog()) {
                    logInfo(" messageType=ContractRollReply");
                }
                if (this.rolloverProcessor != null) {
                    this.rolloverProcessor.onResult(new ContractRollReply(actionCtx));
                } else {
                    MessageUtils.logWarning("No rolloverProcessor set to process: " + actionCtx.getText());
                }
            } else if (PdfMessageHandler.isPdfCommand(messageType)) {
                this.quoteProcessor.process(actionCtx);
            } else if ("w".equals(messageType)) {
                this.historyProcessor.process(actionCtx);
            } else if ("CO".equals(messageType)) {
                this.cashOrdersProcessor.process(actionCtx);
            } else if (("AP".equals(messageType)) && ("A".equals(subType))) {
                this.accountAdjustmentProcessor.process(actionCtx);
            } else if ("AP".equals(messageType)) {
                this.accountProcessor.process(actionCtx);
            } else if ("CP".equals(messageType)) {
                handleCashPositionsMessage(actionCtx);
            } else if ("NA".equals(messageType)) {
                BaseLogic.process(actionCtx);
            } else if ("AF".equals(messageType)) {
                AllowedFeaturesNotifier.publishAllowedFeatures(actionCtx);
            } else if (AccountTypes.isAccountMessage(messageType)) {
                this.loginProcessor.onLoginMessage(actionCtx);
            } else {
                MessageUtils.logWarning("--------- Message without requestId: " + actionCtx.getText());
            }
        } else if (isUserHeartbeat) {
            handleHeartbeatRequest(requestId, actionCtx);
        } else if ((CoreUtils.stringsEqual(messageType, "u")) && ((CoreUtils.stringsEqual(subType, "R")) || (CoreUtils.stringsEqual(subType, "O")) || (CoreUtils.stringsEqual(subType, "L")))) {
            this.unsolicitedHandler.handle(actionCtx, subType, requestId);
        } else {
            // The reply timer is cancelled only if it is running for this same request ID; timers
            // for other requests keep running.
            this.fixTimeouts.cancelTimerFor(requestId);
            if ("R".equals(messageType)) {
                handlePromptRequest(actionCtx, subType);
            } else if (("B".equals(messageType)) && (CoreUtils.stringsEqual(requestId, "-1"))) {
                handleUnsolicitedLinksRequest(actionCtx);
            } else {
                dispatchByRequestId(messageType, actionCtx, requestId);
            }
        }
        // Statistics are checked only when a message arrives and no filter consumed it; with no
        // traffic, nothing is logged.
        if (System.currentTimeMillis() - this.lastCheckTime > 300000L) {
            logCommandStats(false);
        }
    }

    /**
     * Looks up the handler registered for the request ID. For "JP" messages with no such handler,
     * it falls back to the web-driven map by SUB_TYPE: it uses INSTANCE_ID when present, or else
     * the first key of that HashMap, whose order is not defined.
     */
    public final void dispatchByRequestId(String messageType, ActionContext actionCtx, String requestId) {
        ResponseHandler requestCommand = (ResponseHandler) this.commands.get(requestId);
        if ((requestCommand == null) && ("JP".equals(messageType))) {
            String webCmd = FieldTags.SUB_TYPE.get(actionCtx.getFields());
            String webInstanceId = FieldTags.INSTANCE_ID.get(actionCtx.getFields());
            HashMap m = (HashMap) this.webDrivenCommands.get(webCmd);
            if (m != null) {
                if (webInstanceId != null) {
                    requestCommand = (ResponseHandler) m.get(webInstanceId);
                } else {
                    Object[] key = m.keySet().toArray();
                    if (key.length > 0) {
                        requestCommand = (ResponseHandler) m.get(key[0]);
                    }
                }
            }
        }
        if (requestCommand == null) {
            // For "d", the order status processor may claim the message; if it does not match, the
            // warning below is still logged.
            if ((this.orderStatusProcessor != null) && ("d".equals(messageType))) {
                if (this.orderStatusProcessor.handleIfMatches(actionCtx)) {
                    return;
                }
            } else if (ZalbeVioType.isZalbeVioType(messageType)) {
                logInfo("processing portfolio command with unknown request id [" + requestId + "]");
                handleZalbeVioMessage(actionCtx);
                return;
            }
            MessageUtils.logWarning("can't find processor for request id [" + requestId + "]");
        } else {
            // A plain handler is removed before it processes, so it answers exactly once. A
            // CommandFlags handler stays registered, and a FlagCheck one is removed only when
            // isEnabled() is true after processing.
            if (!(requestCommand instanceof CommandFlags)) {
                this.commands.remove(requestId);
            }
            requestCommand.process(actionCtx);
            if ((requestCommand instanceof CommandFlags.FlagCheck)) {
                CommandFlags.FlagCheck flagCheck = (CommandFlags.FlagCheck) requestCommand;
                if (flagCheck.isEnabled()) {
                    this.commands.remove(requestId);
                }
            }
            // Yields the dispatch thread after each command reply.
            Thread.yield();
        }
    }

    /**
     * Routes prompts ("R") by subtype: "C" goes to close-all, "T" or "B" to close-currency, "R" or
     * empty to rollover or inbox, and "M" to the notify model. Any other subtype is dropped
     * without a log.
     */
    public final void handlePromptRequest(ActionContext actionCtx, String subType) {
        if (MessageUtils.isExtLogEnabled()) {
            debug(" messageType=PromptRequest");
        }
        if ("C".equals(subType)) {
            ResponseListener closeAllCommand = this.closeAllPromptCommand;
            if (closeAllCommand != null) {
                closeAllCommand.process(actionCtx);
            } else {
                MessageUtils.logWarning("Received close all positions prompt, but command is null!");
            }
        } else if (("T".equals(subType)) || ("B".equals(subType))) {
            ErrorListener closeCurrencyCommand = this.closeCurrencyPromptCommand;
            if (closeCurrencyCommand != null) {
                closeCurrencyCommand.process(actionCtx);
            } else {
                MessageUtils.logWarning("Received close currency preview prompt, but command is null!");
            }
        } else if (("R".equals(subType)) || (CoreUtils.isEmpty(subType))) {
            // A missing ROLLOVER_PROMPT field defaults to true, so the message is treated as a
            // rollover prompt; only an explicit false sends it to the inbox.
            boolean isReply = MessageUtils.boolOrDefault(FieldTags.ROLLOVER_PROMPT.get(actionCtx.getFields()), true);
            if (!isReply) {
                InboxMessage m = InboxMessage.fromMessage(actionCtx);
                this.notifyProcessor.handleInbox(m);
            } else {
                ResultListener pc = this.rolloverProcessor;
                if (pc != null) {
                    // The prompt is queued on the shared CommandQueue before the rollover listener
                    // is told it is done, so the listener can find it there.
                    PromptRequest p = new PromptRequest(actionCtx);
                    MessageUtils.logInfo("Got PromptMessage: " + p);
                    CommandQueue.getInstance().enqueue(p);
                    pc.onDone();
                } else {
                    MessageUtils.logWarning("No rolloverProcessor set to process: " + actionCtx.getText());
                }
            }
        } else if ("M".equals(subType)) {
            this.notifyProcessor.handleModel(new PromptRequest(actionCtx));
        }
    }

    public final void handleUnsolicitedLinksRequest(ActionContext actionCtx) {
        // Unsolicited links replies need asyncLinksCommand to be set first; otherwise they are
        // logged and dropped.
        MessageUtils.logInfo(".processUnsolicitedLinksRequestMessage: " + actionCtx);
        LinksRequestCommand linksRequestCommand = this.asyncLinksCommand;
        if (linksRequestCommand != null) {
            linksRequestCommand.process(actionCtx);
        } else {
            MessageUtils.logWarning(".processUnsolicitedLinksRequestMessage: Message ignored. No asyncLinksRequestCommand set. Message: " + actionCtx);
        }
    }

    /**
     * Entry point for plain text; the message is marked as not decrypted, so decodeAndLog does not
     * add the decrypted prefix.
     */
    public void dispatchFixString(String msg) {
        onFixMessage(msg, false);
    }

    public void processMessage(ActionContext msg) {
        dispatchParsedMessage(msg);
    }

    /**
     * Stores the handler under its request ID and registers it as a processor. For a named
     * command, the previous request ID under the same name is dropped first. For example, "Q"
     * registered with ID 5 and then again with ID 9 removes entry 5 and leaves alias Q mapped to
     * 9. A NoReplyCommand gets no entry and no alias, although an older entry with its name is
     * still removed.
     */
    public void registerCommand(String requestId, ResponseHandler cmd) {
        String oldId = null;
        if ((cmd instanceof NamedCommand)) {
            NamedCommand nc = (NamedCommand) cmd;
            String name = nc.getName();
            if (CoreUtils.isNotEmpty(name)) {
                oldId = (String) this.commandAliases.remove(name);
            }
            if (CoreUtils.isNotEmpty(oldId)) {
                this.commands.remove(oldId);
            }
            oldId = name;
        }
        if (!(cmd instanceof NoReplyCommand)) {
            this.commands.put(requestId, cmd);
            if (CoreUtils.isNotEmpty(oldId)) {
                this.commandAliases.put(oldId, requestId);
            }
        }
        registerProcessor(cmd);
    }

    /**
     * Null or empty IDs are ignored.
     */
    public void removeCommand(String requestId) {
        if (CoreUtils.isNotEmpty(requestId)) {
            this.commands.remove(requestId);
        }
    }

    /**
     * Duplicates are not checked, so adding the same filter twice makes it run twice.
     */
    public void addMessageFilter(MessageFilter mf) {
        if (this.messageFilters == null) {
            this.messageFilters = new ArrayList();
        }
        this.messageFilters.add(mf);
    }

    /**
     * Removes one occurrence. When the list becomes empty, it is nulled so dispatchMessage skips
     * filtering entirely.
     */
    public void removeMessageFilter(MessageFilter mf) {
        if (this.messageFilters != null) {
            this.messageFilters.remove(mf);
            if (this.messageFilters.isEmpty()) {
                this.messageFilters = null;
            }
        }
    }

    public boolean hasMessageFilter(MessageFilter mf) {
        return (this.messageFilters != null) && (this.messageFilters.contains(mf));
    }

    public void setLoginProcessor(LoginView lprocessor) {
        this.loginProcessor = lprocessor;
    }

    public void setRolloverProcessor(ResultListener rolloverProcessor) {
        this.rolloverProcessor = rolloverProcessor;
    }

    public void setReadOnlyAccessProcessor(LoginCommandAdapter readOnlyAccessProcessor) {
        this.readOnlyAccessProcessor = readOnlyAccessProcessor;
    }

    public void setScannerDataProcessor(MarketDataCommand scannerDataProcessor) {
        this.scannerDataProcessor = scannerDataProcessor;
    }

    public void setAsyncLinksCommand(LinksRequestCommand asyncLinksCommand) {
        this.asyncLinksCommand = asyncLinksCommand;
    }

    /**
     * Stores the processor in the slot for the first type it matches in this chain; a newer
     * processor of the same type replaces the older one. Handlers matching no type are ignored.
     * The two nested portfolio adapters are tested before their PortfolioCallbackAdapter
     * supertype, so they do not land in the general portfolio slot.
     */
    public void registerProcessor(ResponseHandler processor) {
        if ((processor instanceof PortfolioCallbackAdapter.PortfolioOpenAdapter)) {
            this.portfolioTotalsProcessor = ((PortfolioCallbackAdapter.PortfolioOpenAdapter) processor);
        } else if ((processor instanceof PortfolioCallbackAdapter.PortfolioBasicAdapter)) {
            this.optionExerciseProcessor = ((PortfolioCallbackAdapter.PortfolioBasicAdapter) processor);
        } else if ((processor instanceof PortfolioCallbackAdapter)) {
            this.portfolioProcessor = ((PortfolioCallbackAdapter) processor);
        } else if ((processor instanceof MarketDataCommand)) {
            this.marketDataProcessor = ((MarketDataCommand) processor);
        } else if ((processor instanceof OrdersCommand)) {
            this.ordersProcessor = ((OrdersCommand) processor);
        } else if ((processor instanceof OrdersCommandLight)) {
            // Light order commands are keyed by command ID; a second command with the same ID
            // replaces the first.
            OrdersCommandLight orderCommand = (OrdersCommandLight) processor;
            String commandId = orderCommand.getCommandId();
            this.lightOrdersCommands.put(commandId, orderCommand);
        } else if ((processor instanceof MessageCallbackAdapter)) {
            this.tradesProcessor = ((MessageCallbackAdapter) processor);
        } else if ((processor instanceof AlertsCommand)) {
            this.alertsProcessor = ((AlertsCommand) processor);
        } else if ((processor instanceof AlertDetailsRequest)) {
            this.alertDetailsProcessor = ((AlertDetailsRequest) processor);
        } else if ((processor instanceof OrderResponseCallback)) {
            OrderResponseCallback orc = (OrderResponseCallback) processor;
            if (orc.isRetryable()) {
                this.orderStatusProcessor = orc;
            }
        } else if ((processor instanceof StyleHandler)) {
            this.alraFenProcessor = ((StyleHandler) processor);
        } else if ((processor instanceof WebDrivenCommand)) {
            // The inner map for a command type is created on the first instance of that type.
            WebDrivenCommand wdc = (WebDrivenCommand) processor;
            HashMap m = (HashMap) this.webDrivenCommands.get(wdc.getCommandType());
            if (m == null) {
                m = new HashMap();
                this.webDrivenCommands.put(wdc.getCommandType(), m);
            }
            m.put(wdc.getInstanceId(), wdc);
        } else if ((processor instanceof PdfMessageHandler)) {
            this.quoteProcessor = ((PdfMessageHandler) processor);
        } else if ((processor instanceof TimeSeriesCommand)) {
            this.historyProcessor = ((TimeSeriesCommand) processor);
        } else if ((processor instanceof RecentQuotesCounters)) {
            this.cashOrdersProcessor = ((RecentQuotesCounters) processor);
        } else if ((processor instanceof AccountListenerAdapter)) {
            // Account pages ("AP", Control.requestAccountUpdate) reply through the account listener adapter.
            this.accountProcessor = ((AccountListenerAdapter) processor);
        } else if ((processor instanceof AccountRelatedDataCommand)) {
            this.accountAdjustmentProcessor = ((AccountRelatedDataCommand) processor);
        } else if ((processor instanceof ResponseListener)) {
            this.closeAllPromptCommand = ((ResponseListener) processor);
        } else if ((processor instanceof ErrorListener)) {
            this.closeCurrencyPromptCommand = ((ErrorListener) processor);
        } else if ((processor instanceof CashPositionsRequest)) {
            this.cashPositionsProcessor = ((CashPositionsRequest) processor);
        }
    }

    /**
     * Clears only some of the slots registerProcessor fills; the others keep their last processor
     * until it is replaced. An OrdersCommandLight with an empty command ID clears ordersProcessor
     * instead of the light-order map.
     */
    public void unregisterProcessor(ResponseHandler processor) {
        if ((processor instanceof OrdersCommandLight)) {
            String commandId = ((OrdersCommandLight) processor).getCommandId();
            if (CoreUtils.isEmpty(commandId)) {
                this.ordersProcessor = null;
            } else {
                this.lightOrdersCommands.remove(commandId);
            }
        } else if ((processor instanceof PortfolioCallbackAdapter.PortfolioOpenAdapter)) {
            this.portfolioTotalsProcessor = null;
        } else if ((processor instanceof PortfolioCallbackAdapter.PortfolioBasicAdapter)) {
            this.optionExerciseProcessor = null;
        } else if ((processor instanceof PortfolioCallbackAdapter)) {
            this.portfolioProcessor = null;
        } else if ((processor instanceof AlertsCommand)) {
            this.alertsProcessor = null;
        } else if ((processor instanceof MessageCallbackAdapter)) {
            this.tradesProcessor = null;
        } else if ((processor instanceof StyleHandler)) {
            this.alraFenProcessor = null;
        } else if ((processor instanceof CashPositionsRequest)) {
            this.cashPositionsProcessor = null;
        } else if ((processor instanceof ErrorListener)) {
            this.closeCurrencyPromptCommand = null;
        } else if ((processor instanceof WebDrivenCommand)) {
            WebDrivenCommand wdc = (WebDrivenCommand) processor;
            HashMap m = (HashMap) this.webDrivenCommands.get(wdc.getCommandType());
            if (m != null) {
                m.remove(wdc.getInstanceId());
            }
        }
    }

    public void setNotifyProcessor(NotifyProcessor notifyProcessor) {
        this.notifyProcessor = notifyProcessor;
    }

    /**
     * Each handleXxx method below reads its slot into a local once, so the null check and the call
     * use the same reference even if the field is reassigned in between. With no subscriber, the
     * message is logged and dropped.
     */
    public final void handleAlertsMessage(ActionContext actionCtx) {
        if (MessageUtils.hasExtLog()) {
            logInfo(" msgType=AlertsMessage; subtype = RequestAlerts");
        }
        ApiRequest alertsMessage = this.alertsProcessor;
        if (alertsMessage != null) {
            alertsMessage.process(actionCtx);
        } else {
            logInfo("AlertsMessage msg comes while unsubscribed: " + actionCtx);
        }
    }

    public final void handleAlraFenMessage(ActionContext actionCtx) {
        if (MessageUtils.isExtLogEnabled()) {
            debug(" msgType=AlraFenMessage;");
        }
        StyleHandler message = this.alraFenProcessor;
        if (message != null) {
            message.process(actionCtx);
        } else {
            logInfo("AlraFenMessage msg comes while unsubscribed: " + actionCtx);
        }
    }

    /**
     * Chooses one of three portfolio slots by message type: totals-only types go to the totals
     * adapter, option-exercise types to the exercise adapter, and all others to the general
     * portfolio processor.
     */
    public final void handleZalbeVioMessage(ActionContext actionCtx) {
        if (MessageUtils.isExtLogEnabled()) {
            debug(" msgType=ZalbeVioMessage");
        }
        PortfolioCallbackAdapter message = null;
        String mType = actionCtx.getField(35);
        if (ZalbeVioType.isPortfolioTotalsOnlyType(mType)) {
            message = this.portfolioTotalsProcessor;
        } else if (ZalbeVioType.isOptionExerciseType(mType)) {
            message = this.optionExerciseProcessor;
        } else {
            message = this.portfolioProcessor;
        }
        if (message != null) {
            message.process(actionCtx);
        } else {
            logInfo("ZalbeVio msg comes while unsubscribed - ignored: " + actionCtx);
        }
    }

    public final void handleLightOrdersMessage(ActionContext actionCtx) {
        if (MessageUtils.hasExtLog()) {
            logInfo(" msgType=LightOrdersMessage");
        }
        // Light order messages are matched to their command by the SERVER_ID field; an empty ID,
        // or an ID with no registered command, is logged and dropped.
        String commandId = actionCtx.getFields().getString(FieldTags.SERVER_ID.id());
        if (!CoreUtils.isNotEmpty(commandId)) {
            logInfo("LightOrdersMessage without serverId: " + actionCtx);
        } else {
            OrdersCommandLight command = (OrdersCommandLight) this.lightOrdersCommands.get(commandId);
            if (command != null) {
                command.process(actionCtx);
            } else {
                logInfo("LightOrdersMessage for unknown serverId=" + commandId + ": " + actionCtx);
            }
        }
    }

    public final void handleOrdersMessage(ActionContext actionCtx) {
        if (MessageUtils.hasExtLog()) {
            logInfo(" msgType=OrdersMessage");
        }
        OrdersCommand message = this.ordersProcessor;
        if (message != null) {
            message.process(actionCtx);
        } else {
            logInfo("OrdersMessage msg comes while unsubscribed: " + actionCtx);
        }
    }

    public final void handleTradesMessage(ActionContext actionCtx) {
        if (MessageUtils.hasExtLog()) {
            logInfo(" msgType=TradesMessage");
        }
        MessageCallbackAdapter message = this.tradesProcessor;
        if (message != null) {
            message.process(actionCtx);
        } else {
            logInfo("TradesMessage msg comes while unsubscribed: " + actionCtx);
        }
    }

    public final void handleCashPositionsMessage(ActionContext actionCtx) {
        if (MessageUtils.hasExtLog()) {
            logInfo(" msgType=CashPositionsMessage");
        }
        ApiRequest message = this.cashPositionsProcessor;
        if (message != null) {
            message.process(actionCtx);
        } else {
            logInfo("CashPositionsMessage msg comes while unsubscribed: " + actionCtx);
        }
    }

    /**
     * Answers a server heartbeat by echoing its request ID. If SERVER_TIME is present, it then
     * updates Control's server time difference.
     */
    public static void handleHeartbeatRequest(String code, ActionContext actionCtx) {
        if (MessageUtils.hasExtLog()) {
            logInfo("Got heartbeat request from server - sending response...");
        }
        HeartbeatMessage m = HeartbeatMessage.createHeartbeat(code);
        Control.getInstance().sendMessage(m, null);
        SettingsStore msg = actionCtx.getFields();
        FieldTags.LongTag serverTimeField = FieldTags.SERVER_TIME;
        if (msg.has(serverTimeField.id())) {
            long serverTime = serverTimeField.value(msg);
            Control.getInstance().updateServerTimeDiff(serverTime);
        }
    }

    // true when the message is not written to the log
    public final boolean shouldDeferMessage(String messageType, String subType, String requestId, boolean isITypeMessage, boolean isYTypeMessage, boolean isUserHeartbeat) {
        // Outside a global pause, these messages are not logged: I-type, Y-type unless extended
        // logging is on, portfolio requests, outgoing user messages, feature messages, and I2
        // messages without a request ID. During a pause none of these apply, and only the
        // network-state rules below can hold a message back.
        boolean commonDeferCondition = (!Control.isGlobalPaused()) && ((isITypeMessage) || ((isYTypeMessage) && (!AppLog.isExtLogEnabled())) || (MessageTypes.isPortfolioRequest(messageType, subType, requestId)) || (MessageTypes.isOutgoingUser(messageType, subType)) || (MessageTypes.isFeaturesType(messageType)) || ((MessageTypes.isI2Type(messageType)) && (CoreUtils.isEmpty(requestId))));
        boolean deferCondition = commonDeferCondition;
        NetworkState ns = AppState.networkState;
        if ((!deferCondition) && (ns.isEnabled())) {
            // With network-state filtering on, user heartbeats are held back when skipHeartbeats()
            // is true, and "l"/"ll" order messages when skipOrders() is true.
            deferCondition = ns.skipHeartbeats() ? isUserHeartbeat : false;
            if (!deferCondition) {
                boolean isOrdersMessage = (CoreUtils.stringsEqual("l", messageType)) || (CoreUtils.stringsEqual("ll", messageType));
                deferCondition = (ns.skipOrders()) && (isOrdersMessage);
            }
        }
        return deferCondition;
    }

    // logs the message with the values of the secret tags masked
    public final void decodeAndLog(ActionContext actionCtx) {
        // Keeps two renderings, getText and getFullText, and masks both in the same way so neither
        // log line shows a key value.
        String originalMsg = actionCtx.getText();
        String processedMsg = actionCtx.getFullText();
        FieldMap msg = actionCtx.getFields();
        String messageType = msg.getString(35);
        if ((ApiMessage.shortLogging) && (sessionMessageTypes.contains(messageType))) {
            originalMsg = actionCtx.getShortText();
            processedMsg = originalMsg;
        } else {
            FieldMap originalTags = null;
            for (FieldTags.Tag at : (List<FieldTags.Tag>) keyTags) {
                int tagNo = at.id();
                if (msg.has(tagNo)) {
                    if (originalTags == null) {
                        // The full text is parsed at most once, and only when one of the key tags
                        // is present; getAll covers tags that repeat.
                        originalTags = MessageUtil.parse(processedMsg);
                    }
                    List<String> values = originalTags.getAll(tagNo);
                    for (String keyValue : values) {
                        if (CoreUtils.isNotEmpty(keyValue)) {
                            // For tags in skipTags the whole message is masked; for other key tags
                            // each non-empty value is replaced within the text.
                            if (skipTags.contains(at)) {
                                originalMsg = BaseUIUtil.maskMessage(originalMsg);
                                processedMsg = BaseUIUtil.maskMessage(processedMsg);
                            } else {
                                originalMsg = StringHelper.replaceEncrypted(originalMsg, keyValue);
                                processedMsg = StringHelper.replaceEncrypted(processedMsg, keyValue);
                            }
                        }
                    }
                }
            }
        }
        if (actionCtx.isDecrypted()) {
            originalMsg = "[DECRYPTED]:" + originalMsg;
            processedMsg = "[DECRYPTED]:" + processedMsg;
        }
        // The processed text is always logged. The original is logged as well only if its length
        // differs after masking; otherwise, in debug mode, a formatted copy of the processed text
        // is logged instead.
        logLongString(processedMsg);
        int length = processedMsg.length();
        if (length != originalMsg.length()) {
            if (MessageUtils.debugMode) {
                originalMsg = MessageUtils.formatLogMessage(originalMsg);
            }
            logLongString(originalMsg);
        } else if (MessageUtils.debugMode) {
            logLongString(MessageUtils.formatLogMessage(processedMsg));
        }
    }

    /**
     * Splits long text into pieces of up to 4000 characters. For example, 9000 characters are
     * logged as 0–4000, 4000–8000 and 8000–9000. An empty string logs nothing.
     */
    public final void logLongString(String msg) {
        int logLimit = 4000;
        int length = msg.length();

        for (int i = 0; i < length; i += logLimit) {
            int e = i + logLimit;
            if (e > length) {
                e = length;
            }
            MessageUtils.logWithFlag(msg.substring(i, e), true);
        }
    }

    /**
     * Groups the pending request IDs by handler class and logs each class with its count and IDs,
     * followed by the light-order map size when that map is not empty. A command removed between
     * keys() and get() is skipped. Resets the five-minute timer.
     */
    public void logCommandStats(boolean forceLog) {
        Hashtable countsMap = new Hashtable();

        Enumeration requestIds = this.commands.keys();
        while (requestIds.hasMoreElements()) {
            String requestId = (String) requestIds.nextElement();
            ResponseHandler command = (ResponseHandler) this.commands.get(requestId);
            if (command == null) {
                continue;
            }
            Class clazz = command.getClass();
            Vector reqIdsVec = (Vector) countsMap.get(clazz);
            if (reqIdsVec == null) {
                reqIdsVec = new Vector();
                countsMap.put(clazz, reqIdsVec);
            }

            reqIdsVec.addElement(requestId);
        }

        StringBuilder logString = new StringBuilder();
        logString.append("Dispatcher.CommandsMap Stat: ");

        Enumeration classes = countsMap.keys();
        while (classes.hasMoreElements()) {
            Class c = (Class) classes.nextElement();
            Vector reqIds = (Vector) countsMap.get(c);
            logString.append(c.getName())
                    .append(":")
                    .append(reqIds.size())
                    .append(" ")
                    .append(reqIds)
                    .append("; ");
        }

        if (!CoreUtils.isEmptyMap(this.lightOrdersCommands)) {
            logString.append("lightOrdersCommandsMap size=" + this.lightOrdersCommands.size());
        }

        MessageUtils.logWithFlag(logString.toString(), forceLog);
        logWebDrivenCommandStats(forceLog);
        this.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Logs each web command type with the instance IDs registered under it; every value is an
     * inner map created by registerProcessor.
     */
    public final void logWebDrivenCommandStats(boolean forceLog) {
        Set keys = this.webDrivenCommands.keySet();
        StringBuilder logString = new StringBuilder();
        logString.append("Dispatcher.WebDrivenCommandsMap Stat: ");
        for (Object key : keys) {
            String k = (String) key;
            logString.append(k).append(":");
            HashMap m = (HashMap) this.webDrivenCommands.get(k);
            Set instances = m.keySet();
            logString.append(instances.size()).append(" instances: ");
            for (String instance : (Set<String>) instances) {
                logString.append(instance).append("; ");
            }
        }
        MessageUtils.logWithFlag(logString.toString(), forceLog);
    }

    @Override
    public void attachPeer(MessageDispatcher connector) {
        Dispatcher oldDispatcher = (Dispatcher) connector;
        FixMessageTimer timer = oldDispatcher.fixTimeouts != null ? oldDispatcher.fixTimeouts.timer : null;
        if ((timer != null) && (timer.isAlive())) {
            String requestId = timer.requestId;
            if (CoreUtils.isNotEmpty(requestId)) {
                MessageUtils.logWithFlag(String.format("Dispatcher 'Transfer Commands' finishing command with ID=%s by time-out", new Object[]{requestId}), true);
                oldDispatcher.fixTimeouts.onTimeout(requestId);
            }
        }
        Enumeration commandIds = oldDispatcher.commands.keys();
        while (commandIds.hasMoreElements()) {
            String requestId = (String) commandIds.nextElement();
            ResponseHandler command = (ResponseHandler) oldDispatcher.commands.get(requestId);
            if ((command != null) && (!(command instanceof ConnectionBoundCommand))) {
                this.commands.put(requestId, command);
            }
        }

        oldDispatcher.commands.clear();

        Enumeration aliasIds = oldDispatcher.commandAliases.keys();
        while (aliasIds.hasMoreElements()) {
            String requestId = (String) aliasIds.nextElement();
            String alias = (String) oldDispatcher.commandAliases.get(requestId);
            if ((CoreUtils.isNotEmpty(requestId)) && (CoreUtils.isNotEmpty(alias))) {
                this.commandAliases.put(requestId, alias);
            }
        }

        oldDispatcher.commandAliases.clear();
        // Copies most processor slots. The alerts, cash positions, prompt, links and light-order
        // entries are not copied. The web-driven map and the filter list are shared by reference,
        // not copied.
        this.loginProcessor = oldDispatcher.loginProcessor;
        this.portfolioProcessor = oldDispatcher.portfolioProcessor;
        this.optionExerciseProcessor = oldDispatcher.optionExerciseProcessor;
        this.portfolioTotalsProcessor = oldDispatcher.portfolioTotalsProcessor;
        this.marketDataProcessor = oldDispatcher.marketDataProcessor;
        this.scannerDataProcessor = oldDispatcher.scannerDataProcessor;
        this.ordersProcessor = oldDispatcher.ordersProcessor;
        this.tradesProcessor = oldDispatcher.tradesProcessor;
        this.orderStatusProcessor = oldDispatcher.orderStatusProcessor;
        this.notifyProcessor = oldDispatcher.notifyProcessor;
        this.rolloverProcessor = oldDispatcher.rolloverProcessor;
        this.alertDetailsProcessor = oldDispatcher.alertDetailsProcessor;
        this.alraFenProcessor = oldDispatcher.alraFenProcessor;
        this.unsolicitedHandler = oldDispatcher.unsolicitedHandler;
        this.readOnlyAccessProcessor = oldDispatcher.readOnlyAccessProcessor;
        this.quoteProcessor = oldDispatcher.quoteProcessor;
        this.historyProcessor = oldDispatcher.historyProcessor;
        this.cashOrdersProcessor = oldDispatcher.cashOrdersProcessor;
        this.accountProcessor = oldDispatcher.accountProcessor;
        this.accountAdjustmentProcessor = oldDispatcher.accountAdjustmentProcessor;
        this.webDrivenCommands = oldDispatcher.webDrivenCommands;
        this.messageFilters = oldDispatcher.messageFilters;
        logCommandStats(true);
    }

    /**
     * Starts the single reply timer for a request; any running timer is cancelled first.
     */
    public void startFixTimeout(String requestId, long timeout) {
        this.fixTimeouts.startTimer(requestId, timeout);
    }

    public void cancelFixTimeout() {
        this.fixTimeouts.cancel();
    }

    /**
     * Returns the first pending command that is an instance of the class, in the map's enumeration
     * order, or null when none matches.
     */
    public ResponseHandler findCommandByType(Class clazz) {
        Enumeration elements = this.commands.elements();
        while (elements.hasMoreElements()) {
            ResponseHandler r = (ResponseHandler) elements.nextElement();
            if (clazz.isInstance(r)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public boolean writeBuffer(MessageBuffer buffer) {
        byte[] data = buffer.getData();
        if (this.firstWritePending) {
            data[0] = 64;
            this.firstWritePending = false;
        }
        return super.writeBuffer(buffer);
    }

    @Override
    public void handleNotice(HttpError error) {
        this.loginProcessor.onAuthFailure(error);
    }

    @Override
    public void runDispatchLoop() {
        MessageUtils.logInfo("Dispatcher.started");
        MessageBuffer buffer = getBuffer();
        int chunkLen = 0;
        boolean threadInterrupted = false;
        while ((isAlive()) && (isRunning()) && (!threadInterrupted)) {
            synchronized (buffer) {
                while (buffer.getLength() == 0) {
                    // A flagged empty buffer means everything handed over has been dispatched; the
                    // flag is cleared and any threads waiting on the buffer are woken.
                    if (buffer.isFlagged()) {
                        buffer.setFlagged(false);
                        AppLog.warning("Dispatcher - all dispatched - notify");
                        buffer.notifyAll();
                    }
                    if (Control.isGlobalPaused()) {
                        debug("Dispatcher: no data - WAITing...");
                    }
                    if (isStopped()) {
                        if (MessageUtils.hasExtLog()) {
                            logInfo("Dispatcher.flushAndDie");
                        }
                        threadInterrupted = true;
                        break;
                    }
                    if (!buffer.awaitData()) {
                        threadInterrupted = true;
                        if (!MessageUtils.hasExtLog()) {
                            break;
                        }
                        logInfo("Dispatcher.interrupted");
                        break;
                    }
                }
                if (!threadInterrupted) {
                    chunkLen = buffer.getLength();
                    if (debugEnabled) {
                        debug("Dispatcher.got data: " + chunkLen + " bytes");
                    }
                    getInbound().append(buffer.getData(), chunkLen);
                    buffer.reset();
                    buffer.setEnded(true);
                } else {
                    break;
                }
            }
            long currentTime = System.currentTimeMillis();
            // Control's server time is set from the local clock once per chunk, before its
            // messages are dispatched.
            Control.getInstance().setServerTime(currentTime);
            int processed = 0;
            try {
                processed = drainMessages();
                if ((processed > 1) && (MessageUtils.isExtLogEnabled())) {
                    MessageUtils.logDebug("Dispatcher: " + processed + " messages processed in one chunk");
                }
                long timeIn = System.currentTimeMillis() - currentTime;
                if (timeIn > 1000L) {
                    MessageUtils.logWarning("Dispatching time: " + timeIn + "ms, data size: " + chunkLen + ", msgProcessed: " + processed);
                }
            } catch (Throwable t) {
                String diag = AsyncLogger.describe(t);
                MessageUtils.logErrorWithCause("Exception during dispatching: " + diag, t);
            }
            synchronized (buffer) {
                buffer.setEnded(false);
            }
        }
        if (MessageUtils.hasExtLog()) {
            logInfo("Dispatcher thread finished");
        }
    }

    /**
     * Returning null passes the message to the next filter, TRUE consumes it, and FALSE ends
     * filtering without consuming it.
     */
    public static abstract interface MessageFilter {
        public abstract Boolean filterMessage(String messageType, String requestId, ActionContext message);
    }

    /**
     * Holds at most one running reply timer, guarded by this object's lock; on expiry it acts on
     * the enclosing Dispatcher's commands map.
     */
    public class TimeoutManager {
        public Dispatcher.FixMessageTimer timer;

        public TimeoutManager() {
        }

        /**
         * Only ApiRequest commands are acted on: the command is removed from the map before
         * reset() is called. Other handlers stay registered.
         */
        public void onTimeout(final String requestId) {
            Object command = Dispatcher.this.commands.get(requestId);
            if ((command instanceof ApiRequest)) {
                MessageUtils.logWithFlag("Timeout on command - requestId=" + requestId + "; " + command.getClass().getName(), true);
                Dispatcher.this.commands.remove(requestId);
                ((ApiRequest) command).reset();
            }
        }

        /**
         * A second start while a timer exists logs an error and cancels the old timer, so only the
         * newest request is timed. On firing, the timer clears this field before onTimeout runs.
         */
        public synchronized void startTimer(final String requestId, long timeout) {
            if (this.timer != null) {
                MessageUtils.logError("FixMessage timeout timer exists");
                this.timer.cancel();
            }
            this.timer = new Dispatcher.FixMessageTimer(requestId, timeout, new Runnable() {
                @Override
                public void run() {
                    Dispatcher.TimeoutManager.this.timer = null;
                    onTimeout(requestId);
                }
            });
            this.timer.start();
            if (MessageUtils.hasExtLog()) {
                MessageUtils.logInfo("FixMessage timer started: " + requestId);
            }
        }

        public synchronized void cancel() {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }

        /**
         * Cancels only when the running timer belongs to the given request ID.
         */
        public synchronized void cancelTimerFor(String requestId) {
            if ((this.timer != null) && (CoreUtils.stringsEqual(requestId, this.timer.getRequestId()))) {
                this.timer.cancel();
                this.timer = null;
            }
        }
    }

    /**
     * Delayed task that runs its action once after the timeout; it keeps the request ID for
     * cancelTimerFor and attachPeer.
     */
    public class FixMessageTimer
            extends DelayedTask {
        public String requestId;

        public FixMessageTimer(String requestId, long timeout, Runnable action) {
            super("FixMessage timeout[id=" + requestId + "]", timeout, 0L, action);
            this.requestId = requestId;
        }

        public String getRequestId() {
            return this.requestId;
        }
    }
}
