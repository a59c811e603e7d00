/*
 * Keeps one shared holder for the trading default account and the server round trips that read or
 * change it. getDefaultAccount creates that holder only when the preferred-account feature is on
 * and the allocation holder is not single-account. fetchAccount and setAccount send get or set
 * messages through Control and keep the pending request, so repeat calls join its callback list.
 * The processor's onSuccess or onFailure replaces currentAccount, posts results to the UI thread
 * and clears the pending request. resolveAccount picks between the cached account and one carried
 * by order rules by timestamp, and reset drops everything, including the shared instance.
 */
package shared.app;

import account.Account;
import account.AccountCommand;
import account.AccountCommandProcessor;
import account.AccountRequests;
import account.AllocationDataHolder;

import control.AllowedFeatures;
import control.Control;

import text.CoreUtils;
import text.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import fix.message.ActionContext;
import messages.MessageFields;

import orders.OrderRulesResponse;
import orders.OrderRules;

import fix.tag.FieldTags;

import utils.BaseLogger;
import utils.BackPressAction;
import utils.ConditionsSubscription;
import utils.MarginPair;
import utils.MessageUtils;
import utils.StringCallback;

public class DefaultTradeAccountManager {
    /**
     * Null until getDefaultAccount finds the feature conditions met, and set back to null by reset
     * so the conditions are checked again.
     */
    public static final AtomicReference<DefaultTradeAccountManager> INSTANCE = new AtomicReference<>(null);
    /**
     * Triple of account, confirmation flag and fetch time; a null flag reads as false and a null
     * time as -1.
     */
    public static class DefaultAccount extends ConditionsSubscription<Account, Boolean, Long> {
        public DefaultAccount(Account account, Boolean requiresAdditionalConfirmation, Long accountTime) {
            super(account, requiresAdditionalConfirmation, accountTime);
        }

        public Account getAccount() {
            return getFirst();
        }

        public boolean isConfirmationRequired() {
            return MessageUtils.boolOrDefault(getSecond(), false);
        }

        /**
         * True for every instance except DEFAULT_ACCOUNT, whose override returns false;
         * fetchAccount uses this to decide whether a server fetch is needed. An account built from
         * a blank or unknown allocation id still counts as valid.
         */
        public boolean isValid() {
            return true;
        }

        public long getTimestamp() {
            return MessageUtils.longOrDefault(getThird(), -1);
        }
    }

    /**
     * Pairs a sent request id with the processor that will handle its reply; both getters throw
     * NullPointerException if the value was null.
     */
    public static class DefaultAccountRequest extends MarginPair<String, BaseAccountGetOrSetProcessor> {
        public DefaultAccountRequest(String requestId, BaseAccountGetOrSetProcessor processor) {
            super(requestId, processor);
        }

        public String getRequestId() {
            return Objects.requireNonNull(getFirst());
        }
        public BaseAccountGetOrSetProcessor getProcessor() {
            return Objects.requireNonNull(getSecond());
        }
    }

    /**
     * Sentinel with Account.NONE, no confirmation, time -1 and isValid false; it marks that no
     * server answer is cached.
     */
    public static final DefaultAccount DEFAULT_ACCOUNT = new DefaultAccount(Account.NONE, false, -1L) {
        @Override
        public boolean isValid() {
            return false;
        }
    };
    public final Logger logger = new BaseLogger("DefaultTradeAccountManager");
    /**
     * Replaced by each server answer, reset to DEFAULT_ACCOUNT on failure, refresh and reset.
     */
    public DefaultAccount currentAccount = DEFAULT_ACCOUNT;
    /**
     * Set to the wall-clock time by refresh and back to -1 by reset; it takes part in the
     * timestamp comparison in resolveAccount.
     */
    public long lastRefreshTime = -1;
    /**
     * Non-null while a get request is in flight; the processor's finish clears it after the reply.
     */
    public DefaultAccountRequest getRequest;
    public DefaultAccountRequest setRequest;
    /**
     * Account asked for by the in-flight set request, compared so a repeated set for the same
     * account joins it instead of sending again.
     */
    private Account setRequestAccount;

    public DefaultTradeAccountManager() {
    }

    /**
     * updateAndGet may apply ensureInstance more than once under contention, which only builds a
     * throwaway instance. When the conditions fail, the null result is wrapped by ofNullable.
     */
    public static BackPressAction getDefaultAccount() {
        return BackPressAction.ofNullable(INSTANCE.updateAndGet(DefaultTradeAccountManager::ensureInstance));
    }

    /**
     * An existing instance is always kept; a new one is built only when none exists and both
     * feature checks pass, otherwise the input, possibly null, is returned.
     */
    public static DefaultTradeAccountManager ensureInstance(DefaultTradeAccountManager currentInstance) {
        return currentInstance == null &&
                AllowedFeatures.isPreferredAccountEnabled() &&
                !Control.getInstance().getAllocationHolder().isSingleAccount()
                ? new DefaultTradeAccountManager() : currentInstance;
    }

