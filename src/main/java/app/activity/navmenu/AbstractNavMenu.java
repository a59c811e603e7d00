/*
 * Wraps an activity's content view in an inflated DrawerLayout and runs a RecyclerView menu inside
 * its start drawer. Construction inflates the subclass's layout, puts the content into its content
 * frame, then fills the adapter from createMenuItems, which subclasses build with the add…ByKey
 * helpers over a key-to-descriptor map. Row clicks come back through onItemClick, which dispatches
 * on item type, or through the adapter's listener; most routes end in navigateTo, launchActivity
 * or showToast, and each of these closes the drawer first. refresh and refreshItem rebuild or
 * rebind rows, and they defer or skip that work while the RecyclerView is computing a layout.
 */
package app.activity.navmenu;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.LinksListener;

import app.activity.base.BaseActivityController;
import app.compat.AndroidResources;

import control.Control;
import control.LinksCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;


import app.activity.base.BaseActivity;
import sab.gt.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import sab.gt.app.R;
import sab.gt.impact.account.AccountMetricsBottomSheetDialogFragment;
import sab.gt.impact.account.details.AccountDetailsActivity;
import app.shared.ui.SelectionAdapter;
import app.shared.util.BaseUIUtil;

import lorvavia.LorvaViaFlowFactory;
import sso.AssoAuthenticator;
import utils.MessageUtils;
import webdriver.RestWebAppType;

public abstract class AbstractNavMenu extends NavMenuController {

    /**
     * The inflated root; it is final and set in the constructor, so every other method can rely on
     * it being present.
     */
    public final DrawerLayout drawerLayout;
    public NavMenuItemsAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * True only while buildItems is running createMenuItems; addAdsLinkItems reads it to choose
     * between appending to the list under construction and rebuilding the whole menu.
     */
    public boolean building;

    /**
     * Called from this class's constructor, before any subclass constructor body or field
     * initializer has run, so an implementation must not depend on subclass state.
     */
    public abstract int getLayoutResId();

    public AbstractNavMenu(View v, BaseActivity activity) {
        this(v, activity, null);
    }

    /**
     * Inflates with a null root, so the DrawerLayout has no parent yet; attachContent then builds
     * the menu, which runs the subclass's createMenuItems during this constructor.
     */
    public AbstractNavMenu(View v, final BaseActivity activity, ViewGroup.LayoutParams params) {
        super(activity, true);

        final int layoutResId = getLayoutResId();
        drawerLayout = (DrawerLayout) activity.getLayoutInflater().inflate(layoutResId, null);
        attachContent(v, activity, params);
    }

