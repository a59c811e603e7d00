/*
 * Drives the order-entry account field. Its drop-down lists the primary allocations from the order
 * rules, and every selection path ends in setSelectedAccount. That method stores the value,
 * rebinds the host, toggles the allocation panel and notifies the order entry. When on-demand
 * account lists are enabled, allocation listeners and a handler-posted retry re-check the
 * selection once account data arrives. setRules chooses between reloading the list and requesting
 * sub-account and sub-model data, and refresh stops all of this pending work. Nested dialogs let
 * the user pick an account or choose a default account that is saved through
 * DefaultTradeAccountManager.
 */
package app.shared.activity.orders;

import account.Account;
import account.AccountAllocationListener;
import account.AllocationDataHolder;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import orders.AccountValue;
import orders.OrderRulesResponse;

import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import app.shared.account.AccountOperationMode;
import app.shared.account.AllocationCallbacks;
import app.shared.account.AllocationGroupItem;
import app.shared.account.AllocationListAdapter;
import app.shared.account.ExpandableAllocationAccountItem;
import app.shared.account.ExpandableAllocationDialog;
import app.shared.account.ExpandableAllocationDisplayMode;
import shared.app.DefaultTradeAccountManager;
import app.shared.ui.component.AccountRowBinder;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.BackPressAction;
import utils.MessageUtils;
import utils.StringCallback;

public class OrderParamItemAccount extends DropDownOrderEntry {

    /**
     * Posted by refreshAccounts with an 800 ms delay. The count is checked before it is
     * incremented, so runs with retryCount 0 to 4 may post again, and the run at 5 passes false
     * and stops the chain.
     */
    public final Runnable retryRunnable = new Runnable(){
        @Override
        public void run() {
            refreshAccounts(retryCount < 5);
            retryCount++;
        }
    };

    public final View allocationView;
    public Handler handler;
    public final AccountAllocationListener subAllocationsRequest;
    /**
     * Reset to 0 when allocation data arrives or when resetAndRefresh is called, which restarts
     * the retry budget.
     */
    public int retryCount = 0;
    public final boolean closePosition;
    public final String orderOrigin;

    @Override
    public String getSubtitle() {
        return AndroidResources.getString(StringIds2.account_subtitle);
    }

    @Override
    public Account findItemByName(String key) {
        return Account.NONE;
    }

    /**
     * With FA or on-demand account lists enabled, the key may be an id or a name; otherwise only
     * names match. trySelectAccount treats a null result as no match.
     */
    @Override
    public Account parseValue(String s) {
        Control c = controller();
        AllowedFeatures features = c.getCacheManager();
        return features.isFaEnabled() || features.isOnDemandAccountListEnabled() ?
                AllocationDataHolder
                .findAccountByIdOrName(s) : AllocationDataHolder.findAccountByName(s);
    }

    @Override
    public String formatValue(Object value) {
        // A null account formats as an empty string.
        return getAccountText((Account)value);
    }

    public String getAccountText(Account account) {
        return  account != null ? account.getDisplayName() : "";
    }

    /**
     * Returns true for every account that is not a placeholder, so isValueAllowed rejects
     * placeholders.
     */
    public boolean isDisabled(Account account) {
        return !Account.isPlaceholder(account);
    }

    /**
     * Registered by setRules for sub-account and sub-model requests and unsubscribed in refresh.
     * It reloads the list without re-resolving the default, so the current selection is kept.
     */
    public final Runnable subAllocationsListener = new Runnable() {
        @Override
        public void run() {
            reloadAccounts();
        }
        @Override
        public String toString() {
            return "OrderParamItemAccount.subAllocationsListener";
        }
    };

    public final OrderEntryDataHolder orderEntry;
    /**
     * Holds at most one pending lookup for a value that was not found yet; applyValue stops the
     * older one before replacing it.
     */
    public AccountAllocationListener updateRequest;
    /**
     * Set by resetAndRefresh and kept until its next call. While it is true, shouldSkipAccountList
     * returns true, so the list is not rebuilt.
     */
    public boolean forceSelect = false;
    public final boolean closeSide;

