/*
 * Runs four kinds of server actions for direct debit requests: a paged list, a lookup by id
 * started by cancel, a details check started by confirm, and an authorize or deny call. Each
 * action gets a listener whose result callback stores the outcome in one AtomicReference per kind.
 * Its refresh or completion callback then pushes that stored value to every registered
 * TransactionListener. A listener added later receives the stored values at once, which may be
 * null. Authorize results are taken out when delivered, while the other three stay until replaced.
 */
package app.directdebit;

import AlvoVik.KeyCallbackError;

import android.util.ArraySet;

import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;
import app.key.KeyErrorInfo;
import settings.IbKeySettings;
import app.directdebit.AuthorizeDenyRequestAction.AuthorizeDenyListener;
import app.directdebit.AuthorizeDenyRequestAction.AuthorizeDenyResult;
import app.directdebit.GetRequestByIdAction.GetRequestByIdListener;
import app.directdebit.GetRequestByIdAction.GetRequestByIdResult;
import app.directdebit.GetRequestsAction.GetRequestsListener;
import app.directdebit.GetRequestsAction.GetRequestsResult;
import common.ErrorModel;
import lorvavia.LorvaViaPlatformAccessor;
import lorvavia.check.CheckDetailsByIdAction;
import lorvavia.check.CheckDetailsByIdAction.CheckDetailsListener;
import lorvavia.check.CheckDetailsByIdAction.CheckDetailsResult;

import java.util.concurrent.atomic.AtomicReference;

public class TransactionRequestManager extends LorvaViaModel {
    /**
     * Registered once when the class loads; getModelName returns it, and every action listener's
     * tag or name reports it.
     */
    public static String transactionType = LorvaViaModel.registerId("DD");

    /**
     * Set semantics: adding the same listener twice keeps one entry. The set is a raw type, so the
     * notify loops cast it.
     */
    public final ArraySet listeners = new ArraySet(2);
    /**
     * Latest result for each action kind, written from the action callbacks and read by the notify
     * methods and addListener.
     */
    public AtomicReference processResultRef = new AtomicReference();
    public AtomicReference cancelResultRef = new AtomicReference();
    public AtomicReference confirmResultRef = new AtomicReference();
    public AtomicReference authorizeResultRef = new AtomicReference();

    public TransactionRequestManager(ModelRegistry registry, String id) {
        super(registry, id);
    }

    public void addListener(TransactionListener listener) {
        listeners.add(listener);
        // Notify the new listener about the latest results.
        listener.onProcessResult((GetRequestsResult) processResultRef.get());
        listener.onCancelResult((GetRequestByIdResult) cancelResultRef.get());
        listener.onConfirmResult((CheckDetailsResult) confirmResultRef.get());
        listener.onAuthorizeResult((AuthorizeDenyResult) authorizeResultRef.get());
    }

    public boolean authorize(boolean isAuthorize, ParentTransaction rootAggregate, ErrorModel errorModel) {
        // Unlike the other actions, authorize always starts a model transaction and does not clear
        // its previous result before running.
        startModelTransaction();
        return setModelRunning(new AuthorizeDenyRequestAction(getKeyApi(), isAuthorize, rootAggregate,
                errorModel, this, new AuthorizeDenyListener() {
            @Override
            public String getTag() {
                return getModelName();
            }

            @Override
            public void refresh() {
                notifyAuthorizeListeners();
            }

            @Override
            public void onResult(AuthorizeDenyResult result) {
                // Stored here and delivered on refresh, where notifyAuthorizeListeners takes it
                // out.
                authorizeResultRef.set(result);
            }

            @Override
            public void onMessage(String msg) {
                executeOnSelf(msg, false);
            }
        }));
    }

    public String getTitle() {
        return getKeyApi().getString(IbKeySettings.isExtLogEnabled());
    }

    public boolean confirm(long requestId, ErrorModel errorModel) {
        // A model transaction is started only when an ErrorModel is supplied; cancel and process
        // follow the same rule.
        if (errorModel != null) {
            startModelTransaction();
        }
        CheckDetailsByIdAction action = new CheckDetailsByIdAction(getKeyApi(), requestId, errorModel, this, new CheckDetailsListener() {
            @Override
            public String getName() {
                return getModelName();
            }

            @Override
            public void onComplete() {
                notifyConfirmListeners();
            }

            @Override
            public void setResult(CheckDetailsResult result) {
                confirmResultRef.set(result);
            }

            @Override
            public void onMessage(String msg) {
                executeOnSelf(msg, false);
            }
        });
        // Clear the last result before starting the action.
        confirmResultRef.set(null);
        return setModelRunning(action);
    }

