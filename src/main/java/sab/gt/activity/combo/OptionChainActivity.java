package sab.gt.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import app.activity.base.BaseActivity;
import app.contract2.Right;
import app.optionchain.OptionChainActivityBridge;
import app.optionchain.OptionChainPage;
import app.optionchain.OptionChainTabController;
import app.optionchain.OptionChainTableAdapter;
import app.optionchain2.OptionChainOwner;
import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;
import app.records.RecordHolder;
import app.shared.ui.PageFlipper;
import app.shared.ui.SyncEventRelativeLayout;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import control.Control;
import control.Record;
import control.SecurityEventType;
import optionchain.OptionChainLegData;
import records.RecordListener;
import sab.gt.activity.combo.dalbedex.DalbeDexActivity;
import sab.gt.activity.combo.dalbedex.DalbeDexFragment;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import utils.StringVector;

/**
 * The legacy option chain screen: one page (strike table) per expiry in a swiper with a tab per
 * expiry, the underlying's header and price panel, the exchange choice, the stock leg and the
 * combo legs/options panels. The chain's data lives in OptionChainPage (its subscription), which
 * reaches this screen through OptionChainActivityBridge.
 */
public class OptionChainActivity extends BaseActivity<OptionChainPage> implements OptionChainOwner {
    /** The fail dialog id OptionChainTabController shows and builds. */
    private static final int FAIL_DIALOG_ID = 69;

    private OptionChainPage m_page;
    private OptionChainTabController m_tabs;
    private PageFlipper m_swiper;
    private Spinner m_exchangeSpinner;
    private TextView m_symbolView;
    private TextView m_descriptionView;
    private TextView m_lastView;
    private TextView m_changeView;
    private View m_progress;
    private View m_stockLegButton;
    private View m_comboBuilderButton;
    private View m_comboLegsPanel;
    private TextView m_comboLegsText;
    private View m_comboOptionsPanel;
    private StringVector m_stockLegs;

    private final RecordListener m_headerListener = new RecordListener() {
        @Override
        public void updateFromRecord(final Record record) {
            runOnUiThread(() -> {
                if (m_symbolView != null) {
                    m_symbolView.setText(record.getSymbol());
                    m_descriptionView.setText(record.getDescription());
                }
            });
        }
    };

