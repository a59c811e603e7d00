/*
 * Adapts an OptionChainActivity to the OptionChainHost interface that the subscription logic
 * drives. Each method forwards one call to the activity, sometimes under a different method name,
 * and returns its result unchanged; the bridge keeps no state beyond the activity reference.
 * OptionChainPage builds one in its constructor and a fresh one whenever an activity is bound, so
 * each bridge only reaches the activity it was created with.
 */
package app.optionchain;

import android.app.Activity;
import android.view.View;

import app.contract2.Right;
import optionchain.OptionChainLegData;
import optionchain2.OptionChainHost;
import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;
import records.RecordListener;
import app.shared.ui.PageFlipper;
import utils.StringVector;

import java.util.List;

import sab.gt.activity.combo.OptionChainActivity;
import sab.gt.shared.activity.combo.OptionChainView;

public class OptionChainActivityBridge implements OptionChainHost {

    /**
     * Fixed at construction; reaching another activity takes a new bridge, which is what
     * OptionChainPage.attachActivity() creates.
     */
    public final OptionChainActivity activity;

    public OptionChainActivityBridge(OptionChainActivity activity) {
        this.activity = activity;
    }

    /**
     * Any view id can be passed; the lookup is the activity's own findViewById.
     */
    @Override
    public View findViewById(int bottomSheet) {
        return activity.findViewById(bottomSheet);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Forwards to targetActivityIsDefined(), the same check OptionChainPage uses to decide whether
     * chosen contracts go back through a callback.
     */
    @Override
    public boolean isTargetActivityDefined() {
        return activity.targetActivityIsDefined();
    }

    @Override
    public OptionChainTableAdapter getCurrentAdapter() {
        return activity.getCurrentAdapter();
    }

    /**
     * Refreshing goes through the activity's refreshContent().
     */
    @Override
    public void refreshAdapter() {
        activity.refreshContent();
    }

    /**
     * Activity.runOnUiThread runs the runnable at once when already on the UI thread and posts it
     * otherwise.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    @Override
    public void refreshStockLegButton() {
        activity.refreshStockLegButton();
    }

    @Override
    public void onComboBuilder() {
        activity.onComboBuilder();
    }

    @Override
    public void onModeChanged(boolean hasOtherLegs) {
        activity.onModeChanged(hasOtherLegs);
    }

    @Override
    public void swipeAnimationEnded() {
        activity.swipeAnimationEnded();
    }

    @Override
    public OptionChainView getSubscription() {
        return activity.getSubscription();
    }

    @Override
    public void selectPage(String exchange) {
        activity.selectPage(exchange);
    }

    @Override
    public void dismissComboOptionsSelection() {
        activity.dismissComboOptionsSelection();
    }

    @Override
    public void showComboOptionsSelection() {
        activity.showComboOptionsSelection();
    }

    @Override
    public void dismissComboLegsSelection() {
        activity.dismissComboLegsSelection();
    }

    @Override
    public void showComboLegsSelection() {
        activity.showComboLegsSelection();
    }

    @Override
    public void openDalbeDex(String defaultSymbol) {
        activity.openDalbeDex(defaultSymbol);
    }

    @Override
    public void subscribe() {
        activity.subscribe();
    }

    @Override
    public void onExchangeChoicesLoaded(StringVector exchanges) {
        activity.onExchangeChoicesLoaded(exchanges);
    }

    @Override
    public void onExpiriesLoaded(StringVector expiries, StringVector cccLegs, StringVector underlyings, StringVector optionLegs) {
        activity.onExpiriesLoaded(expiries, cccLegs, underlyings, optionLegs);
    }

    /**
     * The header and price panel listeners come from the activity's headerListenable() and
     * pricePanelListenable().
     */
    @Override
    public RecordListener getHeaderListener() {
        return activity.headerListenable();
    }

    @Override
    public RecordListener getPricePanelListener() {
        return activity.pricePanelListenable();
    }

    @Override
    public void onSettingsChanged() {
        activity.onSettingsChanged();
    }

    @Override
    public void onFail() {
        activity.onFail();
    }

    /**
     * Returns whatever the activity's swiper() gives at call time; nothing is cached.
     */
    @Override
    public PageFlipper getSwiper() {
        return activity.swiper();
    }

    @Override
    public boolean onExchangeChanged(String i) {
        return activity.onExchangeChanged(i);
    }

    @Override
    public StrikePageTracker pageTracker() {
        return activity.pageTracker();
    }

    /**
     * The raw List is passed through without element checks.
     */
    @Override
    public void requestLegDetails(StrikePage manager, List cccLegField) {
        activity.requestLegDetails(manager,cccLegField);
    }

    @Override
    public boolean onLegClick(OptionChainLegData optionChainLegData, Right optionType, String symbol, boolean permanent) {
        return activity.onLegClick(optionChainLegData, optionType,symbol,permanent);
    }

    @Override
    public void setActive(boolean active) {
        activity.setActive(active);
    }

    @Override
    public void pauseView() {
        activity.pauseView();
    }

    @Override
    public boolean updateExchange(String exchange) {
        return activity.updateExchange(exchange);
    }

    @Override
    public void setSelectedKey(String expiry) {
        activity.setSelectedKey(expiry);
    }

    @Override
    public void openSettings(String section) {
        activity.openSettings(section);
    }
}
