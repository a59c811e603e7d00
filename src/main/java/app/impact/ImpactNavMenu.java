/*
 * Builds the side navigation menu and keeps two live items up to date: the account summary and the
 * carbon offsets item. Fund-account events from FundAccountWatcher are moved to the UI thread and
 * written into accountItem. Events for the fund account contract also store the tier data that
 * decides whether the excess liquidity item and the toolbar tier indicator appear. Offsets are
 * fetched through CarbonLibraryService, and refreshCallback posts the result to the UI thread.
 * onResumeHook starts the watcher and the account listener, and onPauseHook stops them; in
 * between, createMenuItems can rebuild the list and reuse the same item objects.
 */
package app.impact;

import account.Account;
import account.AccountAnnotateData;
import account.AccountListener;
import account.FundAccountWatcher;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cynefen.CarbonLibraryService;

import app.contract2.ContractDescriptor;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.activity.base.BaseActivity;
import app.activity.navmenu.AbstractNavMenu;
import app.activity.navmenu.CompleteApplicationMenuItem;
import app.activity.navmenu.ExcessLiquidityMenuItem;
import app.activity.navmenu.NavMenuItem;
import app.activity.navmenu.NavMenuItemDescriptor;
import app.activity.navmenu.NavMenuSection;
import sab.gt.app.R;
import app.shared.ui.LastItemSpacingDecoration;
import app.shared.ui.TwsToolbar;

import utils.StringCallback;

public class ImpactNavMenu extends AbstractNavMenu {
    /**
     * Created on the first createMenuItems call and reused after that, so field values already
     * applied survive a menu rebuild.
     */
    public AccountSummaryItem accountItem;
    /**
     * Null whenever the menu has no CARBON_OFFSETS_ID entry; every writer checks for null first,
     * so offset results that arrive late are dropped.
     */
    public CyneFenMenuItem cyneFenItem;
    /**
     * Written only by applyAccountUpdate for the fund account contract; read by hasMultipleTiers.
     */
    public AccountAnnotateData accountTier;

    public final FundAccountWatcher.FundAccountObserver accountManager;
    public final AccountListener eventHandler;

    public ImpactNavMenu(View view, BaseActivity activity) {
        super(view, activity);

        // The watcher follows AccountSummaryItem.conidExList and reports each field change to
        // handleAccountEvent.
        this.accountManager = new FundAccountWatcher.FundAccountObserver(AccountSummaryItem.conidExList, this::handleAccountEvent);
        this.eventHandler = this::onAccountUpdate;
    }

    /**
     * Fetch results may arrive on another thread, so both outcomes are posted to the UI thread
     * before they touch cyneFenItem.
     */
    public final StringCallback refreshCallback = new StringCallback() {
        @Override
        public void onSuccess(Object result) {
            // The result is cast to OffsetValue; any other type throws ClassCastException here.
            deliverOnUiThread((CarbonLibraryService.OffsetValue) result);
        }

        public void deliverOnUiThread(CarbonLibraryService.OffsetValue data) {
            activity.runOnUiThread(() -> applyOffset(data));

        }

        public final void applyOffset(CarbonLibraryService.OffsetValue data) {
            // The item may have been dropped by createMenuItems between the fetch and this
            // delivery.
            if (cyneFenItem == null) return;

            cyneFenItem.setCyneFen(data);
            refreshItem(cyneFenItem);
        }

        @Override
        public void onFailure(String ignore) {
            // On failure the message is ignored and the shown offset is cleared instead of keeping
            // an older value.
            activity.runOnUiThread(this::clearOffsets);
        }

        public final void clearOffsets() {
            if (cyneFenItem == null) return;

            cyneFenItem.setCyneFen(null);
            refreshItem(cyneFenItem);
        }
    };


    @Override
    public int getLayoutResId() {
        return R.layout.impact_drawer_layout;
    }

