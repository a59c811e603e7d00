/*
 * Keeps one static, process-wide map from subscription keys to subscriptions and drives their
 * lifecycle: reserving keys, storing, looking up, hiding, unbinding, unsubscribing, detaching and
 * cleaning up. Lookups turn the BaseSubscription.EMPTY sentinel into null, and activeSubscriptions
 * filters it out. registerKey compacts the map once it holds more than 50 entries. Bulk walks
 * either use the priority-sorted active stream or the raw map, and each subscription's
 * SurvivalLevel decides whether it may be hidden, unbound, unsubscribed, resubscribed or cleaned.
 * As a Watchdog, pause arms a timer that runs unsubscribeEverything after 45 s (300 s once after
 * setExtendedTimeout), and resume stops it.
 */
package app.client;

import app.optionchain.OptionChainPage;

import control.Control;
import control.Record;

import text.CoreUtils;
import text.Logger;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.requests.AccountRequest;

import sab.gt.activity.alerts.AlertEditActivity;
import sab.gt.activity.alerts.AlertsListFragment;
import sab.gt.activity.alerts.ConditionEditActivity;
import sab.gt.activity.alrafen.AlraFenModifyOrderActivity;
import sab.gt.activity.cynefen.ImpactCarbonTransactionHistoryFragment;
import sab.gt.activity.closeallpositions.CloseAllPositionsActivity;
import sab.gt.activity.combo.OptionChainActivity;
import app.activity.debug.DebugActivity;
import sab.gt.activity.fyi.BaseNotificationActivity;
import sab.gt.activity.image.AboutActivity;
import sab.gt.activity.image.StartupActivity;
import sab.gt.activity.main.RootContainerActivity;
import trading.activity.orders.ExitStrategyActivity;
import sab.gt.activity.pdf.PdfChartActivity;
import sab.gt.activity.pdf.PdfIntroActivity;
import app.activity.portfolio.BasePortfolioSubscription;
import app.activity.portfolio.PortfolioTotalsManager;
import app.activity.quotes.QuotesSubscription;
import sab.gt.activity.recurringinvesttment.BaseRecurringInvestmentFragment;
import sab.gt.activity.scanners.ScannerActivity;
import sab.gt.activity.scanners.ScannersListActivity;
import app.trade.activity.selectcontract.AbstractContractSelectActivity;
import app.trade.activity.selectcontract.QueryContractSubscription;
import app.activity.trades.TradeDetailsActivity;
import sab.gt.chart.FullScreenChartActivity;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import shared.app.Watchdog;

import app.subscription.AlertsSubscription;

import app.config.AppServices;

import utils.BaseLogger;
import utils.BackPressAction;
import utils.MessageUtils;

import app.contract2.SmartOrderType;

import scanners.quotes.ScannerQuotesSubscription;
import scanners.quotes.ScannersListSubscription;

public class SubscriptionManager extends Watchdog {
    public static final Logger logger = new BaseLogger("SubscriptionMgr");
    /**
     * Entry count above which registerKey rebuilds the map without its EMPTY entries.
     */
    private static final int MAX_SUBSCRIPTIONS = 50;