    public OrderParamItemAccount(OrderEntryDataHolder orderEntry, OrderEntryCallbacks host, ValueChangeListener changeListener) {
        super(host, new ArrayList<>(), host.findViewById(ViewIds.account_button), ViewIds.account_label, ViewIds.account_value, ViewIds.account_row, changeListener);
        // reset below sets allocationView's visibility and may query orderEntry through
        // shouldShowAccounts, so both are assigned before it runs.
        this.orderEntry = orderEntry;
        allocationView = host.findViewById(ViewIds.allocation_panel);
        reset();
        // The allocation summary, when found among the panel's ancestors, is always hidden for
        // this field.
        View summary = BaseUIUtil.findViewInAncestors(allocationView, ViewIds.allocation_summary);
        if(summary != null) {
            summary.setVisibility(View.GONE);
        }
        // A listener exists only with on-demand lists. When data is ready and the activity is
        // still usable, it restarts the retry budget, re-checks the selection, re-evaluates
        // visibility and notifies the order entry.
        if(controller().getCacheManager().isOnDemandAccountListEnabled()) {
            subAllocationsRequest = new AccountAllocationListener("OrderParamItemAccount"){
                @Override
                public void onAllocationReady() {
                    Activity host = orderEntry.getOrderContext().getActivityIfSafe();
                    if(host != null) {
                        retryCount = 0;
                        refreshAccounts(true);
                        reset();
                        orderEntry.onAccountChanged();
                    }
                }
            };
            subAllocationsRequest.start();
        } else {
            subAllocationsRequest = null;
        }
        // The no-argument Handler binds to the constructing thread's Looper, so retries run on
        // that thread.
        handler = new Handler();
        // Captured once and passed to OrderUtils.resolveAccount whenever loadAccounts has to
        // choose a default.
        closePosition = host.isClosePosition();
        closeSide = host.isCloseSide();
        orderOrigin = host.orderOrigin();
    }

    public static void selectAccount(OrderParamItemAccount item, Account account) {
        item.onAccountSelected(account);
    }

    public static Control getController() {
        return controller();
    }

    public static OrderEntryDataHolder getOrderEntry(OrderParamItemAccount item) {
        return item.orderEntry;
    }

    @Override
    public void applyValue(Object value) {
        // AccountValue wrappers are unwrapped first. An Account is selected directly, and any
        // other non-null value is matched by its string form.
        if (value instanceof AccountValue) {
            value = ((AccountValue) value).getValue();
        }
        if (value instanceof Account) {
            setSelectedAccount((Account) value);
        } else if (value != null && trySelectAccount(value.toString()) == null
                && controller().getCacheManager().isOnDemandAccountListEnabled()) {
            // If an update listener already exists, it is stopped and replaced, so the new
            // listener looks up this newer value.
            AccountAllocationListener request = updateRequest;
            if (request != null) {
                request.stop();
            }
            // Copied into a local that is never reassigned, because value is reassigned above and
            // the anonymous listener can only capture an effectively final variable.
            Object requested = value;
            // retry the lookup once the account list has been updated
            (updateRequest = new AccountAllocationListener("OrderParamItemAccount#update") {
                @Override
                public void onAllocationReady() {
                    trySelectAccount(requested.toString());
                }
            }).start();
        }
        // Runs after both branches. While a deferred lookup is pending, the warning is checked
        // against the account that is still selected.
        orderEntry.getOrderContext().showManualOrderTimeWarningDialog(getSelectedValue());
    }