    public boolean cancel(long requestId, ErrorModel errorModel) {
        if (errorModel != null) {
            startModelTransaction();
        }
        // The id lookup is what cancel starts; its result is kept in cancelResultRef and delivered
        // as onCancelResult.
        GetRequestByIdAction action = new GetRequestByIdAction(
                getKeyApi(),
                requestId,
                errorModel,
                this,
                new GetRequestByIdListener() {
                    @Override
                    public String getTag() {
                        return getModelName();
                    }

                    @Override
                    public void refresh() {
                        GetRequestByIdResult lastResult = (GetRequestByIdResult) cancelResultRef.get();
                        notifyCancelListeners();
                    }

                    @Override
                    public void onMessage(String msg) {
                        executeOnSelf(msg, false);
                    }

                    @Override
                    public void onResult(GetRequestByIdResult result) {
                        cancelResultRef.set(result);
                    }
                });
        // Clear the last result before starting the action.
        cancelResultRef.set(null);
        return setModelRunning(action);
    }

    public boolean process(int offset, int limit, ErrorModel errorModel) {
        if (errorModel != null) {
            startModelTransaction();
        }
        // process does not clear processResultRef first, so a listener added during the run still
        // receives the previous page.
        GetRequestsAction action = new GetRequestsAction(getKeyApi(), offset, limit, errorModel, this,
                new GetRequestsListener() {
            @Override
            public String getTag() {
                return getModelName();
            }

            @Override
            public void refresh() {
                notifyProcessListeners();
            }

            @Override
            public void onMessage(String msg) {
                executeOnSelf(msg, false);
            }

            @Override
            public void onResult(GetRequestsResult result) {
                processResultRef.set(result);
            }
        });
        return setModelRunning(action);
    }

    public final void notifyAuthorizeListeners() {
        // getAndSet hands the result to this round of listeners and empties the slot in one step,
        // so a later addListener or refresh sees null instead of a repeat.
        AuthorizeDenyResult ref = (AuthorizeDenyResult) authorizeResultRef.getAndSet(null);
        for (TransactionListener listener : (ArraySet<TransactionListener>) listeners) {
            listener.onAuthorizeResult(ref);
        }
    }

    public final void notifyConfirmListeners() {
        // Read without clearing, so later listeners and later refreshes see the same result until
        // the next confirm clears it.
        CheckDetailsResult ref = (CheckDetailsResult) confirmResultRef.get();
        for (TransactionListener listener : (ArraySet<TransactionListener>) listeners) {
            listener.onConfirmResult(ref);
        }
    }

    public final void notifyCancelListeners() {
        GetRequestByIdResult ref = (GetRequestByIdResult) cancelResultRef.get();
        for (TransactionListener listener : (ArraySet<TransactionListener>) listeners) {
            listener.onCancelResult(ref);
        }
    }

    public final void notifyProcessListeners() {
        GetRequestsResult ref = (GetRequestsResult) processResultRef.get();
        for (TransactionListener listener : (ArraySet<TransactionListener>) listeners) {
            listener.onProcessResult(ref);
        }
    }

    /**
     * The authenticator's web session is open (its session id is stored by the platform accessor;
     * cancelPendingCallback clears it), so a request needs no PIN.
     */
    public boolean hasActiveSession() {
        return accessor.getValue(LorvaViaPlatformAccessor.KEY_SESSION_ID) != null;
    }

    public void removeListener(TransactionListener listener) {
        listeners.remove(listener);
    }

    public void transferListeners(TransactionRequestManager another) {
        // Iterates a copy of the other manager's listeners, so a listener that removes or re-adds
        // itself in onStop2 or onHostStart does not disturb the loop. Each listener is stopped and
        // then started again, in that order.
        for (TransactionListener l : new ArraySet<TransactionListener>(another.listeners)) {
            l.onStop2();
            l.onHostStart();
        }
    }

    @Override
    public void cancelPendingCallback() {
        // Cancel only once no listeners are attached.
        if (listeners.isEmpty()) {
            super.cancelPendingCallback();
        }
    }

    @Override
    public String getModelName() {
        return transactionType;
    }

    /**
     * Callbacks from this manager; each result method may receive null when no result is stored.
     */
    public interface TransactionListener {
        void onStop2();

        void onHostStart();

        void onProcessResult(GetRequestsResult result);
        void onCancelResult(GetRequestByIdResult result);
        void onConfirmResult(CheckDetailsResult result);
        void onAuthorizeResult(AuthorizeDenyResult result);
    }

    /**
     * Base for action results that can tell the missing-session error apart from other failures.
     */
    public abstract static class SessionErrorCallback extends LorvaViaModel.ActionResult {

        public SessionErrorCallback(KeyCallbackError error) {
            super(error);
        }

        public SessionErrorCallback() {
        }

        public boolean isDirectDebitNoSession() {
            // True only when an error is present and its code is DIRECT_DEBIT_NO_EXISTING_SESSION;
            // any other error, or none, gives false.
            KeyErrorInfo result = getError();
            return result != null
                    && result.getError() == KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION;
        }
    }
}
