/*
 * Defines the main drawer menu: the layout to inflate, the ordered rows built from the nav-menu
 * key map, and scroll targets for the transfers, two-factor and debit-card sections. Each build
 * starts with a HEADER and ends with a FOOTER. In between, a row appears only when its key is in
 * the map and the feature, login or build check for its section passes. The Discover row is kept
 * in a field across rebuilds and is collapsed when it is removed or when the menu unregisters.
 */
package app.activity.navmenu;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.LinkItem;
import api.LinkType;

import app.navdrawer.ExpandableMenuItem;
import app.navdrawer.RestMenuContainers;
import app.uar.UarDataManager;
import app.net.CqeManager;
import app.client.Client;

import control.AllowedFeatures;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.scanner.TwsScannerType;

import utils.FeaturesHelper;

public class TwsNavMenu extends AbstractNavMenu {

    public TwsNavMenu(View v, BaseActivity activity) {
        super(v, activity);
    }

    /**
     * createMenuItems assigns these fields, and its first run happens inside the superclass
     * constructor, before this class's constructor body. They have no initializers, so the values
     * from that first build survive; an initializer such as = null would wipe them after
     * construction.
     */
    public TwoFactorMenuItem2 twoFactorItem;
    public DebitCardsMenuItem debitCardItem;
    public NavMenuItem transfersItem;

    @Override
    public int getLayoutResId() {
        return R.layout.drawer_layout;
    }

    /**
     * Each scroll target stays null until a build adds that section, and scrollToItem does nothing
     * for null.
     */
    @Override
    public void scrollToDebitCards() {
        scrollToItem(debitCardItem);
    }

    @Override
    public void scrollToTwoFactor() {
        scrollToItem(twoFactorItem);
    }

    @Override
    public void scrollToTransfers() {
        scrollToItem(transfersItem);
    }

    /**
     * Collapses and drops the Discover row before the base class unregisters.
     */
    @Override
    public void unregister() {
        dismissDiscover();
        super.unregister();
    }