    /**
     * Pending get and set ids are passed to forwardToDispatcher before the cache is cleared and
     * the shared instance dropped.
     */
    public void reset() {
        Control control = Control.getInstance();

        DefaultAccountRequest getRequest = this.getRequest;
        if (getRequest != null) {
            control.forwardToDispatcher(getRequest.getRequestId());
        }

        DefaultAccountRequest setRequest = this.setRequest;
        if (setRequest != null) {
            control.forwardToDispatcher(setRequest.getRequestId());
        }
        currentAccount = DEFAULT_ACCOUNT;
        lastRefreshTime = -1;
        INSTANCE.set(null);
    }

    /**
     * accountTime is the newest of the response timestamp (-1 if absent), lastRefreshTime and the
     * cached account's time. Example: response 500, refresh 300, cached 400 gives 500, the filter
     * matches and an account is built from the rules. With cached 600 instead, 600 wins, the
     * filter fails and currentAccount is returned. All three at -1 return DEFAULT_ACCOUNT.
     */
    public DefaultAccount resolveAccount(BackPressAction<OrderRulesResponse> requestId) {
        long accountTime = Math.max(
                requestId.map(OrderRulesResponse::getTimestamp).orElse(-1L),
                Math.max(lastRefreshTime, currentAccount.getTimestamp())
        );
        if (accountTime == -1) return DEFAULT_ACCOUNT;

        // The rules are used only when the response itself supplied the newest timestamp.
        OrderRules rules = requestId.filter(it -> matchesOrderId(accountTime, it)).map(OrderRulesResponse::getPriceIncrementRules).orElse(null);
        if (rules != null) {
            return new DefaultAccount(rules.getAllocationData(), rules.isDefaultAccountDifferent(), accountTime);
        }
        return currentAccount;
    }

    /**
     * True only when the response timestamp equals orderId exactly.
     */
    public static boolean matchesOrderId(long orderId, OrderRulesResponse rulesExtractor) {
        return rulesExtractor.getTimestamp() == orderId;
    }

    /**
     * A server fetch happens when useOnlyFresh is set or nothing valid is cached; otherwise the
     * callback gets the cached account at once on the calling thread.
     */
    public void fetchAccount(BackPressAction<StringCallback> callback, boolean useOnlyFresh) {
        if (useOnlyFresh || !currentAccount.isValid()) {
            if (getRequest != null){
                // The cast holds because getRequest is only ever built around an
                // AccountGetProcessor.
                callback.ifPresent(((AccountGetProcessor) getRequest.getProcessor())::addCallback);
                return;
            }

            BaseAccountGetOrSetProcessor processor = new AccountGetProcessor(callback);
            Control control = Control.getInstance();
            String requestId = control.sendMessage(AccountRequests.createGetDefaultAccount(), new AccountCommand(processor));
            // A null request id means the message was not sent; onFailure then resets
            // currentAccount and fails the callback through the UI thread.
            if (requestId != null) {
                getRequest = new DefaultAccountRequest(requestId, processor);
            } else {
                processor.onFailure("Can't send get request");
            }

            return;
        }
        callback.ifPresent(this::sendCurrentAccount);
    }

    public final void sendCurrentAccount(StringCallback callback) {
        callback.onResult(currentAccount);
    }

    public final void sendAccountObject(StringCallback callback) {
        callback.onResult(BackPressAction.ofNullable(currentAccount.getAccount()));
    }

    public final void sendAccountOptional(StringCallback callback) {
        callback.onResult(BackPressAction.ofNullable(currentAccount.getAccount()));
    }

    /**
     * Clearing the cache first makes fetchAccount send a request; with a get already in flight it
     * sends nothing new, and the empty callback adds no listener.
     */
    public void refresh() {
        currentAccount = DEFAULT_ACCOUNT;
        lastRefreshTime = System.currentTimeMillis();
        fetchAccount(BackPressAction.empty(), true);
    }

    /**
     * Asking for the account already cached answers at once with no request. A repeat set for the
     * account in flight adds the callback to that processor and also answers it right now with the
     * cached account, so that callback gets two results.
     */
    public void setAccount(BackPressAction<Account> requestId, BackPressAction<StringCallback> callback) {
        DefaultAccountRequest setRequest = this.setRequest;
        Account request = requestId.orElse(null);
        if (CoreUtils.objectsEqual(currentAccount.getAccount(), request)) {
            callback.ifPresent(this::sendAccountObject);
            return;
        }

        if (setRequest != null) {
            if (CoreUtils.objectsEqual(setRequestAccount, request)) {
                callback.ifPresent(((AccountSetProcessor) setRequest.getProcessor())::addCallback);
                callback.ifPresent(this::sendAccountOptional);
                return;
            }

            // A set for a different account forwards the old request id to the dispatcher before a
            // new set is sent.
            Control control = Control.getInstance();
            control.forwardToDispatcher(setRequest.getRequestId());
        }

        BaseAccountGetOrSetProcessor processor = new AccountSetProcessor(callback);
        Control control = Control.getInstance();
        String requestId2 = control.sendMessage(AccountRequests.createSetDefaultAccount(requestId), new AccountCommand(processor));
        if (requestId2 != null) {
            // setRequestAccount changes only when the message was sent, so a failed send keeps
            // comparing against the previous in-flight account.
            this.setRequest = new DefaultAccountRequest(requestId2, processor);
            this.setRequestAccount = request;
        } else {
            processor.onFailure("Can't send set request");
        }
    }

