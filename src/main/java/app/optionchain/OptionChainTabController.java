/*
 * Coordinates the option-chain screen's strike tabs, page swiper, exchange spinner and failure
 * dialog around an OptionChainHost. populateTabs builds one custom tab view per strike label and
 * records each visible label against its key in tabKeyMap. Selecting a tab maps its label back to
 * a key for host.setSelectedKey, while pushSelectedTab and selectExpiry move the swiper to the
 * page index the StrikePageTracker returns. The exchange spinner is disabled when a tab change
 * starts and enabled again in onSwipeAnimationEnded or selectTab. setSwiper and
 * setupExchangeSpinner must run before any tab, swipe or page call, since those use swiper and
 * exchangeSpinner without null checks.
 */
package app.optionchain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contract2.Right;
import control.Control;
import optionchain.OptionChainLegData;
import optionchain2.ExpirySelection;
import optionchain2.OptionChainHost;
import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;
import app.records.RecordListener;
import app.shared.ui.PageFlipper;
import app.shared.ui.SyncEventRelativeLayout;
import app.shared.util.BaseUIUtil;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainSubscriptionLogic;
import sab.gt.shared.activity.combo.OptionChainView;
import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringVector;

public class OptionChainTabController {

    public final OptionChainHost host;
    /**
     * Maps each displayed tab label ("primary" or "primary/secondary") to its primary strike
     * label; filled by bindTabLabel and emptied by clearTabs.
     */
    public Map<String, String> tabKeyMap = new HashMap<>();
    public PageFlipper swiper;
    public boolean swipeEnabled;
    public TabLayout tabLayout;
    public Spinner exchangeSpinner;
    public ExpirySelection expiry;
    public boolean isDestroyed;

    public OptionChainTabController(OptionChainHost host, int layoutId) {
        this.host = host;
        this.tabLayout = (TabLayout) host.findViewById(layoutId);
    }

