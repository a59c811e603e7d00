package optionchain2;

import android.app.Activity;
import android.view.View;
import app.contract2.Right;
import optionchain.OptionChainLegData;
import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;
import records.RecordListener;
import app.shared.ui.PageFlipper;
import utils.StringVector;
import java.util.List;

import app.optionchain.OptionChainTableAdapter;
import sab.gt.shared.activity.combo.OptionChainView;

/**
 * What the option chain screen offers its pages, adapters and controllers (OptionChainActivityBridge
 * gives it for OptionChainActivity).
 */
public interface OptionChainHost {

    View findViewById(int bottomSheet);

    Activity getActivity();

    boolean isTargetActivityDefined();

    OptionChainTableAdapter getCurrentAdapter();

    void refreshAdapter();

    void runOnUiThread(Runnable runnable);

    void refreshStockLegButton();

    void onComboBuilder();

    void onModeChanged(boolean hasOtherLegs);

    void swipeAnimationEnded();

    OptionChainView getSubscription();

    void selectPage(String exchange);

    void dismissComboOptionsSelection();

    void showComboOptionsSelection();

    void dismissComboLegsSelection();

    void showComboLegsSelection();

    void openDalbeDex(String defaultSymbol);

    void subscribe();

    void onExchangeChoicesLoaded(StringVector exchanges);

    void onExpiriesLoaded(StringVector expiries, StringVector cccLegs, StringVector underlyings, StringVector optionLegs);

    RecordListener getHeaderListener();

    RecordListener getPricePanelListener();

    void onSettingsChanged();

    void onFail();

    PageFlipper getSwiper();

    boolean onExchangeChanged(String i);

    StrikePageTracker pageTracker();

    void requestLegDetails(StrikePage manager, List cccLegField);

    boolean onLegClick(OptionChainLegData optionChainLegData, Right optionType, String symbol, boolean permanent);

    /** The screen is shown (live) or not; the subscription logic tells it. */
    void setActive(boolean active);

    /** The logic paused: the screen stops its live views. */
    void pauseView();

    /** Shows the chain of another exchange; whether it actually changed. */
    boolean updateExchange(String exchange);

    /** Selects the expiry page with the key. */
    void setSelectedKey(String expiry);

    /** Opens the chain's settings at the section. */
    void openSettings(String section);

}