    /**
     * Places the caller's view in content_frame, using the given layout params when supplied and
     * the frame's defaults when params is null, then builds the menu list.
     */
    public final void attachContent(View v, final BaseActivity activity, ViewGroup.LayoutParams params) {
        FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);
        if (params != null) {
            frameLayout.addView(v, params);
        } else {
            frameLayout.addView(v);
        }
        setupRecycler(activity);
    }

    /**
     * Binds the drawer's RecyclerView to a new adapter filled by a first, non-refresh build, wires
     * the adapter's callbacks back into this menu, and registers a drawer listener that keeps rows
     * current; onRecyclerReady runs last, once the adapter is attached.
     */
    public final void setupRecycler(final BaseActivity activity) {
        recyclerView = drawerLayout.findViewById(R.id.nav_menu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new NavMenuItemsAdapter(activity, this);
        adapter.setItems(buildItems(activity, false));
        // Callbacks from inside rows: two-factor buttons, selections, URL taps and the account
        // metrics entry. Selections are cast to NavMenuItemDescriptor, so the adapter must pass
        // that type.
        adapter.setNavMenuListener(new NavMenuItemsAdapter.NavMenuListener() {
            @Override
            public void onTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
                handleTwoFactorAction(action);
            }

            @Override
            public void onItemSelected(Object item) {
                openMenuItem((NavMenuItemDescriptor) item);
            }

            public void openMenuItem(NavMenuItemDescriptor item) {
                AbstractNavMenu.this.navigateTo(item);
            }

            @Override
            public void openUrl(String url) {
                showToast(url);
            }

            @Override
            public void onAccountMetricsClick() {
                showAccountMetrics();
            }
        });
        // Whole-row clicks go through onItemClick, which dispatches on the row's type.
        adapter.setItemClickListener(this::onItemClick);
        recyclerView.setAdapter(adapter);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Starts true and is cleared after the first slide of the menu, so rows are rebound
            // once per opening rather than on every slide frame; it is re-armed when the menu
            // closes.
            public boolean refreshOnSlide = true;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Only slides of the RecyclerView itself count, because it is the drawer child;
                // any other drawer in the layout is ignored.
                if (drawerView.equals(recyclerView)) {
                    if (refreshOnSlide) {
                        notifyItemsChanged();
                        refreshOnSlide = false;
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BaseUIUtil.hideKeyboardForView(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Account selectors are refreshed on every close, whichever drawer closed, but the
                // slide flag is re-armed only when the menu drawer closed.
                adapter.refreshAccountSelectors();
                if (drawerView.equals(recyclerView)) {
                    refreshOnSlide = true;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on every state change (idle, dragging, settling), so it fires several times
                // during each open or close.
                adapter.refreshReloadables();
            }
        });

        onRecyclerReady(activity, recyclerView);
    }

    /**
     * Hook with an empty default, called once the adapter is attached; the context passed in is
     * the activity.
     */
    public void onRecyclerReady(Context context, RecyclerView recyclerView) {
    }

    public void notifyItemsChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Types not listed in this switch do nothing. Paths that start an activity go through
     * launchActivity, so the drawer closes first, and they add a no_collapse extra.
     */
    public final void onItemClick(SelectionAdapter adapter, final NavMenuItem navMenuItem, View view) {
        switch (navMenuItem.getType()) {
            case DEBIT_CARD:
                DebitCardMenuItem item = (DebitCardMenuItem) navMenuItem;
                Intent intent = LorvaViaCardPreAuthActivity.createStartIntent(activity, item.getNumber());
                intent.putExtra("no_collapse", "true");
                launchActivity(null, intent);
                break;
            // Two-factor rows carry a MenuItemTwoFactorHolder as their descriptor; a tap on the
            // row body runs that holder's primary action, the same path its buttons take through
            // the adapter listener.
            case TWO_FACTOR_IMPACT: {
                final NavMenuSection menuEntryItem = (NavMenuSection) navMenuItem;
                final MenuItemTwoFactorHolder entry = (MenuItemTwoFactorHolder) menuEntryItem.getDescriptor();
                final MenuItemTwoFactorHolder.Action primaryAction = entry.getPrimaryAction();
                handleTwoFactorAction(primaryAction);
            }
            break;
            case BASIC_IMPACT:
            // Both types hold a plain descriptor and share navigateTo, which ignores a descriptor
            // that has no destination.
            case CARBON_OFFSETS: {
                NavMenuSection menuEntryItem = (NavMenuSection) navMenuItem;
                navigateTo(menuEntryItem.getDescriptor());
            }
            break;
            // Opens account details with the no_collapse extra and a boolean open_in_root flag.
            case IMPACT_ACCOUNT_SUMMARY:
                final Intent addFundsIntent = BaseUIUtil.createIntent(activity, AccountDetailsActivity.class);
                addFundsIntent.putExtra("no_collapse", "true");
                addFundsIntent.putExtra("open_in_root", true);
                launchActivity(null, addFundsIntent);
                break;
            // Closes the drawer through startCompleteApplication, then hands off to the SSO
            // authenticator.
            case COMPLETE_APPLICATION:
                startCompleteApplication();
                break;
            case LOG_OUT:
                // The log-out dialog is handled by the activity's own dialog handling.
                activity.showDialog(BaseActivityController.DIALOG_LOG_OUT);
                break;
        }
    }

    /**
     * @return list of built {@link NavMenuItem}
     */
    public List buildItems(Activity activity, boolean refresh) {
        // Sets the building flag around the subclass build so asynchronous item sources know a
        // list is being filled; refresh is passed through as false on the first build and true
        // from refresh and reloadItems.
        building = true;
        final List menuItems = createMenuItems(activity, refresh);
        building = false;
        return menuItems;
    }

    /**
     * Returns the full ordered row list. The first call happens inside the constructor, before
     * subclass field initializers run.
     */
    public abstract List createMenuItems(Activity activity, boolean refresh);

    /**
     * Rebinds one row fully; refreshItemPayload passes a partial-update payload instead.
     */
    public void refreshItem(NavMenuItem navMenuItem) {
        refreshItemPayload(navMenuItem, null);
    }

    /**
     * The whole update is dropped, not posted, while the RecyclerView is computing a layout,
     * because notifying an adapter at that point is not allowed. A row that is not in the adapter
     * (NO_POSITION) is ignored. A non-null Unit is forwarded as the payload so the row can take a
     * partial bind.
     */
    public void refreshItemPayload(NavMenuItem navMenuItem, kotlin.Unit kUnit) {
        if (!recyclerView.isComputingLayout()) {
            final int index = adapter.indexOfItem(navMenuItem);
            if (index != RecyclerView.NO_POSITION) {
                if (kUnit != null) {
                    adapter.notifyItemChanged(index, kUnit);
                } else {
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void navigateTo(NavMenuItemDescriptor mItem) {
        // Only items that lead somewhere close the drawer and navigate; an item with none of these
        // targets is ignored. The targets are the ones handleNavItem routes by: the action, the links
        // descriptor, the link badge, the intent, the target (activity or fragment) class, the SSO target.
        if (mItem.getAction() != null
                || mItem.getLinksDescriptor() != null
                || mItem.getRightBadge() != null
                || mItem.getIntent() != null
                || mItem.getTargetClass() != null
                || mItem.getNavTarget() != null) {
            // Drawer-closing step shared with launchActivity, showToast, startCompleteApplication
            // and ACTIVATE_VIA_SID: setSaveEnabled(false) stops the DrawerLayout from saving its
            // view state, including which drawer is open, before the screen changes.
            drawerLayout.setSaveEnabled(false);
            closeDrawerIfOpen();
            // The base class routes the item to its actual destination.
            super.navigateTo(mItem);
        }
    }

    /**
     * Releases the adapter, then unregisters; subclasses extend unregister to add their own
     * cleanup.
     */
    public void destroy() {
        adapter.destroy();
        unregister();
    }

    /**
     * Shown as a bottom sheet on the activity's fragment manager under the tag Account Metrics;
     * unlike the launch paths, this one leaves the drawer as it is.
     */
    public final void showAccountMetrics() {
        AccountMetricsBottomSheetDialogFragment f = AccountMetricsBottomSheetDialogFragment.newInstance();
        f.show(activity.getSupportFragmentManager(), "Account Metrics");
    }

    public final void startCompleteApplication() {
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        AssoAuthenticator.openCompleteApplication(activity);
    }

    /**
     * Every activity launch from this menu passes through here. activityClass is null when the
     * intent already names its target, and every call in this class passes it that way.
     */
    @Override
    public void launchActivity(Class activityClass, Intent intent) {
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        super.launchActivity(activityClass, intent);
    }

    /**
     * Closes the drawer before the base class shows the message; row URL taps reach this method
     * through openUrl.
     */
    @Override
    public void showToast(String msg) {
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        super.showToast(msg);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * These methods act only on the START drawer and check its state first, so a drawer that is
     * already open stays open and one that is already closed stays closed.
     */
    public void openDrawer() {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Flips the START drawer between open and closed.
     */
    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void addDrawerListener(DrawerLayout.DrawerListener drawerListener) {
        drawerLayout.addDrawerListener(drawerListener);
    }

    /**
     * Rebinds the existing rows without rebuilding the list; refresh is the call that re-runs
     * createMenuItems.
     */
    public void refreshMenu() {
        notifyItemsChanged();
    }

    /**
     * Adds an item (BASIC_IMPACT unless a type is given) for the key if the map has one, and returns whether it did.
     */
    public boolean addItemByKey(Map<String, NavMenuItemDescriptor> menuMap, List items, String key) {
        return addTypedItemByKey(menuMap, items, key, null);
    }

    /**
     * A missing key, or a key mapped to null, adds nothing and returns false; a null type falls
     * back to BASIC_IMPACT. The boolean lets callers chain fallbacks, adding a second key only
     * when the first returned false.
     */
    public boolean addTypedItemByKey(Map<String, NavMenuItemDescriptor> menuMap, List items, String key, NavMenuItem.Type type) {
        NavMenuItemDescriptor rawEntry = menuMap.get(key);
        if (rawEntry != null) {
            items.add(new NavMenuSection(type == null ? NavMenuItem.Type.BASIC_IMPACT : type, rawEntry));
            return true;
        }
        return false;
    }

    /**
     * @return true if the item was added
     */
    public boolean addBasicItemByKey(Map<String, NavMenuItemDescriptor> menuMap, List items, String key) {
        // Same rule as addTypedItemByKey, except that the row is always typed BASIC_TWS.
        NavMenuItemDescriptor menuItem = menuMap.get(key);
        if (menuItem != null) {
            items.add(new NavMenuSection(NavMenuItem.Type.BASIC_TWS, menuItem));
            return true;
        }
        return false;
    }

    /**
     * Tests presence with containsKey, then adds a PENDING_TASKS_OPEN_URL row holding the mapped
     * descriptor.
     */
    public boolean addPendingTasksItem(Map<String, NavMenuItemDescriptor> menuMap, List items, String key) {
        if (menuMap.containsKey(key)) {
            NavMenuItemDescriptor menuItem = menuMap.get(key);
            items.add(new NavMenuSection(NavMenuItem.Type.PENDING_TASKS_OPEN_URL, menuItem));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gathers the descriptors of the keys present, in key order, into the extras of one
     * TOP_ACTIONS row that has no descriptor of its own, and adds the row only if at least one key
     * matched. E.g. keys {A, B, C} with only A and C mapped give one row whose extras are [A, C].
     */
    public void addTopActionsItem(Map<String, NavMenuItemDescriptor> menuMap, List items, String[] keys) {
        final NavMenuSection ti = new NavMenuSection(NavMenuItem.Type.TOP_ACTIONS, null);
        for (String key : keys) {
            if (menuMap.containsKey(key)) {
                ti.getExtras().add(menuMap.get(key));
            }
        }
        if (!ti.getExtras().isEmpty()) {
            items.add(ti);
        }
    }

    /**
     * Adds an EXPANDABLE header titled from the string resource, with one child row of the given
     * type, and returns the header so callers can keep it as a scroll target.
     */
    public NavMenuItem addExpandableItem(List items, int titleRes, NavMenuItem.Type type) {
        final NavMenuSection expandedItem = createExpandableItem(titleRes);
        final NavMenuSection typedItem = createTypedItem(type);
        expandedItem.getChildren().add(typedItem);
        items.add(expandedItem);
        return expandedItem;
    }

    public final NavMenuSection createTypedItem(NavMenuItem.Type type) {
        return createItem(type, null);
    }

    /**
     * Wraps a descriptor built from the title, with every other constructor argument fixed, in a
     * row of the given type; createTypedItem passes a null title.
     */
    public final NavMenuSection createItem(NavMenuItem.Type type, String title) {
        final NavMenuItemDescriptor menuItem = new NavMenuItemDescriptor(title, null, null, null, null, null, null, "NULL", null, null);
        return new NavMenuSection(type, menuItem);
    }

    public final NavMenuSection createExpandedItem() {
        return createTypedItem(NavMenuItem.Type.EXPANDED);
    }

    /**
     * The header title is read from the resource id at the moment the row is built.
     */
    public NavMenuSection createExpandableItem(int titleId) {
        return createItem(NavMenuItem.Type.EXPANDABLE, AndroidResources.getString(titleId));
    }

    /**
     * Mobile builds never get the ads row. Otherwise the ads-manager links are requested; when
     * they arrive they are handled on the UI or platform thread, and a load failure is only
     * logged.
     */
    public void addAdsLinkItems(final List items) {
        if (Control.isMobileBuild()) {
            return;
        }
        LinksCacheManager.getInstance().requestLinksForAppType(RestWebAppType.ADS_MANAGER, new LinksListener() {
            @Override
            public void onLinksLoaded(final Map links) {
                BaseUIUtil.runOnUiOrPlatform(() -> addAdsItemIfPresent(links, items));
            }

            @Override
            public void onFailure(String msg) {
                MessageUtils.logError("TwsNavigationDrawer failed to load ads link data: " + msg);
            }

            // Acts only if the links contain an ads-manager link. While a build is running, an ADS
            // row is appended to the list being built; after the build has finished, refresh
            // rebuilds the whole menu instead.
            public final void addAdsItemIfPresent(Map links, List accountItems) {
                if (LinksCacheManager.findLinkForAppType(RestWebAppType.ADS_MANAGER, links) != null) {
                    if (building) {
                        accountItems.add(new NavMenuSection(NavMenuItem.Type.ADS, null));
                    } else {
                        AbstractNavMenu.this.refresh();
                    }
                }
            }
        });
    }

    /**
     * Adds a FEEDBACK expandable header whose single child is an EXPANDED row, and that row holds
     * as hidden items a BASIC_TWS row for each feedback key present, in key order. With none of
     * the keys present, no header is added. FRIEND_REFERRAL is independent: when present it is
     * appended after the header as its own row. E.g. only BETA_FEEDBACK and FRIEND_REFERRAL
     * present gives the header with one hidden row, then the referral row.
     */
    public void addFeedbackItems(Map<String, NavMenuItemDescriptor> menuMap, List items) {
        final String[] feedbackKeys = {
                "FEEDBACK",
                "IBOT_FEEDBACK",
                "BETA_FEEDBACK"
        };

        // Each feedback entry is a basic row (as addBasicItemByKey adds them), held by the
        // expanded section.
        final List<NavMenuItem> feedbackItems = new ArrayList<>(feedbackKeys.length);
        for (String key : feedbackKeys) {
            final NavMenuItemDescriptor item = menuMap.get(key);
            if (item != null) {
                feedbackItems.add(new NavMenuSection(NavMenuItem.Type.BASIC_TWS, item));
            }
        }
        NavMenuSection ti = null;
        if (!feedbackItems.isEmpty()) {
            ti = createExpandedItem();
            ti.getHiddenItems().addAll(feedbackItems);
        }
        final NavMenuItemDescriptor friendReferral = menuMap.get("FRIEND_REFERRAL");

        // -1 means no feedback section; the title resource is set only when the expanded row
        // exists.
        int feedbackTitleResId = -1;
        if (ti != null) {
            feedbackTitleResId = R.string.FEEDBACK;
        }
        if (feedbackTitleResId != -1) {
            final NavMenuSection feedbackItem = createExpandableItem(feedbackTitleResId);
            feedbackItem.getChildren().add(ti);
            items.add(feedbackItem);
        }
        if (friendReferral != null) {
            items.add(new NavMenuSection(NavMenuItem.Type.FRIEND_REFERRAL, friendReferral));
        }
    }

    /**
     * Full rebuild that re-runs createMenuItems with refresh true. It returns early if
     * setupRecycler has not yet set the adapter. During a layout pass the rebuild is posted to run
     * after the pass, so the adapter is not changed mid-layout.
     */
    @Override
    public void refresh() {
        if (adapter == null) {
            return;
        }
        if (!recyclerView.isComputingLayout()) {
            adapter.setItems(buildItems(activity, true));
        } else {
            recyclerView.post(this::reloadItems);
        }
    }

    /**
     * The same rebuild as refresh without the checks; it is the runnable that refresh posts.
     */
    public final void reloadItems() {
        adapter.setItems(buildItems(activity, true));
    }

    /**
     * Scrolls to the row, selects it if it is not already selected, then scrolls on to the
     * position getChildCount rows further down and highlights that row once its view is bound.
     * E.g. an item at position 5 with 2 children targets position 7. A null item, or one not in
     * the adapter, does nothing.
     */
    public void scrollToItem(NavMenuItem item) {
        if (item == null) {
            return;
        }
        final int itemPosition = adapter.indexOfItem(item);
        if (itemPosition != RecyclerView.NO_POSITION) {
            recyclerView.smoothScrollToPosition(itemPosition);
            if (!adapter.isSelected(itemPosition)) {
                adapter.setSelectedPositions(itemPosition);
            }
            final int childPosition = itemPosition + item.getChildCount();
            // The listener removes itself as soon as a holder for the target position exists, so
            // the highlight runs only once per call.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    final RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(childPosition);
                    if (vh != null) {
                        highlightView(vh.itemView);
                        recyclerView.removeOnScrollListener(this);
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                }
            });
            recyclerView.smoothScrollToPosition(childPosition);
        }
    }

    /**
     * Animates the row background to the accent colour at alpha 51 of 255 (about 20%), then,
     * through one REVERSE repeat, back again; each leg lasts the platform's long animation time.
     */
    public final void highlightView(View itemView) {
        final int viewThemeColor = BaseUIUtil.getViewThemeColor(itemView, R.attr.colorAccent);
        final ObjectAnimator backgroundColorAnimator =
                ObjectAnimator.ofArgb(
                        itemView,
                        "BackgroundColor",
                        Color.argb(
                                51,
                                Color.red(viewThemeColor),
                                Color.green(viewThemeColor),
                                Color.blue(viewThemeColor)));
        backgroundColorAnimator.setInterpolator(new DecelerateInterpolator());
        backgroundColorAnimator.setDuration(itemView.getResources().getInteger(android.R.integer.config_longAnimTime));
        backgroundColorAnimator.setRepeatCount(1);
        backgroundColorAnimator.setRepeatMode(ValueAnimator.REVERSE);

        backgroundColorAnimator.start();
    }

    public abstract void scrollToDebitCards();

    public abstract void scrollToTwoFactor();

    public abstract void scrollToTransfers();

    /**
     * Four actions build an intent, which gets no_collapse and goes through launchActivity, so the
     * drawer closes. ACTIVATE_VIA_SID closes the drawer itself and starts socket SSO with no
     * intent. Any other action is logged by its ordinal and ignored, so intent is always set by
     * the time putExtra runs.
     */
    public final void handleTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
        Intent intent;

        switch (action) {
            case RECOVER_COMMON:
                intent = IxneDexActivity.createStartIntent(activity, true);
                break;
            case RECOVER_UUID:
                intent = LorvaViaUuidRecoveryActivity.createStartIntent(activity, true);
                break;
            case ADD_USER:
                intent = new Intent(activity, LorvaViaEnableUserActivity.class);
                break;
            case GENERATE_CODE:
                intent = LorvaViaFlowFactory.createLaunchIntent(activity);
                break;
            case ACTIVATE_VIA_SID:
                drawerLayout.setSaveEnabled(false);
                closeDrawerIfOpen();
                AssoAuthenticator.openSocketSso();
                return;
            default:
                logger.err("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = " + action.ordinal());
                return;
        }
        intent.putExtra("no_collapse", "true");
        launchActivity(null, intent);
    }
}
