/*
 * Shared base for the key models. It owns a key client built for the selected server environment,
 * a transaction id, a slot for one running action and a pending callback. Subclasses start an
 * AsyncAction thread whose performAction calls the client; results go back to the app through the
 * action's posted notifier. The static helpers pick the server environment and debug mode. They
 * report the device registration to the server either at once or deferred as a model's pending
 * callback, which runs when cancelPendingCallback is called.
 */
package app.lorvavia;

import AlvoVik.AccountSummary;
import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.ServerEnvironment;

import android.text.TextUtils;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import common.AppContext;
import core.AppSettings;
import core.BuildSettings;
import common.TaggedLogger;

import app.key.KeyErrorInfo;
import app.key.KeyInfoFactory;

import lorvavia.impl.AccountCallback;
import lorvavia.impl.CheckScanAccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification2;

/** Base class for the action-specific IB Key models. */
public abstract class LorvaViaModel {
     private static final String REPORT_SERVER_LAST_SENT_REGID = "LastSentGcmRegistrationId";
     /**
      * getModelName is called here during base construction, before any subclass field is set, so
      * implementations must not depend on instance fields; the static ids meet this.
      */
     public final TaggedLogger logger = new TaggedLogger( getModelName() + " IBK:");
     /**
      * One set for every model class, so ids must be unique across all of them.
      */
     public static Set registeredIds = new HashSet();

     public static String registerId( String id) {
         // A duplicate id is logged through the app's error report but still returned, so
         // registration never throws.
         if (!registeredIds.add( id) ) {
             getApp().err("IB Key model duplicate id registration attempt! TYPE:" + id, new Exception("Duplicate id registration attempt!") );
         }
         return id;
     }

    public final AtomicReference pendingAction = new AtomicReference();
    public final LorvaViaClient keyApi;
    public final IPlatformAccessor accessor;
    public final TransactionId modelState;
    public final ModelRegistry host;
    /**
     * Holds a report Runnable stored by executeOnSelf until cancelPendingCallback runs it.
     */
    public AtomicReference pendingCallback = new AtomicReference();

    /** Constructor defines the id of the model for check upon receiving callbacks. */
    public LorvaViaModel(ModelRegistry host, String id) {
        this.modelState = new TransactionId( id);
        this.accessor = getApp().getPlatformAccessor();
        // Each model builds its own client here, so the server environment is read from the
        // settings at construction time.
        this.keyApi = createKeyApi(accessor);
        this.host = host;
    }

    public static void reportToServerImpl(String modelId, final TaggedLogger logger, IPlatformAccessor accessor, LorvaViaClient keyApi, boolean forced) {
        final String cur = accessor.getSerialNumber();
        String last = accessor.readPreference(REPORT_SERVER_LAST_SENT_REGID);
        boolean chg = !TextUtils.equals( cur, last);
        boolean fake = TextUtils.equals( cur, "FAKE_GCM_DEVICE_TOKEN");
        // A report is needed while the server does not know this device's authenticator id.
        boolean wrongStatus = keyApi.isUuidUnregistered(isDebugMode());

        logger.debug("reportToServerInt() endpointUrl=" + cur + "; lastSentEndpointUrl="
                + last + "; forced=" + forced + "; endpointUrlChanged=" + chg + "; isFakeEndpoint=" + fake + "; reportNeeded=" + wrongStatus);
        // skip unless forced, the endpoint changed to a real one, or a report is needed
        boolean skip = !forced && (!chg || fake) && !wrongStatus;
        if (skip) {
            logger.debug(" reporting skipped: endpointUrl="+cur+"; lastSentEndpointUrl="+last);
            return;
        }

        logger.log("Reporting to server - we have endpointUrl not sent to server: " + cur, true);
        keyApi.reportToServer(true, modelId, new AccountCallback() {
            @Override public void onFailure(KeyCallbackError error) {
                logger.error("***reportToServer fail: " + error);
            }

            @Override public void onAccountState(boolean isOperationSuccessful, ArrayList errorList, ArrayList futureErrorList, boolean didUserHaveE2AStatus, boolean isHasOcaAccount, AccountSummary[] accountSummaryList, boolean isOcaAccountExists, CheckScanAccount[] scanAccountList, String errorCode) {
                logger.info("***reportToServer.success()");
                // The serial is read again when the server answers, so the value logged as saved
                // is the current one, not the one compared before the call.
                String lastSent2 = accessor.getSerialNumber();
                logger.debug("saved LAST_SENT_GCM_REGISTRATION_ID: " + lastSent2);
                accessor.isEqualPair(REPORT_SERVER_LAST_SENT_REGID, lastSent2);
                // Send the reporting broadcast
                LorvaViaReportingBroadcastReceiver.sendReportingBroadcast(getApp().getContext());
            }
        });
    }