    /**
     * Each of these keys wraps the fully qualified class name of the screen it belongs to.
     */
    public static final BaseSubscription.SubscriptionKey aboutKey = new BaseSubscription.SubscriptionKey(AboutActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey alertEditKey = new BaseSubscription.SubscriptionKey(AlertEditActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey alraFenKey = new BaseSubscription.SubscriptionKey(AlraFenModifyOrderActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey conditionEditKey = new BaseSubscription.SubscriptionKey(ConditionEditActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey closeAllPositionsKey = new BaseSubscription.SubscriptionKey(CloseAllPositionsActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey exitStrategyKey = new BaseSubscription.SubscriptionKey(ExitStrategyActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey fullScreenChartKey = new BaseSubscription.SubscriptionKey(FullScreenChartActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey notificationKey = new BaseSubscription.SubscriptionKey(BaseNotificationActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey optionChainKey = new BaseSubscription.SubscriptionKey(OptionChainActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey scannerKey = new BaseSubscription.SubscriptionKey(ScannerActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey scannersListKey = new BaseSubscription.SubscriptionKey(ScannersListActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey startupKey = new BaseSubscription.SubscriptionKey(StartupActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey tradeDetailsKey = new BaseSubscription.SubscriptionKey(TradeDetailsActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey debugKey = new BaseSubscription.SubscriptionKey(DebugActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey pdfChartKey = new BaseSubscription.SubscriptionKey(PdfChartActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey pdfIntroKey = new BaseSubscription.SubscriptionKey(PdfIntroActivity.class.getName());
    public static final BaseSubscription.SubscriptionKey rootContainerKey = new BaseSubscription.SubscriptionKey(RootContainerActivity.class.getName());
    /**
     * Unlike its neighbours, this key wraps a plain string rather than a class name.
     */
    public static final BaseSubscription.SubscriptionKey portfolioKey = new BaseSubscription.SubscriptionKey("Portfolio");
    public static final BaseSubscription.SubscriptionKey impactCarbonKey = new BaseSubscription.SubscriptionKey(ImpactCarbonTransactionHistoryFragment.class.getName());
    public static final BaseSubscription.SubscriptionKey recurringInvestmentKey = new BaseSubscription.SubscriptionKey(BaseRecurringInvestmentFragment.class.getName());
    // Removed subscriptions are kept as the BaseSubscription.EMPTY placeholder instead of being deleted
    /** The names the Kotlin fragments use for the keys above. */
    public static final BaseSubscription.SubscriptionKey CARBON_TRANSACTIONS = impactCarbonKey;
    /**
     * Both aliases are the very same key instances, so using either name reaches the same map
     * entry.
     */
    public static final BaseSubscription.SubscriptionKey RECURRING = recurringInvestmentKey;

    /**
     * Not final because registerKey swaps in a new map when compacting, so code should re-read
     * this field instead of holding on to an earlier map.
     */
    public static ConcurrentHashMap<BaseSubscription.SubscriptionKey, BaseSubscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * One-shot flag: the next scheduleAutoUnsubscribe consumes it, uses 300 s instead of 45 s and
     * resets it.
     */
    public static boolean extendedTimeoutPending;

    /**
     * Passes the flag to each stored value, including EMPTY entries, because only null is skipped
     * and activeSubscriptions is not used here.
     */
    public static void setAllSuspended(boolean flag) {
        for (BaseSubscription subscription : subscriptions.values()) {
            if (subscription != null) {
                subscription.setSuspended(flag);
            }
        }
    }

    /**
     * Reserves the key by storing EMPTY, overwriting any subscription already held under it.
     */
    public static void registerKey(BaseSubscription.SubscriptionKey key) {
        // put returns the previous value. Anything other than EMPTY triggers a dump, and that
        // includes a live subscription and also null, which put returns for a key seen for the
        // first time.
        if (subscriptions.put(key, BaseSubscription.EMPTY) != BaseSubscription.EMPTY)
            dumpStorage(false);

        // Compaction: for example, 51 entries of which 40 are EMPTY leave 11. The key just
        // reserved is itself EMPTY, so it is dropped as well.
        if (subscriptions.size() > MAX_SUBSCRIPTIONS) {
            final ConcurrentHashMap<BaseSubscription.SubscriptionKey, BaseSubscription> tmp = new ConcurrentHashMap<>();
            for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry : subscriptions.entrySet())
                if (entry.getValue() != BaseSubscription.EMPTY)
                    tmp.put(entry.getKey(), entry.getValue());

            logger.log(".removeSubscription Subscription map reduced from "
                    + subscriptions.size() + " to " + tmp.size(), true);
            // The field is reassigned rather than cleared in place, so a loop already running over
            // the old map keeps running over it.
            subscriptions = tmp;
        }
    }

    /**
     * Only reserves the key. The subscription object is stored later, by addSubscription.
     */
    public static void registerSubscription(BaseSubscription subscription) {
        registerKey(subscription.getKey());
    }

    /**
     * Detaches rather than unsubscribes. Every active subscription whose parent key equals
     * controllerKey has its parent cleared (in unsubscribe-priority order), and then the
     * subscription stored under controllerKey has its controller cleared.
     */
    public static void unsubscribeKey(BaseSubscription.SubscriptionKey controllerKey) {
        sortedSubscriptions()
                .filter(s -> isRelatedTo(controllerKey, s))
                .forEach(SubscriptionManager::clearParent);

        // The lookup goes through getSubscription, so an EMPTY or missing entry reaches
        // BackPressAction.of as null.
        getSubscriptionWrapper(controllerKey).ifPresent((Consumer<BaseSubscription>) SubscriptionManager::clearController);
    }

    /**
     * The order is fixed: totals are cleaned up first, then every eligible active subscription is
     * resubscribed, and the totals manager is initialized only after that.
     */
    public static void reinitPortfolioTotals() {
        PortfolioTotalsManager manager = PortfolioTotalsManager.INSTANCE;

        manager.cleanup(false);

        sortedSubscriptions().forEach(SubscriptionManager::resubscribeIfAllowed);

        manager.init();
    }

    /**
     * Restarts subscribed chart or expanded-row handlers whose record key is a smart order type.
     * Holders with no handler, or with an unsubscribed one, are skipped.
     */
    public static void refreshRecordState() {
        for (BaseSubscription subscription : subscriptions.values()) {
            if (subscription instanceof StatefulActivityHolder) {
                ActivityStateHandler activityStateHandler =
                        ((StatefulActivityHolder) subscription).getStateHandler();

                if (activityStateHandler == null || !activityStateHandler.isSubscribed()) {
                    continue;
                }

                boolean refreshNeeded = false;
                if (activityStateHandler instanceof ChartSubscription) {
                    // Only chart and expanded-row handlers are checked; their data is read as
                    // Record or AccountRequest, so any other data type there would throw.
                    refreshNeeded = SmartOrderType.isSmartOrder(((Record) ((ChartSubscription) activityStateHandler).getData()).getKey());
                } else if (activityStateHandler instanceof ExpandedRowSubscription) {
                    refreshNeeded = SmartOrderType.isSmartOrder(((ExpandedRowSubscription) activityStateHandler).getData().getKey());
                }

                // Calling stop and then startAndSubscribe restarts the handler from scratch
                // instead of leaving its current stream running.
                if (refreshNeeded) {
                    activityStateHandler.stop();
                    activityStateHandler.startAndSubscribe();
                }
            }
        }
    }

    /**
     * Casts whatever is stored under scannerKey, and returns null when the entry is absent or
     * EMPTY.
     */
    public static ScannerQuotesSubscription getScannerController() {
        return (ScannerQuotesSubscription) getSubscription(scannerKey);
    }

    public static ScannersListSubscription getScannersListController() {
        return (ScannersListSubscription) getSubscription(scannersListKey);
    }

    /**
     * Stores the subscription under its own key, replacing an EMPTY reservation or an earlier
     * subscription. A key identical to SubscriptionKey.NONE (compared with ==) is never stored.
     */
    public static void addSubscription(BaseSubscription subscription) {
        if (subscription.getKey() == BaseSubscription.SubscriptionKey.NONE)
            return;

        final BaseSubscription.SubscriptionKey key = subscription.getKey();

        subscriptions.put(key, subscription);
        logger.log(".setSubscription added to collection:" + subscription, true);

        // A destroyed subscription is still stored; this check only logs an error after the put.
        if (subscription.isDestroyed())
            logger.err(".setSubscription Destroyed subscription registered again! Subscription = " + subscription);

    }

    /**
     * unsubscribeAll, unbindAllSubscriptions, reinitPortfolioTotals and unsubscribeKey walk
     * subscriptions in this order, while hideAllExcept and cleanupSubscriptions iterate the raw
     * map instead.
     */
    public static Stream<BaseSubscription> sortedSubscriptions() {
        return activeSubscriptions().sorted(BaseSubscription.ProcessPriority.unSubscribePriorityComparator);
    }

    /**
     * Same test as isRegistered: true for anything except the EMPTY sentinel.
     */
    public static boolean isNotSentinel(BaseSubscription controller) {
        return controller != BaseSubscription.EMPTY;
    }

    /**
     * unsubscribeLowerPriority uses this group comparison to decide whether to act at all.
     */
    public static boolean sharesGroup(BaseSubscription.SubscriptionKey key, BaseSubscription.SubscriptionKey registered) {
        return CoreUtils.stringsEqual(registered.group(), key.group());
    }

    public static boolean isRegistered(BaseSubscription controller) {
        return controller != BaseSubscription.EMPTY;
    }

    /**
     * A key without a parent key marks a top-level subscription, which is the only kind
     * unsubscribeLowerPriority considers.
     */
    public static boolean isUnattached(BaseSubscription.SubscriptionKey key) {
        return key.parentKey() == null;
    }

    /**
     * True when the controller's parent key equals key, meaning the controller is a child of key.
     */
    public static boolean isRelatedTo(BaseSubscription.SubscriptionKey key, BaseSubscription controller) {
        return CoreUtils.objectsEqual(controller.getKey().parentKey(), key);
    }

    /**
     * A smaller number means lower priority. For example, registered 2 against key 5 gives true.
     */
    public static boolean isLowerPriority(BaseSubscription.SubscriptionKey key, BaseSubscription.SubscriptionKey registered) {
        return registered.priority() < key.priority();
    }

    /**
     * Resubscribes only subscriptions that are non-null, active and whose survival level allows
     * resubscribing.
     */
    public static void resubscribeIfAllowed(BaseSubscription subscription) {
        if (subscription != null && subscription.isActive() && subscription.getSurvivalLevel().allowToResubscribe())
            subscription.resubscribe();
    }

    /**
     * Never hides topSubscription itself. Null entries are skipped.
     */
    public static void hideIfAllowed(BaseSubscription topSubscription, BaseSubscription controller) {
        if (controller != null && controller != topSubscription && controller.getSurvivalLevel().allowToHide())
            controller.processOnHide();
    }

    /**
     * Calls unbind on every subscription other than topSubscription whose survival level answers
     * allowToBind.
     */
    public static void bindIfAllowed(BaseSubscription topSubscription, BaseSubscription controller) {
        if (controller != null && controller != topSubscription && controller.getSurvivalLevel().allowToBind())
            controller.unbind();
    }

    public static void clearParent(BaseSubscription subscription) {
        subscription.setParent(null);
    }

    public static void clearController(BaseSubscription controller) {
        controller.setController(null);
    }

    /**
     * A subscription is unsubscribed when its level is NORMAL, or UNSUBSCRIBE_ON_DISCONNECT with
     * no top subscription, and it is neither the top subscription nor a child of the top key.
     */
    public static void tryToUnsubscribe(BaseSubscription topSubscription, BaseSubscription subscription) {
        boolean survivalLevelAllowUnsubscribe =
                subscription.getSurvivalLevel() == BaseSubscription.SurvivalLevel.NORMAL
                        || (subscription.getSurvivalLevel() == BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT && topSubscription == null);

        if (subscription != topSubscription) {
            // The parent key is compared with the top subscription's key, or with null when there
            // is no top subscription.
            boolean relatedSubscriptions = CoreUtils.objectsEqual(subscription.getKey().parentKey(), topSubscription != null ? topSubscription.getKey() : null);

            if (logger.logAll()) {
                logger.debug("tryToUnsubscribe topSubscription = " + topSubscription);
                logger.debug("tryToUnsubscribe toUnsubscribe = " + subscription);
                logger.debug("tryToUnsubscribe survivalLevelAllowUnsubscribe = " + survivalLevelAllowUnsubscribe);
                logger.debug("tryToUnsubscribe relatedSubscriptions = " + relatedSubscriptions);
            }

            if (survivalLevelAllowUnsubscribe && !relatedSubscriptions)
                subscription.unsubscribe(false);
        }
    }

    /**
     * Per-element adapter for unbindAllSubscriptions.
     */
    public static void bindOthers(BaseSubscription topSubscription, BaseSubscription s) {
        bindIfAllowed(topSubscription, s);
    }

    public static void unbindAllSubscriptions(BaseSubscription topSubscription) {
        logger.log(".unbindAll", true);
        sortedSubscriptions().forEach(subscription -> bindOthers(topSubscription, subscription));
    }

    /**
     * Per-element adapter for unsubscribeAll.
     */
    public static void unsubscribeOthers(BaseSubscription topSubscription, BaseSubscription subscription) {
        tryToUnsubscribe(topSubscription, subscription);
    }

    /**
     * Runs as the auto-unsubscribe timer action. Portfolio totals are cleaned first, and passing
     * null as the top subscription also lets UNSUBSCRIBE_ON_DISCONNECT subscriptions qualify.
     */
    public static void unsubscribeEverything() {
        PortfolioTotalsManager.INSTANCE.cleanup(false);
        unsubscribeAll(null);
    }

    public static void unsubscribeAll(BaseSubscription topSubscription) {
        logger.log(".unsubscribeAll", true);
        sortedSubscriptions().forEach(subscription -> unsubscribeOthers(topSubscription, subscription));
    }

    /**
     * Without force, the dump happens only when extended logging is enabled and Control reports a
     * global pause. EMPTY entries are never printed.
     */
    public static void dumpStorage(boolean force) {

        if (!force && (!MessageUtils.isExtLogEnabled() || !Control.isGlobalPaused()))
            return;

        logger.debug("*************************** Storage *****************************************************************");
        for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry : subscriptions.entrySet())
            if (entry.getValue() != BaseSubscription.EMPTY)
                logger.debug(entry.getValue().toString());

        logger.debug("*************************** Storage END *************************************************************");
    }

    /**
     * The stream is built over whichever map the field holds at call time, dropping null and EMPTY
     * values.
     */
    public static Stream<BaseSubscription> activeSubscriptions() {
        return subscriptions.values()
                .stream()
                .filter(Objects::nonNull)
                .filter(SubscriptionManager::isRegistered);
    }

    public static OptionChainPage getOptionChainController() {
        return (OptionChainPage) getSubscription(optionChainKey);
    }

    public static BasePortfolioSubscription getPortfolioController() {
        return (BasePortfolioSubscription) getSubscription(portfolioKey);
    }

    public static AlertsSubscription getAlertsController() {
        return (AlertsSubscription) getSubscription(alertsListKey());
    }

    /**
     * Passing true lets saved subscriptions be cleaned too; with false, saved ones would be kept.
     */
    public static void cleanupExcept(BaseSubscription topSubscription) {
        cleanupSubscriptions(topSubscription, true);
    }

    /**
     * Walks the raw map rather than the sorted stream, so no priority order applies to hiding.
     */
    public static void hideAllExcept(BaseSubscription topSubscription) {
        logger.log(".processOnHideAll", true);
        for (BaseSubscription controller : subscriptions.values()) {
            hideIfAllowed(topSubscription, controller);
        }
    }

    /**
     * Despite the parameter name, true allows saved subscriptions to be cleaned and false protects
     * them; the log line calls it cleanupSaved. Unsubscribing others comes first, then eligible
     * entries are reset to EMPTY.
     */
    public static void cleanupSubscriptions(BaseSubscription topSubscription, boolean leaveSaved) {
        logger.debug(".cleanupSubscriptions (topSubscription = " + topSubscription + ", cleanupSaved = " + leaveSaved + ")");

        unsubscribeAll(topSubscription);

        BaseSubscription.SubscriptionKey topSubscriptionKey = topSubscription != null ? topSubscription.getKey() : null;

        boolean removedSubscriptions = false;

        for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry : subscriptions.entrySet()) {
            BaseSubscription s = entry.getValue();
            // An entry is reset only if it is not the top subscription, not already EMPTY, passes
            // the saved rule, is allowed by allowToCleanup, and is not a child of the top key.
            if (s != null
                    && s != topSubscription
                    && s != BaseSubscription.EMPTY
                    && (leaveSaved || !s.isSaved())
                    && s.getSurvivalLevel().allowToCleanup()
                    && !CoreUtils.objectsEqual(s.getKey().parentKey(), topSubscriptionKey)) {
                // ConcurrentHashMap tolerates this put during iteration. The key stays reserved as
                // EMPTY rather than being removed.
                subscriptions.put(entry.getKey(), BaseSubscription.EMPTY);
                removedSubscriptions = true;
            } else if (s != BaseSubscription.EMPTY) {
                logger.debug(".cleanupSubscriptions Not cleaned: " + s);
            }
        }

        // Storage is dumped only when at least one entry was reset.
        if (removedSubscriptions) {
            dumpStorage(false);
        }
    }

    /**
     * Builds a new key on each call from the quotes class AppServices currently reports.
     */
    public static BaseSubscription.SubscriptionKey quotesKey() {
        return new BaseSubscription.SubscriptionKey(AppServices.getInstance().getQuotesClass().getName());
    }

    /**
     * Builds a new key object on each call from the alerts list fragment's class name.
     */
    public static BaseSubscription.SubscriptionKey alertsListKey() {
        return new BaseSubscription.SubscriptionKey(AlertsListFragment.class.getName());
    }

    /**
     * Collects parentless registered keys with lower priority than key, highest priority first.
     * Only if one of them shares key's group are they detached in that order, stopping right after
     * the first same-group key. For example, with key 5/A and registered 4/B, 3/A and 1/A, it
     * detaches 4/B and 3/A and then returns, leaving 1/A untouched.
     */
    public static void unsubscribeLowerPriority(BaseSubscription.SubscriptionKey key) {
        List<BaseSubscription.SubscriptionKey> registeredUnattached = subscriptions.values().stream()
                .filter(Objects::nonNull)
                .filter(SubscriptionManager::isNotSentinel)
                .map(BaseSubscription::getKey)
                .filter(SubscriptionManager::isUnattached)
                .filter(registered -> isLowerPriority(key, registered))
                .sorted(Comparator.comparingInt(BaseSubscription.SubscriptionKey::priority).reversed())
                .collect(Collectors.toList());

        if (registeredUnattached.stream().anyMatch(registered -> sharesGroup(key, registered))) {
            for (BaseSubscription.SubscriptionKey registered : registeredUnattached) {
                unsubscribeKey(registered);

                if (CoreUtils.stringsEqual(registered.group(), key.group())) {
                    return;
                }
            }
        }
    }

    public static void setExtendedTimeout() {
        extendedTimeoutPending = true;
    }

    /**
     * Reserved-but-empty keys and unknown keys both come back as null.
     */
    public static BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key) {
        BaseSubscription res = subscriptions.get(key);
        if (res == BaseSubscription.EMPTY)
            res = null;
        return res;
    }

    public static BaseSubscription findSubscription(BaseSubscription.SubscriptionKey key) {
        return getSubscription(key);
    }

    /** Unsubscribes the subscription's key (its children first, as unsubscribeKey does). */
    public static void unsubscribe(BaseSubscription subscription) {
        unsubscribeKey(subscription.getKey());
    }

    public static BackPressAction getSubscriptionWrapper(BaseSubscription.SubscriptionKey key) {
        return BackPressAction.of(getSubscription(key));
    }

    /**
     * The key is derived from the int by AbstractContractSelectActivity.createSubsKey.
     */
    public static QueryContractSubscription getQueryContractSubscription(int activeSubscription) {
        return (QueryContractSubscription) getSubscription(AbstractContractSelectActivity.createSubsKey(activeSubscription));
    }

    public static QuotesSubscription getQuotesController() {
        return (QuotesSubscription) getSubscription(quotesKey());
    }

    /** The app went to the background: subscriptions are dropped unless it comes back in time. */
    @Override
    public void pause() {
        scheduleAutoUnsubscribe();
    }

    /** Back in the foreground: the pending auto unsubscribe is cancelled. */
    @Override
    public void resume() {
        stop();
    }

    /**
     * A second pause while the timer is running keeps the original deadline instead of restarting
     * it.
     */
    public void scheduleAutoUnsubscribe() {
        if (isRunning()) {
            logger.log(".onPause AutoUnsubscriber already set, ignoring", true);
            return;
        }

        // Default of 45 s. A pending extended timeout swaps in 300 s for this one run and is
        // cleared, so later pauses use 45 s again.
        long timeoutDuration = 45_000L;

        if (extendedTimeoutPending) {
            extendedTimeoutPending = false;
            timeoutDuration = 300_000L;
        }

        logger.log(".onPause AutoUnsubscriber timer set for " + timeoutDuration / 1000 + " sec", true);

        // When the timer fires, unsubscribeEverything runs with no top subscription.
        start(timeoutDuration, SubscriptionManager::unsubscribeEverything);
    }
}
