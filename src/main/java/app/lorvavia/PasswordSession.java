/*
 * Drives a two-step password read. requestChallenge runs RequestChallengeAction, which stores a
 * ChallengeResult in challengeRef, and requestPasswordFor runs RequestPasswordAction with a
 * challenge and stores a PasswordResult in passwordRef. Each action's notifier hands its stored
 * result to the ChallengeListener, and setListener replays anything pending, so results that
 * arrive while no listener is set wait for one. A successful password result starts a five-minute
 * lockout timer whose expiry raises clearPasswordFlag and asks the listener to clear the password.
 * requestPassword separately runs a PasscodeGenerator and routes its result through
 * dispatchChallengeResult.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import android.os.CountDownTimer;

import common.AppSettings;
import common.ErrorModel;
import common.PasswordHolder;

import lorvavia.impl.EnableResult;
import lorvavia.impl.ResultCallback;
import lorvavia.impl.SessionCallback;

import ibk.seamless.PasscodeGenerator;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification2;

public class PasswordSession extends LorvaViaModel {

    /**
     * Receives every kind of result this session produces; all but onClearPassword may be called
     * with null when setListener flushes and nothing is pending, while onClearPassword fires only
     * once clearPasswordFlag is set.
     */
    public interface ChallengeListener {
        void onChallengeResult(PasscodeGenerator.GenerateResult challengeResult);
        void onChallengeReady(ChallengeResult result);
        void onPasswordResult(PasswordResult result);
        void onClearPassword();
    }

    public PasswordSession(ModelRegistry context, String id) {
        super(context, id);
    }

    @Override
    public void cancelPendingCallback() {
        // The lockout timer is cancelled before the base class cancels its work, so its onFinish
        // cannot later raise clearPasswordFlag for this session.
        cancelLockout();
        super.cancelPendingCallback();
    }

    public class ChallengeResult extends LorvaViaModel.ActionResult {
        public final ErrorModel challengeValue;
        public final String sessionId;
        /**
         * The success form keeps the session id returned with the challenge, which need not match
         * the one sent; the error form leaves both fields null, and getChallenge reads
         * challengeValue, which only the success form sets.
         */
        public ChallengeResult(String challenge, String sessionId) {
            this.challengeValue = new ErrorModel(challenge);
            this.sessionId = sessionId;
        }
        public ChallengeResult(KeyCallbackError error) {
            super(error);
            this.challengeValue = null;
            this.sessionId = null;
        }
        public String getChallenge() { return challengeValue.get(); }
    }

    public static String tag = registerId("NPWD");

    @Override
    public String getModelName() { return tag; }


    /**
     * Holds the last generator result while no listener is registered; it is cleared once a
     * listener has received it.
     */
    public PasscodeGenerator.GenerateResult challengeResult;
    /**
     * Pending results are taken with getAndSet(null), so each stored result is handed out at most
     * once even if dispatch runs on more than one thread.
     */
    public final AtomicReference<ChallengeResult> challengeRef = new AtomicReference<>();
    public final AtomicReference<PasswordResult> passwordRef = new AtomicReference<>();
    public CountDownTimer lockoutTimer;
    /**
     * Set only when the lockout expires and never reset in this class, so afterwards every
     * setListener or dispatchClearPassword call repeats onClearPassword.
     */
    public boolean clearPasswordFlag;

    public ChallengeListener listener;
    public static final long lockoutMillis = TimeUnit.MINUTES.toMillis(5); // lockout for 5 minutes


    public void setListener(ChallengeListener listener) {
        // A refused registration is only logged and leaves any previous listener in place.
        if(isPlatformNotReady()) {
            logger.error("Attempt to register to deactivated model!" + getModelState());
            return;
        }

        this.listener = listener;
        if (listener != null) {
            // Each dispatcher runs once on registration to hand over what arrived without a
            // listener; the stored field is passed back in because dispatchChallengeResult both
            // stores and delivers.
            dispatchChallengeResult(challengeResult);

            dispatchChallengeRequest();
            dispatchPasswordResult();
            dispatchClearPassword();
        }
    }

    public final void cancelLockout() {
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
            lockoutTimer = null;
        }
    }

    public class LockoutTimer extends CountDownTimer {

        public LockoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        /**
         * The lockout's only effect is here at the end; ticks do nothing.
         */
        @Override
        public void onFinish() {
            clearPasswordFlag = true;
            dispatchClearPassword();
        }
    }

    public final void startLockout(long lockoutMillis) {
        // Cancelling first means a second successful password restarts the full period instead of
        // running two timers.
        cancelLockout();
        // Using the whole duration as the tick interval means no useful ticks occur; for 300000 ms
        // the timer simply reaches onFinish after five minutes.
        lockoutTimer = new LockoutTimer(lockoutMillis, lockoutMillis);
        lockoutTimer.start();
    }


    public class RequestChallengeAction extends LorvaViaModel.AsyncAction {
        public final String sessionId;

        public RequestChallengeAction(LorvaViaClient lorvaViaClient, String sessionId) {
            super("RequestChallengeAction", lorvaViaClient);
            this.sessionId = sessionId;
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("RequestChallengeAction notify") {@Override public void run() {dispatchChallengeRequest();}};
        }

        @Override
        public void performAction(LorvaViaClient lorvaViaClient) {
            logger.info("RequestChallengeAction started; sessionId = " + sessionId, true);

            SessionCallback callback = new SessionCallback() {
                @Override
                public void onData(String challenge, String newSessionId) {
                    logger.info("***RequestChallengeAction success", true);
                    // The result is stored before notifyComplete, so it is already in challengeRef
                    // when completion is signalled and dispatchChallengeRequest runs.
                    challengeRef.set( new ChallengeResult(challenge, newSessionId) );
                    notifyComplete();
                }
                @Override
                public void onFail(KeyCallbackError error) {
                    logger.error("***RequestChallengeAction fail*** error: " + error);
                    challengeRef.set( new ChallengeResult(error) );
                    notifyComplete();
                }
            };

            lorvaViaClient.initDataRead(
                    AppSettings.config().extLogEnabled(), sessionId, callback);
        }
    }


    public class RequestPasswordAction extends LorvaViaModel.AsyncAction {
        public final ErrorModel challenge;

        public RequestPasswordAction(LorvaViaClient lorvaViaClient, ErrorModel challenge) {
            super("RequestPasswordAction", lorvaViaClient);
            this.challenge = challenge;
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("RequestPasswordAction notify") {@Override public void run() { dispatchPasswordResult(); }};
        }

        @Override
        public void performAction(LorvaViaClient lorvaViaClient) {
            logger.info("RequestPasswordAction started", true);

            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(EnableResult result) {
                    logger.info("***RequestPasswordAction success", true);
                    passwordRef.set( new PasswordResult(result.password) );
                    notifyComplete();
                }
                @Override
                public void onFail(KeyCallbackError error) {
                    logger.error("***RequestPasswordAction fail*** error: " + error);
                    passwordRef.set( new PasswordResult(error) );
                    notifyComplete();
                }
            };

            // The challenge text is read from its holder only when the action runs, not when it
            // was created.
            lorvaViaClient.completeDataRead2(
                    AppSettings.config().extLogEnabled(), challenge.get(), callback);

        }
    }


    public class PasswordResult extends LorvaViaModel.ActionResult {

        public final PasswordHolder password;

        public PasswordResult(String password) {
            this.password = new PasswordHolder(password);
        }
        public PasswordResult(KeyCallbackError error) {
            super(error);
            this.password = null;
        }

        public PasswordHolder getPassword() {
            return password;
        }
    }


    public final void dispatchPasswordResult() {
        if(listener != null) {
            // Because the result is taken out, a second dispatch without a new result delivers
            // null and starts no lockout.
            PasswordResult result = passwordRef.getAndSet(null);
            // A result without an error starts the 5 minute lockout before the listener is told.
            if(result != null && ! result.hasError()) {
                startLockout(lockoutMillis);
            }
            listener.onPasswordResult(result);
        } else {
            // Without a listener the result stays in passwordRef for setListener to deliver later;
            // only a log line is written.
            if(passwordRef.get() != null)
                logger.info("notifyRequestPasswordResult notification skipped due to missing listener."
                        + getModelState(), true);
        }
    }


    public final void dispatchChallengeRequest() {
        if(listener != null) {
            listener.onChallengeReady(challengeRef.getAndSet(null));
        } else {
            if(challengeRef.get() != null)
                logger.info("notifyRequestChallengeResult notification skipped due to missing listener."
                        + getModelState(), true);
        }
    }


    public final void dispatchChallengeResult(PasscodeGenerator.GenerateResult result) {
        // The result is stored first and cleared only after a listener got it, so with no listener
        // it survives for setListener; a null result is still passed to a present listener.
        this.challengeResult = result;
        if(listener != null) {
            listener.onChallengeResult(result);
            challengeResult = null;
        } else {
            if(result != null)
                logger.info("notifyChallengeResult notification skipped due to missing listener."
                        + getModelState(), true);
        }
    }

    public final void dispatchClearPassword() {
        if(listener != null) {
            // Nothing is sent before the lockout has expired, and the flag is not cleared here.
            if(clearPasswordFlag)
                listener.onClearPassword();
        } else {
            if(clearPasswordFlag)
                logger.info("notifyClearPassword notification skipped due to missing listener."
                        + getModelState(), true);
        }
    }

    public void requestPassword(String publicKey, String challenge) {
        // A generated result goes through dispatchChallengeResult so it is kept when no listener
        // is set, while an error string goes to executeOnSelf instead of the listener.
        new PasscodeGenerator(getKeyApi(), publicKey, challenge, false, new PasscodeGenerator.GenerateCallback() {

            @Override
            public String getChallengeText() { return getModelName(); }

            @Override
            public void onGenerated(PasscodeGenerator.GenerateResult result) {
                dispatchChallengeResult(result);
            }

            @Override
            public void onError(String error) {
                executeOnSelf(error, false);
            }
        }).start();
    }


    public void requestChallenge(String sessionId) {
        // Only the challenge step opens a model transaction; requestPasswordFor starts its action
        // without one and takes an ErrorModel, the same type as a ChallengeResult's
        // challengeValue.
        startModelTransaction();

        new RequestChallengeAction(getKeyApi(), sessionId).start();
    }

    public void requestPasswordFor(ErrorModel challenge) {
        new RequestPasswordAction(getKeyApi(), challenge).start();
    }
}