    /**
     * Inner class, so replies write the manager's currentAccount directly. Both final outcomes
     * replace the cache, deliver to pending callbacks, then call finish, which clears the matching
     * request field.
     */
    public abstract class BaseAccountGetOrSetProcessor implements AccountCommandProcessor {
        public abstract void applyAccount(DefaultAccount currentAccount);
        public abstract void finish();

        public abstract List<StringCallback> getPending();

        @Override
        public final void onFailure(String reason) {
            logger.err(".BaseAccountGetOrSetProcessor.fail Set default account failed. Reason: " + reason);
            currentAccount = DEFAULT_ACCOUNT;
            deliverResult(currentAccount, BackPressAction.of(CoreUtils.sanitize(reason)));
            finish();
        }

        @Override
        public final void onSuccess(ActionContext context) {
            MessageFields fields = context.getFields();
            // A blank allocation id leaves the account null; an unknown one is logged and also
            // stays null. A missing confirmation flag later reads as false.
            String allocationId = FieldTags.ALLOCATION_ID.getString(fields);
            Boolean requiresConfirmation = FieldTags.CONFIRMATION_REQUIRED.getBoolean(fields);
            logger.log(".BaseAccountGetOrSetProcessor.onOk Server returned default account with allocation id: " + allocationId);

            Account account = null;
            if (CoreUtils.isNotBlank(allocationId)) {
                account = AllocationDataHolder.findAccountByIdOrName(allocationId);
                if (account == null) {
                    logger.err(".m_commandProcessor.onOk account for allocation id: " + allocationId + " was not found");
                }
            }
            currentAccount = new DefaultAccount(account, requiresConfirmation, System.currentTimeMillis());
            deliverResult(currentAccount, BackPressAction.empty());
            finish();
        }

        /**
         * The pending list is captured now, but callbacks run later on the UI thread; since finish
         * runs right after this call, a new request started in between gets its own processor and
         * list. With a failure reason each callback gets onFailure, otherwise applyAccount runs,
         * and the list is emptied afterwards.
         */
        public void deliverResult(DefaultAccount currentAccount, BackPressAction<String> errorHandler) {
            List<StringCallback> pending = getPending();
            BaseTwsPlatform.runOnUiThread(() -> {
                errorHandler.ifPresentOrElse(
                        failReason -> pending.forEach(callback -> callback.onFailure(failReason)),
                        () -> applyAccount(currentAccount)
                );
                pending.clear();
            });
        }
    }

    /**
     * Get callbacks receive the whole DefaultAccount, including the confirmation flag and time.
     */
    public class AccountGetProcessor extends BaseAccountGetOrSetProcessor {
        public final List<StringCallback> callbacks = new LinkedList<>();
        public AccountGetProcessor(BackPressAction<StringCallback> callback) {
            callback.ifPresent(this::addCallback);
        }

        @Override
        public void applyAccount(DefaultAccount currentAccount) {
            callbacks.forEach(callback -> sendAccountTo(currentAccount, callback));
        }

        private void sendAccountTo(DefaultAccount account, StringCallback callback) {
            callback.onResult(account);
        }

        @Override
        public void finish() {
            setGetRequest(null);
        }

        @Override
        public List<StringCallback> getPending() {
            return callbacks;
        }

        public void addCallback(StringCallback callback) {
            callbacks.add(callback);
        }
    }

    /**
     * Set callbacks receive only the Account, wrapped by ofNullable, so a null account arrives as
     * an empty value.
     */
    public class AccountSetProcessor extends BaseAccountGetOrSetProcessor {

        public final List<StringCallback> callbacks = new LinkedList<>();
        public AccountSetProcessor(BackPressAction<StringCallback> callback) {
            callback.ifPresent(this::addCallback);
        }

        @Override
        public void applyAccount(DefaultAccount currentAccount) {
            callbacks.forEach(callback -> sendAccountTo(currentAccount, callback));
        }

        private void sendAccountTo(DefaultAccount account, StringCallback callback) {
             callback.onResult(BackPressAction.ofNullable(account.getAccount()));
        }

        @Override
        public void finish() {
            setSetRequest(null);
        }

        @Override
        public List<StringCallback> getPending() {
            return callbacks;
        }

        public void addCallback(StringCallback callback) {
            callbacks.add(callback);
        }
    }

    private void setSetRequest(DefaultAccountRequest setRequest) {
        this.setRequest = setRequest;
    }


    private void setGetRequest(DefaultAccountRequest getRequest) {
        this.getRequest = getRequest;
    }
}