    public void setSwiper(PageFlipper flipper) {
        swiper = flipper;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setExpiry(ExpirySelection expiry) {
        this.expiry = expiry;
    }

    public void onSwipeAnimationEnded() {
        // The spinner is enabled again before the page lookup, so it becomes usable even when no
        // page is found.
        exchangeSpinner.setEnabled(true);
        OptionChainTableAdapter page = getCurrentPage();

        if (page == null) {
            MessageUtils.logWarning("Unable to report swipeAnimationEnded due to missing adaptor");
            return;
        }

        page.showRows();
    }

    public PageFlipper getSwiper() {
        return swiper;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public final void selectTab(final StrikePageTracker tracker) {
        Activity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // The tracker index is read when the runnable runs, not when selectTab is called. An index
        // past the tab count, such as 5 with 3 tabs, is logged and ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int selectedIndex = tracker.getCurrentIndex();
                if (tabLayout.getTabCount() > selectedIndex) {
                    TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedIndex);
                    if (!selectedTab.isSelected()) {
                        selectedTab.select();
                        exchangeSpinner.setEnabled(true);
                    }
                } else {
                    MessageUtils.logWarning("tabs update ignored: "
                                            + "selectedIndex=" + selectedIndex + "; "
                                            + "tabCount=" + tabLayout.getTabCount());
                }
            }
        });
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Every swiper page is cast to SyncEventRelativeLayout, and its adapter is taken from that
     * layout.
     */
    public ArrayList<OptionChainTableAdapter> getAllPages() {
        ArrayList<OptionChainTableAdapter> result = new ArrayList<>();
        for (View v : swiper.getPages()) {
            result.add(OptionChainTableAdapter.fromLayout((SyncEventRelativeLayout) v));
        }
        return result;
    }

    /**
     * Returns null when the swiper has no current page, so callers such as onSwipeAnimationEnded
     * must check.
     */
    public OptionChainTableAdapter getCurrentPage() {
        View view = swiper.getCurrentPage();
        if (view == null) {
            MessageUtils.logError("NO views in swiper - returning NULL");
            return null;
        }
        return OptionChainTableAdapter.fromLayout((SyncEventRelativeLayout) view);
    }

    public OptionChainView getSubscription() {
        return host.getSubscription();
    }

    public RecordListener getExpiry() {
        return expiry;
    }

    public void setupExchangeSpinner(Spinner spinner, Context ctx, StringVector exchanges) {
        final List<String> asList = Arrays.asList(exchanges.toStringArray());
        // The field is set before the early return, so later setEnabled calls still have a spinner
        // even when it is hidden.
        exchangeSpinner = spinner;

        // With fewer than two exchanges the spinner is hidden and gets no adapter or listener.
        if (asList.size() < 2) {
            exchangeSpinner.setVisibility(View.GONE);
            return;
        }

        ArrayAdapter<String> adapter =
            new ArrayAdapter<>(ctx, R.layout.combo_exch_select_spinner_item, asList);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        exchangeSpinner.setAdapter(adapter);
        exchangeSpinner.setVisibility(View.VISIBLE);
        exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parentView, View selectedItem, int position, long id) {
                String selectedExchange = (String) exchangeSpinner.getSelectedItem();
                // host.updateExchange is called while the log message is built, so removing this
                // log line would also drop the exchange update.
                MessageUtils.logWithFlag("exchange Changed to " + selectedExchange
                                       + "; actuallyChanged=" + host.updateExchange(selectedExchange), true);
            }

            @Override
            public void onNothingSelected(AdapterView parentView) {
            }
        });
    }

    public void populateTabs(StringVector strikeLabels,
                             StringVector strikeValues,
                             StringVector tags,
                             final StringVector strikeLinkOI) {
        // Clearing first keeps repeated calls from appending tabs and resets tabKeyMap along with
        // them.
        clearTabs();

        OptionChainView currentSubscription = getSubscription();
        // The secondary tab line is shown only when the cache manager enables tab subtitles and
        // the subscription is an OptionChainPage in snapshot mode.
        boolean shouldShowEntitlement =
            Control
                .getInstance()
                .getCacheManager()
                .isTabSubtitleEnabled()
            && currentSubscription instanceof OptionChainPage
            && ((OptionChainPage) currentSubscription).isSnapshotMode();

        for (int i = 0; i < strikeLabels.size(); i++) {
            final String strikeLabel = strikeLabels.getItem(i);
            // strikeValues and tags are optional. When present they are indexed by i, so each must
            // be at least as long as strikeLabels. strikeLinkOI is read only when the subtitle is
            // shown.
            String strikeValue = strikeValues != null ? strikeValues.getItem(i) : null;
            String next = tags != null ? tags.getItem(i) : null;
            final TabLayout.Tab tab = tabLayout.newTab();
            // A tag equal to "W" selects the highlight layout; any other tag, or none, uses the
            // normal layout.
            final View view = View.inflate(getActivity(),
                                           "W".equals(next) ? R.layout.option_chain_tab_highlight : R.layout.option_chain_tab_normal,
                                           null);
            bindTabLabel(strikeLabel, strikeValue, view.findViewById(R.id.tab_primary_text));
            tab.setCustomView(view);

            if (shouldShowEntitlement) {
                TextView linkOIView = view.findViewById(R.id.tab_secondary_text);
                linkOIView.setText(strikeLinkOI.getItem(i));
                view.findViewById(R.id.tab_secondary_text).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.tab_secondary_text).setVisibility(View.GONE);
            }

            // A one-shot layout listener: after the first layout pass, a tab that is attached
            // (position not -1) and selected is selected again. The listener then removes itself.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!(tab.getPosition() == -1) && tab.isSelected()) {
                        tab.select();
                    }
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Passing false adds the tab without selecting it.
            tabLayout.addTab(tab, false);
        }

        // This replaces any listener set by an earlier populateTabs call, so only one listener
        // stays active.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                OptionChainDebugLog.resetTiming();
                View tabView = tab.getCustomView();
                // The key is recovered from the displayed text, so a tab showing "150/2" resolves
                // to "150" through tabKeyMap.
                String label = ((TextView) tabView.findViewById(R.id.tab_primary_text)).getText().toString();
                String key = tabKeyMap.get(label);
                // During a swipe animation the change is not applied; the selection is pushed back
                // to the tracker's current tab.
                if (!swiper.isAnimating()) {
                    host.setSelectedKey(key);
                    MessageUtils.logWithFlag("tab Changed to " + label, true);
                    exchangeSpinner.setEnabled(false);
                } else {
                    MessageUtils.logWithFlag("tab selected " + label + ", but swiper is in animation", true);
                    // Put the tab of the current page back while the swiper is still moving
                    selectTab(getPageTracker());
                }
                OptionChainDebugLog.logTiming("onTabSelected() DONE");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    public boolean isRowReady(boolean isStriped) {
        return getSubscription().isRowReady(isStriped);
    }

    public Dialog createFailDialog(int id) {
        // 69 is the dialog id requested by showFailMessage()
        if (id == 69) {
            // The fail action is read once, when the dialog is built. The dialog cannot be
            // cancelled, so the user must press one of its buttons.
            OptionChainSubscriptionLogic.OnFailAction action = getSubscription().getFailAction();
            AlertDialog.Builder alert = BaseUIUtil
                .newAlertDialogBuilder(getActivity())
                .setTitle(sab.gt.app.R.string.WARNING)
                .setMessage(getSubscription().getUnderlying())
                .setCancelable(false);

            // OPEN_SETTINGS gets both a Close button, which finishes the activity, and a Settings
            // button. Every other action gets a single OK button.
            if (OptionChainSubscriptionLogic.OnFailAction.OPEN_SETTINGS == action) {
                alert
                    .setNegativeButton(sab.gt.app.R.string.CLOSE_ACTION,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               host.getActivity().finish();
                                           }
                                       })
                    .setPositiveButton(sab.gt.app.R.string.SETTINGS,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               host.openSettings("TIME_PERIOD");
                                           }
                                       });
            } else {
                alert.setPositiveButton(sab.gt.app.R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK finishes the activity only for CLOSE_SCREEN;
                                                // other actions just dismiss the dialog.
                                                if (OptionChainSubscriptionLogic.OnFailAction.CLOSE_SCREEN == action) {
                                                    host.getActivity().finish();
                                                }
                                            }
                                        });
            }

            return alert.create();

        }
        return null;
    }

    public void markDestroyed() {
        isDestroyed = true;
    }

    public void showFailMessage() {
        // isDestroyed is checked here and again inside the runnable, because the activity may be
        // destroyed between posting and running.
        if (isDestroyed) {
            MessageUtils.logError("Can't show fail message, activity already destroyed.");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    MessageUtils.logError("Can't show fail message, activity already destroyed.");
                    return;
                }

                getActivity().showDialog(69);
            }
        });
    }

    public boolean applyUpdate(OptionChainLegData legData, Right right, String strike,
                            boolean isNormalRow) {
        return getSubscription().applyUpdate(legData, right, strike, isNormalRow);
    }

    public void setExpiryEnabled(boolean enabled) {
        if (expiry != null) {
            expiry.setEnabled(enabled);
        }
    }

    public boolean dispatchSwipe(MotionEvent event) {
        return swiper.handleTouch(event);
    }

    public StrikePageTracker getPageTracker() {
        // Returns null when there is no subscription. Callers such as pushSelectedTab and
        // selectExpiry use the result without checking.
        return getSubscription() == null ? null : getSubscription().pageTracker();
    }

    public void clearTabs() {
        tabLayout.removeAllTabs();
        tabKeyMap.clear();
    }

    public void requestLegDetails(StrikePage key, List keyList) {
        if (isDestroyed) {
            MessageUtils.logWarning("Leg details request omitted due to destroyed");
            return;
        }

        // The raw list is copied into an ObjectVector, the type subscribeRow takes.
        ObjectVector keys = new ObjectVector();
        keys.addAll(keyList);
        getSubscription().subscribeRow(key, keys);
    }

    public void pushSelectedTab() {
        // tabCount holds the selected tab position, and -1 means none is selected. A position
        // equal to the tab count passes this check, but getTabAt then returns null, which the next
        // check catches.
        int tabCount = tabLayout.getSelectedTabPosition();
        if (tabCount < 0 || tabLayout.getTabCount() < tabCount) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(tabCount);

        if (tab == null) {
            return;
        }

        String label = ((TextView) tab.getCustomView().findViewById(R.id.tab_primary_text)).getText().toString();
        String tabKey = tabKeyMap.get(label);
        // The tracker turns the tab's key into a page index, and the swiper then jumps to that
        // index.
        int indexToSwipe = getPageTracker().selectPage(tabKey);

        swiper.goToPage(indexToSwipe);
    }

    public void selectExpiry(String value) {
        final StrikePageTracker tracker = getPageTracker();

        // A value the tracker has no page for is logged and ignored. A value whose row is not yet
        // present in the subscription is ignored silently.
        if (!tracker.hasPage(value)) {
            MessageUtils.logInfo("expiries not ready yet");
            return;
        }

        if (getSubscription().isRowPresent(value)) {
            // The page is refreshed before the swiper moves to it. The status is then set from
            // that page's underlying, and the tab row is brought in line last.
            int indexToMove = tracker.selectPage(value);
            StrikePage page = tracker.getCurrentPage();
            if (page != null) {
                page.refreshView();
            }
            swiper.goToPage(indexToMove);
            if (page != null) {
                getSubscription().setStatus(page.getUnderlying());
            }
            selectTab(tracker);
        }
    }

    public final void bindTabLabel(String primary, String secondary, View viewById) {
        // For ("150", "2") this builds "150/2" and maps it to "150"; a null secondary yields just
        // "150".
        String secondaryText = secondary != null ? "/" + secondary : "";
        String tabLabel = primary + secondaryText;
        tabKeyMap.put(tabLabel, primary);
        ((TextView) viewById).setText(tabLabel);
    }
}
