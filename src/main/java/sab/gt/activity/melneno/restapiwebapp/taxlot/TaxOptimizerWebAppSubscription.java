/*
 * Runs a REST web app tied to one account and lets the user switch accounts from a chooser only
 * after the web app agrees to close its session. A chooser pick is stored in requestedAccount, the
 * chooser is disabled, and a back press is sent, which marks the close-session state REQUESTED.
 * The web app's "cancel" reply then exits the activity, applies the requested account and reloads,
 * or rolls the chooser back. A reply that arrives with no activity is kept in pendingMessage and
 * replayed on the next tab attach, and onInitialize and onRelease reset the handshake state.
 */
package sab.gt.activity.melneno.restapiwebapp.taxlot;

import android.app.Activity;
import android.widget.Toast;

import text.CoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

import account.Account;
import account.AccountListener;

import app.compat.AndroidResources;

import app.activity.base.ActivityHost;
import app.activity.base.IAccountChooserProvider;
import app.activity.webdriver.BackPressMessage;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.component.AccountChoicerView;
import app.shared.util.CardMasking;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.MessageUtils;
import utils.StringHelper;
import utils.UrlParams;

import webdriver.RestWebAppType;

public class TaxOptimizerWebAppSubscription extends RestWebAppSubscription {
    /**
     * Calls handleAccountChange; registered on the chooser in onAttachTab and removed in onUnbind,
     * and rollbackAccount detaches it for a moment.
     */
    public final AccountListener accountListener;
    public final boolean accountChooserEnabled;
    /**
     * Close-session handshake state: INITIAL after initialize, release or rollback, REQUESTED once
     * a back press is sent, EXIT_ALLOWED when the web app permits leaving.
     */
    public CloseSessionDialogState closeSessionDialogState;

    // Whether account change events from the account chooser are processed
    public boolean allowAccountChangeEvents = false;
    //Account selected by the user, applied once the web app allows exit
    public Account requestedAccount;
    //Temporary variable to handle early messages sent while activity missing or not ready
    public JSONObject pendingMessage;

    public enum CloseSessionDialogState {
        INITIAL, REQUESTED, EXIT_ALLOWED
    }