    /**
     * refresh is passed through to the map provider: false on the first build, true on rebuilds.
     */
    @Override
    public List createMenuItems(Activity activity, boolean refresh) {
        final Map menuMap = NavMenuMapProvider.INSTANCE.getMenuItems(activity, refresh);

        final List items = new ArrayList<>();
        items.add(new NavMenuSection(NavMenuItem.Type.HEADER, null));
        // The subscription store decides where IB_BOT appears. When the store is unavailable,
        // IB_BOT goes into the top actions row with notifications, alerts and general feedback;
        // when it is available, IB_BOT becomes a basic row lower down.
        if (!control.Control.getInstance().getSubscriptionStore().isAvailable()) {
            addTopActionsItem(menuMap, items, new String[]{"NOTIFICATIONS", "ALERTS", "IB_BOT", "GENERAL_FEEDBACK"});
        }

        addBasicItemByKey(menuMap, items, "HOMEPAGE");
        addBasicItemByKey(menuMap, items, "POTFOLIO_POSITIONS");
        if (control.Control.getInstance().getSubscriptionStore().isAvailable()) {
            addBasicItemByKey(menuMap, items, "IB_BOT");
        }
        addBasicItemByKey(menuMap, items, "ACCOUNT");
        addBasicItemByKey(menuMap, items, "QUOTES");
        addBasicItemByKey(menuMap, items, "ORDER_TICKET");
        addBasicItemByKey(menuMap, items, "ORDERS_TRADES");
        addBasicItemByKey(menuMap, items, "OPTION_EXERCISE");
        addBasicItemByKey(menuMap, items, "EVENT_TRADER");
        addBasicItemByKey(menuMap, items, "FIN_LENS");
        addBasicItemByKey(menuMap, items, "IMPACT_LENS");
        final TwsScannerType type = TwsScannerType.allowedType();
        // Adds at most one scanner row, chosen by the allowed scanner type; any other type adds
        // none.
        switch (type) {
            case SCANNER:
                addBasicItemByKey(menuMap, items, "SCANNERS");
                break;
            case CCP_SCANNER:
                addBasicItemByKey(menuMap, items, "NEW_SCANNER");
                break;
            case SCREENER:
                addBasicItemByKey(menuMap, items, "NEW_SCREENER");
                break;
            default:
                break;
        }
        addBasicItemByKey(menuMap, items, "MTA");
        addBasicItemByKey(menuMap, items, "MANAGE_MY_ACCOUNT");

        addBasicItemByKey(menuMap, items, "VIDEO");

        // PORTFOLIO_NEWS is a fallback, added only when NEWS_VIDEO is absent.
        if (!addBasicItemByKey(menuMap, items, "NEWS_VIDEO")) {
            addBasicItemByKey(menuMap, items, "PORTFOLIO_NEWS");
        }

        addBasicItemByKey(menuMap, items, "SEARCHABLE_NEWS");
        addBasicItemByKey(menuMap, items, "TRADE_WORLDWIDE");
        addBasicItemByKey(menuMap, items, "CALENDAR");
        addBasicItemByKey(menuMap, items, "CONFIG");

        if (CqeManager.getManager().getPendingTasks().isEnabled()) {
            addPendingTasksItem(menuMap, items, "PENDING_PORTAL_TASKS");
        }

        addBasicItemByKey(menuMap, items, "DEBUG");
        items.add(new NavMenuSection(NavMenuItem.Type.SPACING, null));
        addExpandableItem(items, R.string.TRADE_NOUN, NavMenuItem.Type.EXPANDED_TRADE);
        addDiscoverItem(items);

        if (shouldShowTransfers()) {
            transfersItem = addExpandableItem(items, R.string.NAVMENU_TRANSFER_PAY, NavMenuItem.Type.EXPANDED_TRANSFERS);
        }
        if (!control.Control.getInstance().getSubscriptionStore().isAvailable()) {
            addExpandableItem(items, R.string.ACCOUNT_MANAGEMENT, NavMenuItem.Type.EXPANDED_ACCOUNT);
        }

        if (!control.Control.isMobileBuild() && control.Control.getInstance().getCacheManager().isEnabled()) {
            addExpandableItem(items, R.string.NAVMENU_RESEARCH_EDUCATION, NavMenuItem.Type.EXPANDED_RESEARCH);
        }

        // The descriptors under these keys are cast to specific types, so the map must hold those
        // types there. The local twoFactorItem shadows the field, which is why the field is set
        // through this.
        final MenuItemTwoFactorHolder twoFactorItem =
                (MenuItemTwoFactorHolder) menuMap.get("LORVAVIA_TWO_FACTOR");
        if (twoFactorItem != null) {
            items.add(this.twoFactorItem = new TwoFactorMenuItem2(twoFactorItem, activity));
        }

        final DebitCardsItem debitCardsItem = (DebitCardsItem) menuMap.get("LORVAVIA_DEBIT_CARDS");
        if (debitCardsItem != null) {
            items.add(debitCardItem = new DebitCardsMenuItem(debitCardsItem));
        }

        addExpandableItem(items, R.string.HELP, NavMenuItem.Type.EXPANDED_HELP);

        // Feedback and the ads row come after Help. The ads row is added here only if its links
        // arrive while this build is still running; otherwise its callback triggers a refresh.
        addFeedbackItems(menuMap, items);
        addAdsLinkItems(items);
        items.add(new NavMenuSection(NavMenuItem.Type.FOOTER, null));

        return items;
    }

    /**
     * Returns false when the transfers list is non-null and either empty or backed by static
     * links; a null list falls through to the later checks. Past that, the section shows on non-CN
     * builds when the client is logged in or the account menu is enabled. E.g. a null list on a
     * non-CN build, logged out, with the account menu enabled, gives true.
     */
    public final boolean shouldShowTransfers() {
        final List transfers = UarDataManager.INSTANCE.getFilteredLinks(LinkType.transfers);
        if (transfers != null && (transfers.isEmpty() || ((LinkItem) transfers.get(0)).usesStaticLinks())) {
            return false;
        }
        return !AllowedFeatures.isCnBuild() &&
                (Client.getInstance().isLoggedIn() || NavMenuMapProvider.INSTANCE.isAccountMenuEnabled());
    }

    public final void dismissDiscover() {
        if (discoverItem != null) {
            discoverItem.collapse();
            discoverItem = null;
        }
    }

    /**
     * Like the fields above, this is set during the first build inside the superclass constructor,
     * so it must keep having no initializer.
     */
    public ExpandableMenuItem discoverItem;

    /**
     * The row is added while the feature is enabled and the container list is null or non-empty,
     * and the same ExpandableMenuItem is reused across rebuilds. An empty list or a disabled
     * feature collapses and drops it instead.
     */
    public final void addDiscoverItem(List items) {
        if (FeaturesHelper.getInstance().isEnabled()) {
            final List containers = RestMenuContainers.INSTANCE.getContainers();
            if (containers == null || !containers.isEmpty()) {
                if (discoverItem == null) {
                    discoverItem = new ExpandableMenuItem(activity, this, R.string.NAVMENU_DISCOVER);
                }
                items.add(discoverItem);
                return;
            }
        }
        dismissDiscover();
    }
}