    /**
     * Does nothing unless an account is selected and on-demand lists are enabled. It cancels any
     * pending retry, then looks for the selection among the rules' primary allocations: by id when
     * it has one, swapping in the list's instance, or by equality otherwise. If the account is
     * missing and retry is allowed, it re-checks in 800 ms. Otherwise it keeps the account when
     * the list is skipped or the order is an OCA secondary, and in every remaining case it
     * rebuilds the list with default resolution.
     */
    public final void refreshAccounts(boolean retry) {
         Account m_currentAccount = getSelectedValue();
        if(m_currentAccount != null  && controller().getCacheManager().isOnDemandAccountListEnabled()) {
            OrderRulesResponse rules = getRules();
            List<Account> accounts = rules != null ? rules.getAccountList() : Collections.emptyList();
            handler.removeCallbacks(retryRunnable);
            List<Account> primaryAccounts = OrderSubscriptionLogic2.getPrimaryAllocations(rules);
            boolean m_inlcudes = false;
            if(m_currentAccount.getId() != null) {
                for (Account primaryAccount : primaryAccounts) {
                    if(primaryAccount.getId().equals(m_currentAccount.getId())) {
                        m_inlcudes = true;
                        // Replaces the selection with the list's own instance so that later
                        // selection uses the current allocation data; if several entries share the
                        // id, the last one wins.
                        m_currentAccount = primaryAccount;
                    }
                }
            } else {
                m_inlcudes = primaryAccounts.contains(m_currentAccount);
            }
            if(!m_inlcudes && retry) {
                // check again later while the account is not among the primary allocations
                handler.postDelayed(retryRunnable, 800);
            } else if(shouldSkipAccountList() || orderEntry.isOcaSecondary()){
                setSelectedAccount(m_currentAccount);
            } else {
                loadAccounts(true);
            }
        }
     }

    public final void onAccountSelected(Account account) {
        // Read before the change so that listeners receive the previous account.
        Account prevAccount = getSelectedValue();
        getDropDownController().setSelected(account);
        setSelectedAccount(account);
        onAccountChanged(prevAccount, account);
        MessageUtils.logInfo("OrderParamItemAccount.onAccountSelected " + account);
    }

    /**
     * False without rules or for an OCA secondary; otherwise true when the allocation holder can
     * show the primary chooser for the rules' account list. reset and setSelectedAccount use it to
     * drive read-only state and panel visibility.
     */
    public final boolean shouldShowAccounts() {
        OrderRulesResponse ordersPlaceContext = getRules();
        if(ordersPlaceContext != null && !orderEntry.isOcaSecondary()) {
            List<Account> accountList = ordersPlaceContext.getAccountList();
            return Control.getInstance().getAllocationHolder().isDisplayableFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accountList);
        } else {
            return false;
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Besides the base initialisation, the dialog controller takes the button's clicks.
        getDialogController().attachClickListener(getButtonView());
    }

    @Override
    public DropDownItem createSelectionDropDown(DropDownHost host) {
        return new PrimaryChooser(this, host);
    }

    @Override
    public DropDownItem.DropDownAdapter createDropDownAdapter(Activity activity, List accounts, DropDownItem dropDown) {
        // The base adapter is used until some account is logged in; after that, rows come from
        // AccountSpinnerAdapter over getItems().
        if(!controller().hasAnyLoggedInAccount()) {
            return super.createDropDownAdapter(activity, accounts, dropDown);
        } else {
            return new AccountSpinnerAdapter(activity, LayoutIds.account_dropdown_item, ViewIds.dropdown_item_text, getItems(), dropDown);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // When the chooser is displayable, the field becomes read-only and the allocation panel is
        // shown; otherwise the panel is gone.
        boolean shouldShowAccounts = shouldShowAccounts();
        int visibility = shouldShowAccounts ? View.VISIBLE : View.GONE;
        setReadOnly(shouldShowAccounts);
        allocationView.setVisibility(visibility);
    }

    @Override
    public boolean isValueAllowed(Object o) {
        return isDisabled((Account) o);
    }

    @Override
    public boolean hasSingleItem() {
        // Reports a single item only when the base does and the chooser cannot be displayed for
        // the rules' accounts, so a displayable chooser is never collapsed.
        boolean singleItem = super.hasSingleItem();
        if(!singleItem) {
            return singleItem;
        }
        OrderRulesResponse ordersPlaceContext = getRules();
        List<Account> accountList = ordersPlaceContext != null ? ordersPlaceContext.getAccountList() : Collections.emptyList();
        return !controller().getAllocationHolder().isDisplayableFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accountList);
    }

    @Override
    public Account getSelectedValue() {
        return (Account) getCurrentValue();
    }