    public TaxOptimizerWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params, Account account,
            boolean accountChooserEnabled) {
        super(key, params);
        accountListener = changedAccount -> handleAccountChange(changedAccount);
        setAccount(account);
        this.accountChooserEnabled = accountChooserEnabled;
    }

    /**
     * Acts only when events are allowed and the pick differs from the current account. The account
     * is not switched here: the target is remembered, the chooser is locked against further picks,
     * and a back press asks the web app whether its session may close. processCancelMessage
     * applies the account later.
     */
    private void handleAccountChange(Account changedAccount) {
        if (allowAccountChangeEvents && !CoreUtils.objectsEqual(getAccount(), changedAccount)) {
            AccountChoicerView accountChoicerView = findAccountChoicerView(getFragment());
            if (accountChoicerView != null) {
                accountChoicerView.setEnabled(false);
            }

            requestedAccount = changedAccount;
            ActivityHost host = getFragment();
            if (host != null) {
                WebDrivenFragment fragment = (WebDrivenFragment) host;
                fragment.sendBackPressToWebApp();
            }
        }
    }

    /**
     * Reads the web app's reply from its "data" object; a reply without "data" is ignored.
     * exit=true with no requested account leaves the activity. exit=true with a requested account
     * that differs from the current one applies it and reloads, and exit=true with that account
     * already current is ignored. With exit false, wait=true is ignored, and any other reply rolls
     * the chooser back.
     */
    private void processCancelMessage(JSONObject customData) {
        JSONObject realData = customData.optJSONObject("data");
        if (realData != null) {
            if (realData.optBoolean("exit", false)) {
                if (requestedAccount == null) {
                    if (MessageUtils.hasExtLog()) {
                        MessageUtils.logInfo("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit allowed. "
                                + "CloseSessionDialogState = EXIT_ALLOWED");
                    }
                    // With no chooser request pending, the exit is carried out by replaying the
                    // back press on the activity.
                    exitActivity(CloseSessionDialogState.EXIT_ALLOWED);
                } else if (!CoreUtils.objectsEqual(getAccount(), requestedAccount)) {
                    //Requested account is not applied yet: apply it and reload
                    setAccount(requestedAccount);
                    if (MessageUtils.hasExtLog()) {
                        MessageUtils.logInfo("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit not allowed."
                                + " Account changing");
                    }
                    // setAccount runs first so that currentAccount, which the URL logic reads,
                    // already returns the new account when reloading.
                    reload();
                } //else ignore
            } else if (!realData.optBoolean("wait", false)) {
                // The web app refused to close, so the chooser goes back to the current account
                // and the handshake resets.
                rollbackAccount();
                //cancel exit event
                closeSessionDialogState = CloseSessionDialogState.INITIAL;
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logInfo("TaxOptimizerWebAppSubscription.preProcessCustomSentData account rolled back. "
                            + "CloseSessionDialogState = INITIAL");
                }
            }//else ignore
        }
    }

    @Override
    public SurvivalLevel getSurvivalLevel() {
        return SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Each parameter becomes null when webAppParams is absent; the conid serves as the logic's
        // service id and the title as its symbol.
        return new TaxOptimizerUrlLogic(this, webAppParams != null? webAppParams.getConid() : null,
                webAppParams != null? webAppParams.getTitle() : null,
                webAppParams != null? webAppParams.getCompanyName() : null,
                webAppParams != null? webAppParams.getTradeExecId() : null);
    }

    @Override
    public String getLoggableUrl(String url) {
        // Logged URLs go through the account masking of TaxOptimizerUrlLogic; before urlLogic
        // exists, a fixed text is returned instead of the URL.
        return urlLogic != null ? urlLogic.maskAccount(super.getLoggableUrl(url))
                : "URL was not obfuscated and will not be logged";
    }

    /**
     * Returns null when the host does not provide a chooser, including a null host, since
     * instanceof is false for null.
     */
    public final AccountChoicerView findAccountChoicerView(ActivityHost host) {
        if (host instanceof IAccountChooserProvider) {
            IAccountChooserProvider fragment = (IAccountChooserProvider) host;
            return fragment.getAccountChoicerView();
        }
        return null;
    }

    public CloseSessionDialogState getCloseSessionDialogState() {
        return closeSessionDialogState;
    }

    public void setCloseSessionDialogState(CloseSessionDialogState closeSessionDialogState) {
        this.closeSessionDialogState = closeSessionDialogState;
    }

    /**
     * Logs the URL and every handshake field with the forced flag set.
     */
    public void dumpData() {
        final boolean forced = true;
        MessageUtils.logWithFlag("-------------------- Tax Optimizer subscription data dump start "
                + "--------------------", forced);
        // The query (userid, session and the other SSO parameters) is left out of the forced dump.
        String loggedUrl = urlLogic != null ? getLoggableUrl(urlLogic.getLoadingUrl()) : null;
        // Only the part before '?' is logged, so "path?a=b" is written as "path". When there is no
        // '?', the whole masked URL is written.
        int query = loggedUrl != null ? loggedUrl.indexOf('?') : -1;
        MessageUtils.logWithFlag("Webapp loading URL: " + (urlLogic == null ? "unknown. Logic is unavailable"
                : query < 0 ? loggedUrl : loggedUrl.substring(0, query)), forced);
        MessageUtils.logWithFlag("Current account: " + getAccount(), forced);
        MessageUtils.logWithFlag("Requested account: " + requestedAccount, forced);
        MessageUtils.logWithFlag("Close session dialog state: " + closeSessionDialogState, forced);
        MessageUtils.logWithFlag("Account chooser enabled: " + accountChooserEnabled, forced);
        MessageUtils.logWithFlag("Allow process account change events: " + allowAccountChangeEvents, forced);
        MessageUtils.logWithFlag("-------------------- Tax Optimizer subscription data dump finish "
                + "-------------------", forced);
    }

    @Override
    public BackPressMessage sendBackPress() {
        // Set before delegating, so the next cancel reply is read against REQUESTED and
        // onAttachTab shows the requested account while the handshake is open.
        closeSessionDialogState = CloseSessionDialogState.REQUESTED;
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("TaxOptimizerWebAppSubscription.sendBackPressToWebApp. "
                    + "CloseSessionDialogState = REQUESTED");
        }
        return super.sendBackPress();
    }

    @Override
    public void onInitialize() {
        closeSessionDialogState = CloseSessionDialogState.INITIAL;
        requestedAccount = null;
        // Chooser events are processed only when the chooser is enabled for this subscription.
        allowAccountChangeEvents = accountChooserEnabled;
        super.onInitialize();
    }

    /**
     * Undoes a pending chooser pick. It clears requestedAccount, reselects the current account,
     * re-enables the chooser and shows a toast. The listener is detached while the selection is
     * reset, which keeps this programmatic change away from handleAccountChange. Does nothing when
     * the chooser is disabled, and only logs when the host, activity or view is missing.
     */
    public final void rollbackAccount() {
        if (!accountChooserEnabled) {
            return;
        }
        final boolean enableFeedback = true;
        requestedAccount = null;
        ActivityHost host = getFragment();
        if (host != null) {
            AccountChoicerView accountChoicerView = findAccountChoicerView(host);
            Activity activity = host.getActivity();
            if (activity != null && accountChoicerView != null) {
                accountChoicerView.removeAccounListener(accountListener);
                accountChoicerView.selectedAccount(getAccount());
                accountChoicerView.updateAdapterSelection();
                accountChoicerView.setEnabled(enableFeedback);
                accountChoicerView.addAccounListener(accountListener);
                Toast.makeText(activity, AndroidResources.getString(sab.gt.app.R.string.ACCOUNT_ROLLBACK), Toast.LENGTH_LONG).show();
            } else {
                MessageUtils.logError("TaxOptimizerWebAppSubscription.rollbackAccount can't account rollback. activity "
                        + "is NULL: " + (activity == null) + " view is NULL: " + (accountChoicerView == null));
            }
        } else {
            MessageUtils.logError("TaxOptimizerWebAppSubscription.rollbackAccount can't enabled account rollback. "
                    + "Fragment not found");
        }
    }

    /**
     * The new state is stored before onBackPressed runs, so the back handling already sees it.
     * Nothing happens when there is no activity.
     */
    public final void exitActivity(final CloseSessionDialogState newDialogState) {
        closeSessionDialogState = newDialogState;
        Activity activity = activity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public boolean isReady() {
        // Also waits until an account is set.
        return super.isReady() && getAccount() != null;
    }

    @Override
    public void onUnbind(ActivityHost host) {
        // Mirrors the listener registration done in onAttachTab.
        AccountChoicerView accountChoicerView = findAccountChoicerView(host);
        if (accountChoicerView != null) {
            accountChoicerView.removeAccounListener(accountListener);
        } else {
            MessageUtils.logError("TaxOptimizerWebAppSubscription.postUnbind can't remove account listener. "
                    + "AccountChoicerView is not found");
        }
        super.onUnbind(host);
    }

    @Override
    public BackPressMessage createBackPressMessage() {
        // Builds {"action":"cancel"}, the action that processUrl expects in the web app's reply.
        // Returns null if building the JSON fails.
        JSONObject message = new JSONObject();
        try {
            message.put("action", "cancel");
            return new BackPressMessage(message.toString());
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("WebDrivenSubscription.backPressMessage: " + e, e);
        }

        return null;
    }

    @Override
    public String processUrl(JSONObject customData, String action) {
        // Every path of this method returns null, whether the action is handled locally, is
        // "cancel" or is unknown.
        if (handleUrlLocally(action)) {
            return null;
        }

        if (CoreUtils.stringsEqual(action, "cancel")) {
            if (MessageUtils.hasExtLog()) {
                MessageUtils.logInfo("TaxOptimizerWebAppSubscription.preProcessCustomSentData CANCEL action processing");
            }
            // Cancel handling touches views and toasts, so it runs on the UI thread. Without an
            // activity the data is parked in pendingMessage for onAttachTab.
            Activity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(() -> processCancelMessage(customData));
            } else {
                //can't process CANCEL message now. Will be processed in onAttachTab
                pendingMessage = customData;
                MessageUtils.logInfo("TaxOptimizerWebAppSubscription.preProcessCustomSentData can't process cancel action. "
                        + "activity is null. Message delayed");
            }
        } else {
            MessageUtils.logError(String.format("TaxOptimizerWebAppSubscription.preProcessCustomSentData: unknown action \"%s\"(%s)",
                    action, customData));
        }

        return null;
    }

    @Override
    public void onAttachTab(ActivityHost host) {
        if (accountChooserEnabled) {
            AccountChoicerView accountChoicerView = findAccountChoicerView(host);
            if (accountChoicerView != null) {
                // While a back press is outstanding for a chooser pick, the chooser keeps showing
                // the requested account across reattaching. Otherwise it shows the current
                // account, if one is set.
                if (closeSessionDialogState == CloseSessionDialogState.REQUESTED && requestedAccount != null) {
                    accountChoicerView.selectedAccount(requestedAccount);
                } else if (getAccount() != null) {
                    accountChoicerView.selectedAccount(getAccount());
                }
                accountChoicerView.onResume();
                accountChoicerView.addAccounListener(accountListener);
            } else {
                MessageUtils.logError("TaxOptimizerWebAppSubscription.preBind can't add account listener. "
                        + "AccountChoicerView is not found");
            }
        }

        super.onAttachTab(host);

        // Replays a cancel reply that processUrl parked because no activity existed, after the
        // base attach has run.
        if (pendingMessage != null) {
            MessageUtils.logInfo("TaxOptimizerWebAppSubscription.preBind unprocessed message found. "
                    + "Message: " + pendingMessage);
            processUrl(pendingMessage, "cancel");
            pendingMessage = null;
        }
    }

    @Override
    public void onRelease() {
        closeSessionDialogState = CloseSessionDialogState.INITIAL;
        // Chooser events stop after release; requestedAccount is cleared only by the next
        // onInitialize or a rollback.
        allowAccountChangeEvents = false;
        super.onRelease();
    }

    /**
     * URL logic for the TAX_OPTIMIZER web app; it reads the account from the enclosing
     * subscription.
     */
    public class TaxOptimizerUrlLogic extends RestWebAppLoader {
        public final Integer serviceId;
        public final String symbol, companyName, execId;

        public TaxOptimizerUrlLogic(app.activity.webdriver.ActivityHost host, Integer servId, String symbol, String companyName, String execId) {
            super(host, RestWebAppType.TAX_OPTIMIZER);
            this.serviceId = servId;
            this.symbol = symbol;
            this.companyName = companyName;
            this.execId = execId;
        }

        @Override
        public Account currentAccount() {
            return TaxOptimizerWebAppSubscription.this.getAccount();
        }

        @Override
        public String maskAccount(String url) {
            // Applies base masking first. With an account, the plain account id is replaced by its
            // card-masked form and StringHelper.replaceEncrypted is applied with the id. Without
            // an account, only the base masking is applied.
            url = super.maskAccount(url);
            Account account = currentAccount();
            if (account != null) {
                String accountID = account.getAccountId();
                String maskedString = CardMasking.maskCardNumber(accountID);
                url = url.replace(accountID, maskedString);
                url = StringHelper.replaceEncrypted(url, accountID);
            }
            return url;
        }

        @Override
        public boolean requiresSso() {
            return true;
        }

        public boolean isAutoRefresh() {
            return true;
        }

        @Override
        public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams)
                throws RestWebAppUrlLogic.URLComposeException {
            // Appends execID unencoded and symbol and companyName URL-encoded to the base URL
            // built with the SSO parameters.
            StringBuilder sb = super.composeURL(ssoParams);
            UrlParams.appendParam(sb, "execID", execId);
            UrlParams.appendEncodedParam(sb, "symbol", symbol);
            UrlParams.appendEncodedParam(sb, "companyName", companyName);
            return sb;
        }

        @Override
        public Integer getConid() {
            // The conid reported here is the service id taken from the web app params.
            return serviceId;
        }
    }

}