    public abstract String getModelName();

    public boolean startModelTransaction() {
        return modelState.startTransaction();
    }

    public boolean setModelRunning(ModelAction action) {
        // compareAndSet fails while another action holds the slot; the new action is then not
        // started and false is returned.
        if (pendingAction.compareAndSet(null, action)) {
            action.start();
            return true;
        }
        return false;
    }

    public final void actionCompleted(ModelAction action) {
        // Clears the slot only if it still holds this action, so a late completion cannot free a
        // slot taken by a newer action.
        pendingAction.compareAndSet(action, null);
    }

    /** An action's error message goes to the model's log (the card actions' onMessage). */
    public static void logError(String message, TaggedLogger logger) {
        logger.error(message);
    }

    public static void completeAction(final LorvaViaModel model, ModelAction action) {
        model.actionCompleted( action);
    }

    public static void reportToServer(String modelId, TaggedLogger logger, IPlatformAccessor accessor, LorvaViaClient keyApi, boolean forced) {
        reportToServerImpl(modelId, logger, accessor, keyApi, forced);
    }

    public boolean isApiInactive() {
        boolean active = LorvaViaClient.isAppActivatedLite2(isDebugMode(), getAccessor());
        return !active;
    }

    public boolean isPlatformReady() {
        return accessor.isActive();
    }

    public boolean isPlatformNotReady() {
        return !accessor.isActive();
    }

    public IPlatformAccessor getAccessor() {
        return accessor;
    }

    public static LorvaViaClient createDefaultKeyApi() {
        IPlatformAccessor accessor = getApp().getPlatformAccessor();
        return createKeyApi(accessor);
    }

    public static LorvaViaClient createKeyApi(IPlatformAccessor accessor) {
        ServerEnvironment serverEnv = getServerEnvironment( );
        return new LorvaViaClient(serverEnv, accessor);
    }

    public static String getKeyApiId() {
        IPlatformAccessor accessor = getApp( ).getPlatformAccessor( );
        return LorvaViaClient.getOrCreateLorvaViaUid(accessor);
    }

    public static ServerEnvironment getServerEnvironment( ) {
        boolean useLiveServer = getSettings().useLiveServer();
        boolean useTestServer = getSettings().useTestServer();
        boolean isIndonesian = "ID".equalsIgnoreCase(getApp().getCountryCode());

        // Order matters: with the live server off the result is INTERNAL even if the test flag is
        // set, and live plus test gives QA. Otherwise handy key support picks the HANDYKEY pair,
        // and country "ID" in any case picks the HK variant. Example: live on, test off, no handy
        // key, country "id" gives HK.
        if( !useLiveServer) {
            return ServerEnvironment.INTERNAL;
        }
        if (useTestServer) {
            return ServerEnvironment.QA;
        }
        if (getApp().isHandyKeySupported()) {
            return isIndonesian? ServerEnvironment.HANDYKEY_HK : ServerEnvironment.HANDYKEY;
        }
        return isIndonesian? ServerEnvironment.HK : ServerEnvironment.PROD;
    }

    public static void executeOrDefer(String modelId, final TaggedLogger logger, final boolean forced, LorvaViaModel target) {

        final Runnable task = new ExecuteRunnable( modelId, logger, forced);

        // With a target the report is only stored, replacing any earlier pending callback; without
        // one it runs now on the calling thread.
        if (target != null) {
            target.setPendingCallback(task);
        } else {
            task.run();
        }
    }

    public static boolean isKeyApiEnabled() {
        IPlatformAccessor accessor = getApp().getPlatformAccessor();
        return LorvaViaClient.isAppActivatedLite2(isDebugMode(), accessor);
    }

    public static BuildSettings getSettings() {
        return AppSettings.getBuildSettings();
    }

    public static AppContext getApp() { return AppSettings.getAppContext(); }

    public static boolean isDebugMode() {
        // Any one of extended logging, a debug build or verbose logging puts every client call
        // into debug mode.
        return getApp().extLogEnabled( ) || getApp().isDebugBuild( ) || getApp().isVerboseLogging( );
    }

    public static void execute(String modelId, TaggedLogger logger) {
        executeOrDefer(modelId, logger, false, null);
    }

    public static void executeNow(final String modelId, final TaggedLogger logger) {
        executeOrDefer(modelId, logger, true, null);
    }

    public void executeOnSelf(final String modelId, final boolean forced) {
        executeOrDefer(modelId, logger, forced, this);
    }

    public boolean isModelStarted() { return modelState.isStarted();  }

    public TransactionId getModelState() { return modelState; }

    public ModelRegistry getHost() {
        return host;
    }

    public KeyInfoFactory getPreferences() {
        return getHost().getResourceProvider();
    }