    /**
     * Tears down asynchronous work: it unsubscribes the sub-allocation listener, drops a pending
     * retry and stops both allocation listeners. startSubAllocationsRequest can restart the first
     * listener; updateRequest is recreated only by applyValue.
     */
    @Override
    public void refresh() {
        super.refresh();
        controller().getAllocationHolder().getRequestManager().unSubscribe(subAllocationsListener);
        handler.removeCallbacks(retryRunnable);
        if(subAllocationsRequest != null) {
            subAllocationsRequest.stop();
        }
        if(updateRequest != null) {
            updateRequest.stop();
        }
    }

    public void onAccountChanged(Account prevAccount, Account newAccount) {
        // Dependent fields are refreshed before listeners are notified. Afterwards Account.NONE is
        // removed from the adapter on every change, so that entry stops appearing once an account
        // has changed.
        orderEntry.refreshFields();
        super.notifyValueChanged(prevAccount, newAccount);
        getAdapterField().remove(Account.NONE);
        getAdapterField().notifyDataSetChanged();
    }

    @Override
    public void setDisabled(boolean disabled) {
        super.setDisabled(disabled);
        getButtonView().setEnabled(!disabled);
    }

    /**
     * Returns the parsed account, or null with the selection left unchanged when the key matches
     * nothing.
     */
    public final Account trySelectAccount(String key) {
        Account account = parseValue(key);
        if (account != null) {
            setSelectedAccount(account);
            getDropDownController().setSelected(account);
        }
        return account;
    }

    public void reloadAccounts() {
        loadAccounts(false);
    }