    @Override
    public void onRecyclerReady(Context ctx, RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new LastItemSpacingDecoration(ctx,
                R.dimen.nav_m));
    }

    @Override
    public boolean addPendingTasksItem(Map<String, NavMenuItemDescriptor> menuItems, List menuItemList, String templateId) {
        // Returns whether the entry existed; createMenuItems ignores this result.
        NavMenuItemDescriptor descriptor = menuItems.get(templateId);
        if (descriptor != null) {
            menuItemList.add(new NavMenuSection(NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT, descriptor));
            return true;
        }
        return false;
    }

    public final void addFriendReferralItem(Map<String, NavMenuItemDescriptor> menuItems, List<NavMenuItem> menuItemList, String templateId) {
        NavMenuItemDescriptor descriptor = menuItems.get(templateId);
        if (descriptor != null) {
            menuItemList.add(new NavMenuSection(NavMenuItem.Type.IMPACT_FRIEND_REFERRAL, descriptor));
        }
    }

    @Override
    public List<NavMenuItem> createMenuItems(Activity activity, boolean hasHub) {
        if (accountItem == null) {
            accountItem = new AccountSummaryItem();
        }
        Map<String, NavMenuItemDescriptor> menuItems = ImpactMenuItems.INSTANCE.getMenuItems(activity, hasHub);
        List<NavMenuItem> menuItemList = new ArrayList<>();

        // Order matters: log out, account summary, the optional application and liquidity items,
        // offsets, then the keyed entries in the sequence below.
        menuItemList.add(new NavMenuSection(NavMenuItem.Type.LOG_OUT, null));
        menuItemList.add(accountItem);
        // The complete-application item appears only when the cache manager supports it and
        // account registration is enabled.
        if (Control.getInstance().getCacheManager().isCyneFenSupported() &&
                AllowedFeatures.isAccountRegEnabled()) {
            menuItemList.add(new CompleteApplicationMenuItem());
        }
        if (hasMultipleTiers() ) {
            menuItemList.add(new ExcessLiquidityMenuItem(accountTier));
        }
        // The CARBON_OFFSETS_ID entry is an ImpactMenuItem (ImpactMenuItems builds it with
        // createItem); any other type throws ClassCastException.
        ImpactMenuItem cyneFen = (ImpactMenuItem) menuItems.get("CARBON_OFFSETS_ID");
        if (cyneFen != null) {
            if (cyneFenItem == null) {
                cyneFenItem = new CyneFenMenuItem(cyneFen);
            }
            menuItemList.add(cyneFenItem);
        } else {
            // Clearing the field turns later offset callbacks and account resets into no-ops.
            cyneFenItem = null;
        }

        addPendingTasksItem(menuItems, menuItemList, "PENDING_PORTAL_TASKS");
        addItemByKey(menuItems, menuItemList, "INTERACTIVE_ADVISORS_ID");
        addItemByKey(menuItems, menuItemList, "ACCOUNT");
        addItemByKey(menuItems, menuItemList, "ORDERS_TRADES");
        addItemByKey(menuItems, menuItemList, "HELP");
        addItemByKey(menuItems, menuItemList, "LEGAL_ID");
        addItemByKey(menuItems, menuItemList, "CONFIG");
        addItemByKey(menuItems, menuItemList, "FEEDBACK");
        addTypedItemByKey(menuItems, menuItemList, "LORVAVIA_TWO_FACTOR", NavMenuItem.Type.TWO_FACTOR_IMPACT);
        addFriendReferralItem(menuItems, menuItemList, "FRIEND_REFERRAL");

        return menuItemList;
    }

    /**
     * No-op in this menu, as are scrollToTwoFactor and scrollToTransfers below.
     */
    @Override
    public void scrollToDebitCards() {

    }

    @Override
    public void scrollToTwoFactor() {

    }

    @Override
    public void scrollToTransfers() {

    }

    @Override
    public void refresh() {
        super.refresh();

        // The cast throws ClassCastException if the activity is not a BaseActivity.
        BaseActivity<?> tws = (BaseActivity<?>) this.activity;

        for (TwsToolbar toolbar : tws.getTwsToolbars()) {
            // Shows the tier indicator only for more than one tier: a count of 2 shows it, while a
            // count of 1 or no tier data hides it.
            toolbar.setTierIndicatorVisible(hasMultipleTiers());
            BaseActivity.updateToolbarNavigationView(tws);
        }
    }

    @Override
    public void onResumeHook() {
        super.onResumeHook();

        // On resume the account watcher starts. When offsets are enabled, the listener is added
        // and offsets are loaded.
        this.accountManager.activate();

        if (AllowedFeatures.isCyneFenEnabled() ) {
            Control.getInstance().addAccountListener(eventHandler);
            loadCyneFen();
        }
    }

    @Override
    public void onPauseHook() {
        super.onPauseHook();

        // On pause the watcher stops and the account listener is removed.
        this.accountManager.deactivate();

        Control.getInstance().removeAccountListener(eventHandler);
    }

    private void handleAccountEvent(ContractDescriptor conid,
                                    String accountCode,
                                    String value,
                                    String ignore,
                                    AccountAnnotateData tier) {
        // The fourth string is dropped; the UI update runs on the UI thread.
        activity.runOnUiThread(() -> applyAccountUpdate(conid, accountCode, value, tier));
    }

    /**
     * On an account change the old account's offsets are cleared at once, so they are not shown
     * against the new account, and then the current account's offsets are reloaded.
     */
    public final void onAccountUpdate(Account old) {
        if (cyneFenItem != null) {
            cyneFenItem.setCyneFen(null);
            refreshItem(cyneFenItem);
        }
        loadCyneFen();
    }

    public final void applyAccountUpdate(ContractDescriptor conid,
                                    String accountCode,
                                    String value,
                                    AccountAnnotateData tier) {
        accountItem.applyField(conid, accountCode, value, tier);
        refreshItem(accountItem);

        // Only events for the fund account contract carry tier data, so only they store the tier
        // and call refresh; other contracts just update the summary row.
        if (conid.getConId() == FundAccountWatcher.FUND_ACCOUNT_CONTRACT.getConId() &&
                this.activity instanceof BaseActivity) {
            this.accountTier = tier;
            this.refresh();
        }
    }

    public final void loadCyneFen() {
        Account account = Control.getInstance().getCurrentAccount();
        if (account != null) {
            // Offsets are requested for the current calendar year in the device's default time
            // zone. With no current account nothing is fetched and the item keeps its value.
            CarbonLibraryService.service.fetchOffsets(activity, account.getAccountCode(), Calendar.getInstance().get(Calendar.YEAR), refreshCallback);
        }
    }

    public final boolean hasMultipleTiers() {
        // False when no tier has been received or the count is 1 or less.
        return this.accountTier != null && accountTier.getCount() > 1;
    }
}