    private final RecordListener m_pricePanelListener = new RecordListener() {
        @Override
        public void updateFromRecord(final Record record) {
            runOnUiThread(() -> {
                if (m_lastView != null) {
                    m_lastView.setText(record.getLastPrice());
                    m_changeView.setText(record.getChange());
                }
                // The current page marks the strikes around the underlying's price.
                OptionChainTableAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.updateFromRecord(record);
                }
            });
        }
    };

    public static Intent getStartActivityIntent(Context context, int conid, String symbol, String underlyingSecType,
                                                String optionSecType, boolean targetActivity, int requestCounter) {
        return getStartActivityIntent(context, Integer.toString(conid), symbol, underlyingSecType, optionSecType,
                targetActivity, requestCounter, false);
    }

    public static Intent getStartActivityIntent(Context context, String conidExchange, String symbol, String underlyingSecType,
                                                String optionSecType, boolean targetActivity, int requestCounter) {
        return getStartActivityIntent(context, conidExchange, symbol, underlyingSecType, optionSecType,
                targetActivity, requestCounter, false);
    }

    /**
     * @param targetActivity the chosen legs go back to the screen that asked for them (callback
     *                       counter) instead of the watchlist
     * @param clearTop       an open chain screen is reused instead of stacking a new one
     */
    public static Intent getStartActivityIntent(Context context, String conidExchange, String symbol, String underlyingSecType,
                                                String optionSecType, boolean targetActivity, int requestCounter, boolean clearTop) {
        Intent intent = new Intent();
        intent.putExtra("sab.gt.activity.conidExchange", conidExchange);
        intent.putExtra("sab.gt.activity.symbol", symbol);
        intent.putExtra("sab.gt.activity.underlying.secType", underlyingSecType);
        intent.putExtra("sab.gt.activity.secType", optionSecType);
        intent.putExtra("sab.gt.selectcontract.target.activity", targetActivity);
        intent.putExtra("sab.gt.intent.counter", requestCounter);
        if (clearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.setClass(context, OptionChainActivity.class);
        return intent;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.option_chain);
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(view -> onBackPressed());
        }
        m_symbolView = (TextView) findViewById(R.id.option_chain_symbol);
        m_descriptionView = (TextView) findViewById(R.id.option_chain_description);
        m_lastView = (TextView) findViewById(R.id.option_chain_last);
        m_changeView = (TextView) findViewById(R.id.option_chain_change);
        m_progress = findViewById(R.id.option_chain_progress);
        m_exchangeSpinner = (Spinner) findViewById(R.id.exchange_spinner);
        m_stockLegButton = findViewById(R.id.stock_leg_button);
        m_comboBuilderButton = findViewById(R.id.combo_builder_button);
        m_comboLegsPanel = findViewById(R.id.combo_legs_panel);
        m_comboLegsText = (TextView) findViewById(R.id.combo_legs_text);
        m_comboOptionsPanel = findViewById(R.id.combo_options_panel);

        m_swiper = new PageFlipper(this, R.id.option_chain_flipper, new PageFlipper.FlipListener() {
            @Override
            public void onNext() {
                syncPageFromSwiper();
            }

            @Override
            public void onPrevious() {
                syncPageFromSwiper();
            }

            @Override
            public void onAnimationEnd() {
                swipeAnimationEnded();
            }
        });

        // A recreated screen takes the page that kept the chain's data.
        m_page = locateSubscription();
        if (m_page == null) {
            Intent intent = getIntent();
            String conidExchange = intent.getStringExtra("sab.gt.activity.conidExchange");
            Record record = Control.getInstance().getRecord(conidExchange);
            // OptionChainPage hands its 3rd/4th values to the logic's accountId/exchange slots
            // swapped: the logic's exchange is the legs' sec type, its accountId the underlying.
            m_page = new OptionChainPage(this, conidExchange,
                    intent.getStringExtra("sab.gt.activity.symbol"),
                    intent.getStringExtra("sab.gt.activity.secType"),
                    record);
            m_page.setContract(new RecordHolder());
            m_page.setUnderlyingContract(new RecordHolder());
        }
        m_tabs = new OptionChainTabController(new OptionChainActivityBridge(this), R.id.option_chain_tabs);
        m_tabs.setSwiper(m_swiper);
        m_tabs.setSwipeEnabled(true);
        m_tabs.exchangeSpinner = m_exchangeSpinner;

        m_stockLegButton.setOnClickListener(v -> onStockLegClick());
        m_comboBuilderButton.setOnClickListener(v -> onComboBuilder());
        findViewById(R.id.combo_order_button).setOnClickListener(v -> {
            dismissComboOptionsSelection();
            m_page.resumeUpdates();
        });
        findViewById(R.id.combo_add_button).setOnClickListener(v -> {
            dismissComboOptionsSelection();
            m_page.refreshSubscription();
        });
        findViewById(R.id.combo_watchlist_button).setOnClickListener(v -> {
            dismissComboOptionsSelection();
            m_page.stopSubscription();
        });
        findViewById(R.id.combo_details_button).setOnClickListener(v -> {
            dismissComboOptionsSelection();
            m_page.clearSubscription();
        });
        findViewById(R.id.combo_legs_panel).setOnClickListener(v -> showComboOptionsSelection());
        findViewById(R.id.option_chain_settings_button).setOnClickListener(v -> openDalbeDex(null));
        refreshStockLegButton();
    }

    @Override
    public OptionChainPage getSubscription() {
        return m_page;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        subscribe();
    }

    @Override
    public void onDestroyGuarded() {
        m_tabs.markDestroyed();
        if (m_exchangeSpinner != null) {
            m_exchangeSpinner.setOnItemSelectedListener(null);
            m_exchangeSpinner.setAdapter(null);
        }
        super.onDestroyGuarded();
    }

    @Override
    public void onBackPressed() {
        // An open panel closes first; the screen closes without a result.
        if (m_comboOptionsPanel.getVisibility() == View.VISIBLE) {
            dismissComboOptionsSelection();
            return;
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == DalbeDexActivity.REQUEST_CHAIN_SETTINGS) {
            onSettingsChanged();
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_tabs.createFailDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    // ---- OptionChainOwner: the strike tables' host

    @Override
    public View getRootView() {
        return findViewById(R.id.option_chain_root);
    }

    /** A tapped bid/ask: the leg is taken with that side and its order screen opens. */
    @Override
    public boolean submitOrder(OptionChainLegData leg, Right right, String expiry, boolean buyOrder) {
        leg.setSelectedSide(buyOrder ? SecurityEventType.BUY : SecurityEventType.SELL);
        if (onLegClick(leg, right, expiry, true)) {
            m_page.pauseUpdates();
            return true;
        }
        return false;
    }

    @Override
    public void sendSelection(StrikePage page, List strikes) {
        requestLegDetails(page, strikes);
    }

    // ---- what OptionChainActivityBridge forwards

    public boolean targetActivityIsDefined() {
        return getIntent().getBooleanExtra("sab.gt.selectcontract.target.activity", false);
    }

    public OptionChainTableAdapter getCurrentAdapter() {
        return m_swiper.getPageCount() == 0 ? null : m_tabs.getCurrentPage();
    }

    /** The stock leg button shows when the chain has a stock leg, marked while that leg is chosen. */
    public void refreshStockLegButton() {
        boolean hasStockLeg = m_stockLegs != null && !m_stockLegs.isEmpty();
        BaseUIUtil.setVisibleOrGone(m_stockLegButton, hasStockLeg);
        if (hasStockLeg) {
            m_stockLegButton.setActivated(m_page.getSelectedRow().sideFor(true).getSelectedSide() != null);
        }
    }

    /** The combo builder button offers what can be done with the chosen legs. */
    public void onComboBuilder() {
        if (m_comboLegsPanel.getVisibility() == View.VISIBLE) {
            showComboOptionsSelection();
        }
    }

    public void onModeChanged(boolean hasOtherLegs) {
        if (hasOtherLegs) {
            showComboLegsSelection();
        } else {
            dismissComboLegsSelection();
            dismissComboOptionsSelection();
        }
    }

    public void swipeAnimationEnded() {
        m_tabs.onSwipeAnimationEnded();
    }

    public void selectPage(String expiry) {
        m_tabs.selectExpiry(expiry);
    }

    public void dismissComboOptionsSelection() {
        m_comboOptionsPanel.setVisibility(View.GONE);
    }

    public void showComboOptionsSelection() {
        // Legs go back to the asking screen only when one is waiting for them.
        BaseUIUtil.setVisibleOrGone(findViewById(R.id.combo_add_button), targetActivityIsDefined());
        m_comboOptionsPanel.setVisibility(View.VISIBLE);
    }

    public void dismissComboLegsSelection() {
        m_comboLegsPanel.setVisibility(View.GONE);
    }

    public void showComboLegsSelection() {
        m_comboLegsText.setText(m_page.getUnderlying());
        m_comboLegsPanel.setVisibility(View.VISIBLE);
    }

    /** The chain settings of this underlying, opened at the given section (null: the first). */
    public void openDalbeDex(String defaultSection) {
        Intent intent = new Intent(this, DalbeDexActivity.class);
        intent.putExtra(DalbeDexFragment.CONIDEX, m_page.subscription.getSymbol());
        intent.putExtra(DalbeDexFragment.DEFAULT_SECTION, defaultSection);
        startActivityForResult(intent, DalbeDexActivity.REQUEST_CHAIN_SETTINGS);
    }

    /** Subscribes the chain's record streams and asks for the chain (or rebuilds its pages). */
    public void subscribe() {
        m_page.onResume();
        m_page.subscription.onResume(this);
    }

    public void onExchangeChoicesLoaded(StringVector exchanges) {
        m_tabs.setupExchangeSpinner(m_exchangeSpinner, this, exchanges);
    }

    /**
     * One strike table per page of the tracker, and a tab per expiry (second line: the expiry's
     * underlying; tag "W" highlights the tab; subtitle: the tab's link/open interest text).
     */
    public void onExpiriesLoaded(StringVector expiries, StringVector subtitles, StringVector underlyings, StringVector tags) {
        m_swiper.removeAllPages();
        LayoutInflater inflater = getLayoutInflater();
        for (StrikePage page : pageTracker().pages) {
            SyncEventRelativeLayout layout = (SyncEventRelativeLayout) inflater.inflate(R.layout.option_chain_page, null);
            new OptionChainTableAdapter(this, page,
                    (ListView) layout.findViewById(R.id.left_list),
                    (ListView) layout.findViewById(R.id.center_list),
                    (ListView) layout.findViewById(R.id.right_list),
                    m_swiper, layout);
            m_swiper.addPage(layout);
        }
        m_tabs.populateTabs(expiries, underlyings, tags, subtitles);
    }

    public RecordListener headerListenable() {
        return m_headerListener;
    }

    public RecordListener pricePanelListenable() {
        return m_pricePanelListener;
    }

    /** Changed chain settings reload the chain when they differ from the ones in use. */
    public void onSettingsChanged() {
        m_page.subscription.loadSettings(false);
    }

    public void onFail() {
        m_progress.setVisibility(View.GONE);
        m_tabs.showFailMessage();
    }

    public PageFlipper swiper() {
        return m_swiper;
    }

    /** A new exchange requests the chain again; false when it is the one in use. */
    public boolean onExchangeChanged(String exchange) {
        return m_page.changeExpiry(exchange);
    }

    public StrikePageTracker pageTracker() {
        return m_page.pageTracker();
    }

    public void requestLegDetails(StrikePage page, List strikes) {
        m_tabs.requestLegDetails(page, strikes);
    }

    public boolean onLegClick(OptionChainLegData leg, Right right, String symbol, boolean permanent) {
        boolean changed = m_tabs.applyUpdate(leg, right, symbol, permanent);
        refreshStockLegButton();
        return changed;
    }

    // ---- what OptionChainSubscriptionLogic calls on its view (ui)

    /** Combo building on/off: the builder button shows the mode. */
    public void setActive(boolean active) {
        m_comboBuilderButton.setActivated(active);
    }

    /** The plain chain, without the chosen-legs panel. */
    public void resumeView() {
        dismissComboLegsSelection();
    }

    /** Leaving combo building closes its options. */
    public void pauseView() {
        dismissComboOptionsSelection();
    }

    public void showContent() {
        m_progress.setVisibility(View.GONE);
        findViewById(R.id.option_chain_flipper).setVisibility(View.VISIBLE);
    }

    public void refreshContent() {
        OptionChainTableAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.onRefresh();
        }
    }

    /** The chain is requested again: pages and tabs go until the new reply builds them. */
    public void reset() {
        m_tabs.clearTabs();
        m_swiper.removeAllPages();
        m_progress.setVisibility(View.VISIBLE);
    }

    /** Chosen legs while not building a combo: their panel shows. */
    public void showLegs() {
        showComboLegsSelection();
    }

    public void onDataReady() {
        showContent();
        m_tabs.selectTab(pageTracker());
    }

    /** Live stock leg data arrived: the stock leg can be chosen. */
    public void startLiveView() {
        runOnUiThread(this::refreshStockLegButton);
    }

    /** The exchange choices of the chain. */
    public void setLegs(StringVector exchanges) {
        onExchangeChoicesLoaded(exchanges);
    }

    /** The initial reply: expiries (with their strikes/rights texts) and the stock legs. */
    public void setData(StringVector expiries, StringVector strikes, StringVector rights, StringVector stockLegs) {
        m_stockLegs = stockLegs;
        StringVector underlyings = new StringVector();
        for (StrikePage page : pageTracker().pages) {
            underlyings.addItem(page.getUnderlying());
        }
        onExpiriesLoaded(expiries, strikes, underlyings, rights);
        refreshStockLegButton();
    }

    public RecordListener getCallListener() {
        return headerListenable();
    }

    public RecordListener getPutListener() {
        return pricePanelListenable();
    }

    // ---- OptionChainTabController's names for the same host calls

    public boolean updateExchange(String exchange) {
        return onExchangeChanged(exchange);
    }

    public void setSelectedKey(String expiry) {
        selectPage(expiry);
    }

    public void openSettings(String section) {
        openDalbeDex(section);
    }

    /** The swiper moved: the tracker and the tabs follow its page. */
    private void syncPageFromSwiper() {
        StrikePageTracker tracker = pageTracker();
        int index = m_swiper.getDisplayedPageIndex();
        if (index >= 0 && index < tracker.pages.size()) {
            StrikePage page = tracker.pages.get(index);
            tracker.selectPage(page.getExpiry());
            m_page.setStatus(page.getUnderlying());
            m_tabs.selectTab(tracker);
        }
    }

    /** The stock leg is taken (bought) or dropped like any other leg. */
    private void onStockLegClick() {
        OptionChainRow row = m_page.getSelectedRow();
        OptionChainLegData leg = row.sideFor(true);
        if (leg.getSelectedSide() == null) {
            leg.setSelectedSide(SecurityEventType.BUY);
        }
        onLegClick(leg, Right.call, m_page.subscription.getSymbol(), true);
    }
}