    public LorvaViaClient getKeyApi() {
        return keyApi;
    }

    public void setPendingCallback( Runnable cb) {
        pendingCallback.set( cb);
    }

    public void cancelPendingCallback() {
        // getAndSet runs a stored callback at most once even if several threads cancel together;
        // the session is cleared whether or not one was stored.
        Runnable run = (Runnable)pendingCallback.getAndSet( null);

        if( run != null) {
            run.run();
        }
        accessor.clearSession();
    }

    public boolean checkModelId(String modelId) {
        boolean match = TextUtils.equals(modelId, modelState.getId());
        if (!match) {
            // An id that differs from this model's runs and drops the pending callback before
            // returning false.
            cancelPendingCallback();
        }
        return match;
    }

    public boolean finishIfStopped() {
        // While the model is started, the pending callback runs and the session is cleared; the
        // started flag is returned either way.
        if( modelState.isStarted() ) {
            cancelPendingCallback();
        }
        return modelState.isStarted();
    }

    /**
     * Model action running on a separate thread.
     */
    public static abstract class AsyncAction extends Thread {

        public final Notification2 notifier;
        public LorvaViaClient keyApi;

        protected abstract Notification2 createNotifier();
        protected abstract void performAction( LorvaViaClient api);
        /** Called when the action is abandoned; the actions hold nothing that needs cancelling unless they override this. */
        public void onCancel() {
        }

        public AsyncAction(String name, LorvaViaClient api) {
            this.keyApi = api;
            setName(name);
            // createNotifier runs inside this constructor, before the subclass's own fields are
            // assigned, so implementations must not read them; inner actions may still use their
            // enclosing model.
            notifier = createNotifier();
        }

        @Override
        public void run() {
            // A positive delay from the settings simulates a slow action: 3 gives a 3000 ms sleep
            // before the call; an interrupt ends only the delay.
            int waitInSec = getSettings().getActionDelaySec();
            if ( waitInSec > 0) {
                try {
                    getApp().debug("simulating long running LorvaViaAction: sleeping " + waitInSec + " sec...");
                    Thread.sleep(waitInSec*1000);
                } catch (InterruptedException e) {
                    // continue without the rest of the simulated delay
                }
            }
            performAction( keyApi);
        }

        public void notifyComplete() {
            // The notifier is handed to the app's post queue instead of running on this action
            // thread.
            postToModel(notifier);
        }

        public void postToModel(Runnable r) {
            getApp().post(r);
        }
    }

    /** Receiver of a text message. */
    public interface LogSink {
        void onMessage(final String text);
    }

    /** Generic wrapper for a response from an LorvaVia backend. */
    public static class ActionResult {
        public KeyErrorInfo error;

        public ActionResult(KeyCallbackError reason) {
            // The error is converted to app error info here; the no-argument constructor leaves it
            // null, meaning success.
            error = getApp().toErrorInfo( reason);
        }

        public ActionResult() {
        }

        public boolean hasError() {
            return error != null;
        }

        /** The failure of the action (null on success). */
        public KeyErrorInfo getError() {
            return error;
        }

        @Override public String toString() {
            // Example: a success prints "ActionResult"; a failure appends the error's text right
            // after it.
            return "ActionResult" + (hasError() ? error.toString() : "");
        }
    }

    /** Model action that reports its completion to the owning model. */
    public static abstract class ModelAction extends AsyncAction {
        public final LorvaViaModel owner;

        public ModelAction(String id, LorvaViaClient keyApi, LorvaViaModel owner) {
            super(id, keyApi);
            this.owner = owner;
        }

        /** The result is in place: posts the notifier to the model. */
        public void finish() {
            notifyComplete();
        }

        @Override
        public void run() {
            // The slot is cleared once performAction returns, which can be before the client's
            // callback has fired.
            super.run();

            if (owner != null) {
                LorvaViaModel.completeAction(owner, this);
            } else {
                getApp().reportIssue(this.getName() + " is completed, but model is null \u2192 model.actionCompleted(this) is not called. It is not by design.");
            }
        }
    }

    public static abstract class FirebaseTokenAction extends ModelAction {

        public final TaggedLogger logger = new TaggedLogger("FirebaseOnNewTokenAction");

        public FirebaseTokenAction(LorvaViaClient keyApi) {
            // The action has no owner, so when run finishes it takes the reportIssue branch.
            super("FirebaseOnNewTokenAction", keyApi, null);
        }

        @Override
        public Notification2 createNotifier() {
            return new Notification2("FirebaseOnNewTokenAction->notify") {
                @Override
                public void run() {
                    // do nothing
                }
            };
        }

        public void onNewToken(String token) {
            // A new token triggers a forced report at once, with the token as its model id.
            executeNow(token, logger);
        }

    }
}