    /**
     * Shared setter for every selection path. The host is rebound only when the account differs by
     * objectsEqual, while panel visibility and the order-entry notification run on every call,
     * even for the same account.
     */
    public void setSelectedAccount(Account account) {
        // Read before super.setValue so that the comparison sees the old account.
        Account current = getSelectedValue();
        super.setValue(account);
        if (!CoreUtils.objectsEqual(current, account)) {
            host().bindAccount(account);
        }
        boolean shouldShowAccounts = shouldShowAccounts();
        BaseUIUtil.setVisibleOrGone(allocationView, shouldShowAccounts);
        orderEntry.onAccountChanged();
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        // With a displayable chooser, the list is reloaded from the new rules. Otherwise, with
        // on-demand lists, a selected account that is not a group account may trigger two data
        // requests. Sub-accounts are requested only when the holder has a single account with a
        // default, and sub-models unless only model sub-accounts exist. Both requests report to
        // subAllocationsListener, which reloads the list.
        super.setRules(rules);
        List<Account> accountList = rules != null ? rules.getAccountList() : Collections.emptyList();
        Control controller = controller();
        AllocationDataHolder allocationHolder = controller.getAllocationHolder();
        if (allocationHolder.isDisplayableFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accountList)) {
            reloadAccounts();
        } else {
            if (controller.getCacheManager().isOnDemandAccountListEnabled()) {
                Account m_currentAccount = getSelectedValue();
                boolean fetchSubData = m_currentAccount != null && !Account.isGroupAccount(m_currentAccount);
                if(fetchSubData && allocationHolder.hasSingleAccountWithDefault()) {
                    allocationHolder.getRequestManager().requestData(AllocationDataRequestManager.RequestType.SUB_ACCOUNTS, m_currentAccount, subAllocationsListener);
                }
                if(fetchSubData && !allocationHolder.hasOnlyModelSubAccounts()) {
                    allocationHolder.getRequestManager().requestData(AllocationDataRequestManager.RequestType.SUB_MODELS, m_currentAccount, subAllocationsListener);
                }
            }

        }
    }
    /**
     * Starts from the selection, falling back to the controller's current account. Unless the list
     * is skipped, edit mode is turned off and the items become the rules' primary allocations. The
     * default is re-resolved when there was none or when useDefaultGroupAllocation is set, and a
     * changed result is logged. When the list is skipped, edit mode is turned on and the account
     * is kept. Either way the result is selected. reloadAccounts passes false and keeps an
     * existing selection; refreshAccounts passes true.
     */
    public void loadAccounts(boolean useDefaultGroupAllocation) {
        Account defAccount = getSelectedValue();
        Control controller = controller();
        if(defAccount == null) {
            defAccount = controller.getCurrentAccount();
        }
        OrderRulesResponse rules = getRules();
        if (!shouldSkipAccountList()) {
            setEditMode(false);
            List<Account> allocations = OrderSubscriptionLogic2.getPrimaryAllocations(rules);
            Account found = defAccount;
            if(defAccount == null || useDefaultGroupAllocation) {
                found = OrderUtils.resolveAccount(defAccount, rules, closePosition, closeSide, orderOrigin);
            }
            if (!CoreUtils.objectsEqual(defAccount, found)) {
                MessageUtils.logWarning(String.format("OrderParamItemAccount.postInit: ignoring default account %s since is out of range %s, selecting %s", defAccount, allocations, found));
            }
            defAccount = found;
            setItemsAndRefresh(allocations);
        } else {
            setEditMode(true);
        }
        setSelectedAccount(defAccount);
        // A null result is still stored as the value, but the drop-down is only updated for a real
        // account.
        if(defAccount != null) {
            getDropDownController().setSelected(defAccount);
        }
    }

    @Override
    public void notifyValueChanged(Object prevValue, Object newValue) {
        onAccountChanged((Account) prevValue, (Account) newValue);
    }

    /**
     * Automatic notification is switched off before addAll to avoid one update per item. The
     * closing notifyDataSetChanged publishes the whole list once and, for an ArrayAdapter, turns
     * automatic notification back on.
     */
    @Override
    public void setItemsAndRefresh(List accounts) {
        setItems(accounts);
        ArrayAdapter adapter = getAdapterField();
        adapter.clear();
        adapter.setNotifyOnChange(false);
        adapter.addAll(accounts);
        adapter.notifyDataSetChanged();
    }

    /**
     * Routes base setValue calls through setSelectedAccount, which calls super.setValue, so this
     * override does not recurse.
     */
    @Override
    public void setValue(Object o) {
        setSelectedAccount((Account) o);
    }

    /**
     * A connection change sets forceSelect, which makes refreshAccounts keep the current account
     * instead of rebuilding the list; the retry budget restarts either way.
     */
    public void resetAndRefresh(boolean isChangeConnection) {
        forceSelect = isChangeConnection;
        retryCount = 0;
        refreshAccounts(true);
    }

    /**
     * True when forced, when the chooser cannot be displayed for the rules' account list, or when
     * isSelected() reports true.
     */
    public final boolean shouldSkipAccountList() {
        OrderRulesResponse m_ordersPlaceContext = getRules();
        List<Account> accountList = m_ordersPlaceContext != null ? m_ordersPlaceContext.getAccountList() : Collections.emptyList();
        return forceSelect || !Control.getInstance().getAllocationHolder().isDisplayableFor(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, accountList) || isSelected();
    }

    public void startSubAllocationsRequest() {
        if(subAllocationsRequest != null) {
            subAllocationsRequest.start();
        }
    }

    private static Control controller() {
        return Control.getInstance();
    }

    /**
     * Seeds the allocation dialog with the field's current account. applyAccountChange only
     * dismisses the dialog and does not change the field here.
     */
    public class BaseAccountDialog extends ExpandableAllocationDialog {

        public BaseAccountDialog(Context context, Bundle extras, AllocationCallbacks callback) {
            super(context, extras, callback);
        }

        @Override
        public Account getInitialAccount() {
            return OrderParamItemAccount.this.getSelectedValue();
        }

        @Override
        public void applyAccountChange(Account account) {
            dismiss();
        }

    }

    public static class AccountSpinnerAdapter extends DropDownItem.DropDownAdapter {
        public final AccountRowBinder itemRenderer;

        public AccountSpinnerAdapter(Context m_context, int resource, int datalayoutResource, List accountList, DropDownItem dropDownHost) {
            super(m_context, resource, datalayoutResource, accountList, dropDownHost);
            itemRenderer = new AccountRowBinder(m_context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binds each row with AccountRowBinder and highlights rows whose account is null or
            // disabled.
            View row = super.getView(position, convertView, parent);
            Account account = (Account) getItem(position);
            itemRenderer.bind(row, account);
            highlightRow(position, row, account == null || !account.isEnabled());
            return row;
        }
    }

    /**
     * Runs in one of two modes. SELECT_ACCOUNT shows the select panel and normal selection.
     * SET_DEFAULT_ACCOUNT hides models and shows default icons, and the user toggles a candidate
     * that commitAccount sends to DefaultTradeAccountManager. The adapter's currentAccount serves
     * as the check mark in select mode and as the default candidate in default mode.
     */
    public class DefaultAccountDialog extends BaseAccountDialog {

        public final ViewGroup selectModeView;
        public final ViewGroup setDefaultModeView;
        public final TextView defaultAccountText;
        /**
         * The last saved default. commitAccount saves only when the candidate differs from it.
         */
        public Account defaultAccount;
        public AccountOperationMode mode = AccountOperationMode.SELECT_ACCOUNT;

        public DefaultAccountDialog(Context context, Bundle extras, AllocationCallbacks callback) {
            super(context, extras, callback);
            View container = getContentView();
            // Each view is optional: a missing one stays null, and every later use checks for
            // that.
            selectModeView = container != null ? (ViewGroup) container.findViewById(ViewIds.select_mode_panel) : null;
            if (selectModeView != null) {
                selectModeView.setOnClickListener(this::onSetDefaultClick);
            }

            setDefaultModeView = container != null ? (ViewGroup) container.findViewById(ViewIds.set_default_mode_panel) : null;
            defaultAccountText = container != null ? (TextView) container.findViewById(ViewIds.default_account_text) : null;

            Account defaultAccount = callback.getDefaultAccount();
            setDefaultAccount(defaultAccount);
            View confirmBtn = container != null ? container.findViewById(ViewIds.confirm_default_button) : null;
            if (confirmBtn != null) confirmBtn.setOnClickListener(this::onConfirmClick);
            View clearBtn = container != null ? container.findViewById(ViewIds.clear_default_button) : null;
            if (clearBtn != null) clearBtn.setOnClickListener(this::onClearClick);
            updateModeViews();
        }

        private void onSetDefaultClick(View v) {
            switchMode(AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        private void onConfirmClick(View v) {
            commitAccount(true);
        }

        private void onClearClick(View v) {
            commitAccount(false);
        }

        @Override
        public AccountListAdapter createAdapter(List items, Account currentAccount, AllocationCallbacks callback, Runnable clickListener, boolean enable) {
            // callback.isSelectable() becomes allowDefault, which decides whether a default choice
            // asks for confirmation first; with AccountSelectionCallback, this means the default
            // requires confirmation.
            return new AccountListAdapter(items, currentAccount, clickListener,  callback.getItems(), enable, callback.isSelectable());
        }

        private void switchMode(AccountOperationMode mode) {
            // A no-op for the mode already active; otherwise it swaps the panels and the adapter's
            // items to the list for that mode.
            if (this.mode != mode) {
                this.mode = mode;
                updateModeViews();
                AccountListAdapter adapter = (AccountListAdapter) getAdapter();
                if (adapter != null) {
                    adapter.setMode(mode);
                } else {
                    MessageUtils.logError("DefaultAccountAllocationDialog.switchMode can't switch mode of adapter to: " + mode + " Adapter was not found");
                }
            }
        }

        private void updateModeViews() {
            BaseUIUtil.setVisibleOrGone(selectModeView, mode == AccountOperationMode.SELECT_ACCOUNT);
            BaseUIUtil.setVisibleOrGone(setDefaultModeView, mode == AccountOperationMode.SET_DEFAULT_ACCOUNT);
        }

        public AccountOperationMode getMode() {
            return mode;
        }

        public final void loadDefaultAccount(Account account, DefaultTradeAccountManager manager) {
            // Wraps the account with BackPressAction.ofValue and registers defaultProcessor as the
            // result callback.
            manager.setAccount(BackPressAction.ofValue(account), BackPressAction.ofCallback(defaultProcessor));
        }

        /**
         * Returns to select mode, then takes the adapter's candidate when explicit, or null to
         * clear it. Example: with saved default A and candidate B, confirming saves B because B
         * differs from A. Clearing with candidate B first resets the adapter to null and then
         * saves null, because null differs from A. If the candidate equals the saved default,
         * nothing is sent.
         */
        public final void commitAccount(boolean explicit) {
            switchMode(AccountOperationMode.SELECT_ACCOUNT);
            AccountListAdapter adapter = (AccountListAdapter) getAdapter();
            if (adapter != null) {
                Account currentAccount = adapter.getCurrentAccount();
                // a non-explicit commit clears the selection
                Account changedAccount = explicit ? currentAccount : null;
                if (!CoreUtils.objectsEqual(changedAccount, currentAccount)) {
                    adapter.updateCurrentAccount(changedAccount);
                }
                if (!CoreUtils.objectsEqual(changedAccount, defaultAccount)) {
                    showNoDefault();
                    // The updating text stays until defaultProcessor reports back, and is not
                    // replaced when no manager is available.
                    DefaultTradeAccountManager.getDefaultAccount().ifPresent((Consumer<DefaultTradeAccountManager>) manager -> loadDefaultAccount(changedAccount, manager));
                }
            }
        }

        /**
         * Stores the saved default. The adapter candidate and the label change only when an
         * adapter exists, showing the account name, or the no-default string for null.
         */
        public final void setDefaultAccount(Account account) {
            defaultAccount = account;
            AccountListAdapter adapter = (AccountListAdapter) getAdapter();
             if (adapter != null) {
                 adapter.updateCurrentAccount(account);
                 if (defaultAccountText != null) {
                     String textToShow = account != null ? account.getName() : AndroidResources.getString(StringIds2.no_default_account);
                     defaultAccountText.setText(textToShow);
                 }
             }
        }

        public final void showNoDefault() {
            if(defaultAccountText != null) {
                defaultAccountText.setText(StringIds2.default_account_updating);
            }
        }

        /**
         * On success, the returned value, or null when it is empty, becomes both the saved default
         * and the adapter candidate. On failure, the label is blanked and the error is logged.
         */
        public final StringCallback defaultProcessor = new StringCallback() {
            @Override
            public void onResult(Object result) {
                applyResult((BackPressAction) result);
            }
            public void applyResult(BackPressAction action) {
                setDefaultAccount((Account) action.orElse(null));
            }
            @Override
            public void onFailure(String error) {
                if (defaultAccountText != null) {
                    defaultAccountText.setText("");
                }
                MessageUtils.logError("DefaultAccountAllocationDialog.m_defaultAccountProcessor.fail: " + error);
            }
        };

        @Override
        public void cancel() {
            // Cancelling in default mode commits the candidate and returns to select mode instead
            // of closing; only select mode actually cancels.
            if (mode == AccountOperationMode.SELECT_ACCOUNT) {
                super.cancel();
            } else {
                commitAccount(true);
            }
        }

        public class AccountListAdapter extends AllocationListAdapter {

            public boolean allowDefault;
            public Account currentAccount;
            public final List allAccounts;
            public final Map filteredAccounts;


            /**
             * Copies data into allAccounts and prebuilds an unmodifiable list per mode: every item
             * for select mode and only non-model items for default mode. Every item is cast to
             * AllocationGroupItem when the map is built, so data must hold that type.
             */
            public AccountListAdapter(List data, Account currentAccount, Runnable onClickListener, List accountsList, boolean enabled, boolean defaultable) {
                super(data, currentAccount, onClickListener, accountsList, enabled);
                allAccounts = new ArrayList<>(data);
                Map map = new HashMap<>(AccountOperationMode.values().length);
                // bind all allocation items for  select account mode
                map.put(AccountOperationMode.SELECT_ACCOUNT, allAccounts);
                // exclude models for set default mode
                map.put(AccountOperationMode.SET_DEFAULT_ACCOUNT, (List)allAccounts.stream().filter(e -> isNotModel((AllocationGroupItem) e)).collect(Collectors.toList()));
                filteredAccounts = Collections.unmodifiableMap(map);
                this.allowDefault = defaultable;

            }

            private boolean isNotModel(AllocationGroupItem item) {
                return item.getHolder().getType() != AllocationDetailsHolder.AllocationType.MODEL;
            }

            public boolean allowsSetDefault() {
                return allowDefault;
            }

            public void setMode(AccountOperationMode mode) {
                setItems(getItemsForMode(mode));
            }

            public void notifyAllChanged() {
                // Notifies each position one by one across the current item count, so every icon
                // is rebound.
                IntStream.range(0, getItemCount()).forEach(this::notifyItemChanged);
            }

            @Override
            public ChildViewHolder createViewHolder(View view) {
                return new AccountViewHolder(view);
            }

            public final List getItemsForMode(AccountOperationMode mode) {
                List list = (List) filteredAccounts.get(mode);
                // Falls back to all accounts for a mode that is not in the map.
                return list != null ? list : allAccounts;
            }

            public Account getCurrentAccount() {
                return currentAccount;
            }

            public void updateCurrentAccount(Account account) {
                // Rows are rebound only on a real change, because every row's icons depend on
                // currentAccount.
                if (!CoreUtils.objectsEqual(account, currentAccount)) {
                    currentAccount = account;
                    notifyAllChanged();
                }
            }

            public class AccountViewHolder extends AllocationListAdapter.ChildViewHolder {

                public final ImageView selectedIcon;
                public final ImageView defaultIcon;

                public AccountViewHolder(View itemView) {
                    super(itemView);
                    selectedIcon = (ImageView) itemView.findViewById(ViewIds.selected_icon);
                    defaultIcon = (ImageView) itemView.findViewById(ViewIds.default_icon);
                }

                @Override
                public void onItemSelected(View itemView, ExpandableAllocationAccountItem account) {
                    if (DefaultAccountDialog.this.getMode() == AccountOperationMode.SELECT_ACCOUNT) {
                        super.onItemSelected(itemView, account);
                    } else {
                        if (AccountListAdapter.this.allowsSetDefault()) {
                            new AlertDialog.Builder(itemView.getContext())
                                    .setTitle(StringIds2.set_default_account_title)
                                    .setMessage(StringIds2.set_default_account_message)
                                    .setPositiveButton(StringIds2.set_default_account_ok, (d, w) -> onSetDefaultConfirmed(account, d, w))
                                    .setNegativeButton(StringIds2.cancel, this::ignoreDialogClick)
                                    .create().show();
                        }  else {
                            applyDefaultChoice(account);
                        }
                    }
                }

                @Override
                public void bind(ExpandableAllocationAccountItem allocation, boolean selectable) {
                    // True while the dialog is in SELECT_ACCOUNT mode. Rows are enabled only then,
                    // and the check mark marks the current account. In the other mode, the default
                    // icon shows on for the candidate row and off for every other row.
                    boolean defaultMode = DefaultAccountDialog.this.getMode() == AccountOperationMode.SELECT_ACCOUNT;
                    final boolean enabled = defaultMode
                            && selectable;
                    super.bind(allocation, enabled);
                    Account account = allocation.getAccount();
                    if (selectedIcon != null) {
                        selectedIcon.setVisibility(defaultMode && CoreUtils.objectsEqual(account, AccountListAdapter.this.getCurrentAccount()) ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (defaultIcon != null) {
                        defaultIcon.setVisibility(defaultMode ? View.GONE : View.VISIBLE);
                        boolean isDefault = !defaultMode && CoreUtils.objectsEqual(AccountListAdapter.this.currentAccount, account);
                        defaultIcon.setImageResource(isDefault ? Drawables.ic_default_account_on : Drawables.ic_default_account_off);
                    }
                }

                private void ignoreDialogClick(DialogInterface dialogInterface, int i) {
                    // do nothing
                }

                public final void onSetDefaultConfirmed(ExpandableAllocationAccountItem account, DialogInterface d, int w) {
                    applyDefaultChoice(account);
                    AccountListAdapter.this.allowDefault = false;
                }

                /**
                 * Toggles the default candidate. Example: with candidate A, tapping A clears it to
                 * null and tapping B makes B the candidate; with no candidate, any tapped account
                 * becomes it.
                 */
                public final void applyDefaultChoice(ExpandableAllocationAccountItem allocation) {
                    Account account = allocation.getAccount();
                        if (AccountListAdapter.this.currentAccount == null) {
                            AccountListAdapter.this.currentAccount = account;
                        } else {
                            // reset default if user selected already chosen item
                            AccountListAdapter.this.currentAccount = CoreUtils.objectsEqual(account, AccountListAdapter.this.currentAccount) ? null : account;
                        }
                        AccountListAdapter.this.notifyAllChanged();
                }
            }
        }

    }
}
