/*
 * Order entry screen for one buy or sell order, drawn over a transparent window. onCreateGuarded
 * builds an OrderEntryFragment presenter from the intent and tints the toolbar, tabs and status
 * bar by side. It then binds the presenter to a subscription that getSubscription lazily locates,
 * or builds from the presenter's contract and order data. Record updates, resume, permission
 * results, transmit and destroy are forwarded to the presenter. A changed-by-user flag is kept
 * across instance state, and the config menu offers symbol transactions, order confirmation and
 * exchange-code toggles.
 */
package sab.gt.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import control.Control;
import control.Record;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import app.alrafen.ui.OrderEntryView;
import app.alrafen.ui.AlraFenOrderLogic;

import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import app.contract.state.ContractSelectedParcelable;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;

import utils.MessageUtils;
import utils.PrivacyModeSnackbar;

import app.contract2.ContractDescription2;
import app.contract2.SecType;

import alrafen.AlraFenPresenter;
import alrafen.AlraFenSubscription;
import alrafen.OrderEntryFragment;

public class AlraFenOrderEntryActivity extends BaseAlraFenActivity<AlraFenSubscription> implements OrderEntryView, AlraFenOrderLogic.RecordSnapshotListener, ConfigMenuProvider {
    private AlraFenSubscription m_subscription;
    private AlraFenPresenter m_logic;

    private int m_bgColor;
    private int m_tabIndicatorColor;
    private int m_statusBarColor;
    /**
     * Bundle key under which m_changedByUser survives state save and restore.
     */
    private static final String CHANGED_BY_USER_KEY = "changed_by_user";
    private boolean m_changedByUser = false;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_order_editor);

        new PrivacyModeSnackbar().showForActivity(this, findViewById(R.id.container));

        // Created before anything calls side() or getSubscription, since both read from m_logic.
        m_logic = new OrderEntryFragment(this, getIntent());

        // Only 'B' counts as buy; every other side char gets the sell styling.
        final boolean buy = side() == 'B';

        m_bgColor = BaseUIUtil.getThemeColor(this, buy ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getThemeColor(this, buy ? R.attr.buy_blue_60 : R.attr.common_red_60);
        // From the blue or red family chosen by side, the indicator uses the 100 shade, the
        // background the 10 shade and the status bar the 60 shade.
        m_tabIndicatorColor = BaseUIUtil.getThemeColor(this, buy ? R.attr.buy_blue_100 : R.attr.common_red_100);

        // First call to getSubscription, which locates or creates m_subscription here.
        m_logic.bind(getSubscription());

        final View v = findViewById(R.id.tabs);

        final TwsToolbar toolbar = getTwsToolbar();

        if (toolbar != null) {
            getTwsToolbar().setTitleText(
                    AndroidResources.getString(buy ? R.string.BUY_ORDER :  R.string.SELL_ORDER)
            );

            getTwsToolbar().setBackgroundColor(m_bgColor);

        }

        v.setBackgroundColor(m_bgColor);

        // The view with id tabs must be a TabLayout, or this cast throws.
        TabLayout tabLayout = (TabLayout) v;
        tabLayout.setSelectedTabIndicatorColor(m_tabIndicatorColor);

        // Selected and unselected tab text share one primary text color, so only the indicator
        // marks the selected tab.
        int titleTextColor = BaseUIUtil.getThemeColor(
                getActivity(), R.attr.primary_text);
        tabLayout.setTabTextColors(titleTextColor, titleTextColor);

        tintStatusBar(m_statusBarColor, false);

        if (toolbar != null) {
            View navIcon = toolbar.getNavigationView();
            if (navIcon != null) {
                navIcon.setOnClickListener(ign -> onBackPressed());
            }
        }
    }

    @Override
    public AlraFenSubscription getSubscription() {
        // On the first call this picks an existing subscription or builds one from m_logic, so
        // m_logic must already be set. Later calls return the cached instance.
        if (m_subscription == null) {
            final AlraFenSubscription existing = locateSubscription();
            m_subscription = existing == null ?
                    new AlraFenSubscription(createSubscriptionKey(), SecType.fromCode(m_logic.getSecType()),
                            m_logic.getConidExchange(), m_logic.getToolId(), m_logic.getOrderSide(),
                            m_logic.isRestricted(), m_logic.getRecord(), m_logic.getOrderRules()) :
                    existing;

        }
        return m_subscription;
    }



    @Override
    public Dialog onCreateDialog(int id) {
        Dialog d = m_logic.onCreateDialog(id);
        // The presenter gets first pick of the dialog id; a null result leaves it to the base
        // activity.
        return d == null ? super.onCreateDialog(id) : d;
    }

    @Override
    public View contentView() {
        return null;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // prepareSubmit runs before anything is written; the flag is stored next, and the base
        // save runs last.
        m_logic.prepareSubmit();
        outState.putBoolean(CHANGED_BY_USER_KEY, m_changedByUser);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public void updateFromRecord(Record rec) {
        m_logic.onRecordUpdate(rec);
    }

    @Override
    public void onStoragePermissionsChanged(final boolean granted) {
        // A preview is requested only when permission was granted, a subscription exists and it
        // has a preview pending. The request is posted to the UI thread.
        if (granted && m_subscription != null && m_subscription.isPendingPreview()) {
            runOnUiThread(() -> m_logic.requestOrderPreview());
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);

        // Defaults to false when the key is absent.
        m_changedByUser = savedInstanceState.getBoolean(CHANGED_BY_USER_KEY, false);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The null check covers a destroy where m_logic was never created.
        if (m_logic != null)
            m_logic.onStop();
    }

    @Override
    public void onResumeGuarded() {
        // The base resume runs first. In BaseAlraFenActivity that notifies the subscription before
        // BaseActivity's own resume.
        super.onResumeGuarded();

        final PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
        // Without storage, the exchange-code preference is only logged and not pushed to the
        // presenter.
        if (persistentSettings != null)
            m_logic.setDataAvailable(persistentSettings.showExchangeCodes());
        else
            MessageUtils.logError("UserPersistentStorage instance is null.");

    }

    @Override
    public void transmitImpl(int trasmitOptions) {
        // Reached through BaseAlraFenActivity.doTransmit, whose lock lets one call through until
        // clearTransmitLock is called.
        m_logic.submitOrder(trasmitOptions);
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    @Override
    public TextView getTitleView() {
        TwsToolbar toolbar = getTwsToolbar();
        // Returns null when there is no toolbar or its title view is not a TextView.
        return toolbar != null && toolbar.getTitleView() instanceof TextView ? (TextView) toolbar.getTitleView() : null;
    }

    @Override
    public void updateSnapshotButton() {
        m_logic.refreshPricePanel();
    }

    public void openJaltaVio() {
        // Opens the orders page for this contract from the launching intent's contract data,
        // conidExchange and symbol extras. The page opens as transparent and not in root.
        startActivity(
                new OrdersTradesIntentBuilder(
                        OrdersTradesPageType.ORDERS
                )
                .setContractData(
                        (ContractSelectedParcelable) getIntent().getParcelableExtra("sab.gt.contractdetails.data")
                )
                .setConidExchange(
                        getIntent().getStringExtra("sab.gt.activity.conidExchange")
                )
                .setSymbol(
                        getIntent().getStringExtra("sab.gt.activity.symbol")
                )
                .setOpenInRoot(
                        false
                ).setTransparent(
                        true
                )
                .buildIntent(this)
        );
    }

    public char side() {
        return m_logic.getOrderSide();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> configList = new ArrayList<>();

        // The symbol-transactions item is added only when a presenter exists and describes its
        // record with non-empty text.
        if (m_logic != null) {
            String symbol = ContractDescription2.describeRecord(m_logic.getRecord());

            if (!CoreUtils.isEmpty(symbol)) {
                configList.add(new PageConfigContext(
                        AndroidResources.getFormattedString(R.string.SYMBOL_TRANSACTIONS, symbol),
                        PageConfigContext.PageConfigType.ACTION,
                        () -> {
                            openJaltaVio();
                            dismissPageConfigurationDialog();
                        },
                        null,
                        "SymbolTransactions",
                        R.drawable.transactions
                ));
            }

        }

        configList.add(new PageConfigContext(
                PageConfigContext.PageConfigType.SEPARATOR
        ));

        // With both getX2 and getCurrencyOrPaxos empty, the confirmation box is disabled and shows
        // the presenter's confirm setting.
        boolean isDisabled = CoreUtils.isEmpty(m_logic.getRecord().getX2()) &&
                CoreUtils.isEmpty(m_logic.getRecord().getCurrencyOrPaxos());

        // For example, a non-empty X2 makes isDisabled false, so the box shows checked whatever
        // isConfirmEnabled returns. With both values empty and confirm off, the box is unchecked
        // and disabled.
        boolean isChecked = !isDisabled || m_logic.isConfirmEnabled();

        configList.add(new PageConfigContext(
                AndroidResources.getString(R.string.ORDER_CONFIRMATION),
                PageConfigContext.PageConfigType.CHECK_BOX,
                    m_logic::toggleConfirm,
                isChecked,
                isDisabled,
                "Confirm"
        ));

        PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
        // The exchange-code toggle appears only when the cache manager allows exchange codes, the
        // order is not restricted and storage exists.
        if (Control.getInstance().getCacheManager().allowsExchangeCodes() && !m_logic.isRestricted() && persistentSettings != null) {
            configList.add(new PageConfigContext(
                    AndroidResources.getString(R.string.EXCHANGE_CODES),
                    PageConfigContext.PageConfigType.CHECK_BOX_DISMISS,
                    () -> {
                        // Storage is fetched again on each tap. The setting is flipped, then read
                        // back and pushed to the presenter.
                        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
                        if (settings != null) {
                            settings.setShowExchangeCodes(!settings.showExchangeCodes());
                            m_logic.setDataAvailable(settings.showExchangeCodes());
                        }
                    },
                    persistentSettings.showExchangeCodes(),
                    "ShowConsolidaedExchange"
            ));
        }

        configList.add(new PageConfigContext(
                PageConfigContext.PageConfigType.SEPARATOR
        ));

        return configList;
    }

    @Override
    public void changedByUser(boolean changedByUser) {
        // Kept until the next state save, which writes it under CHANGED_BY_USER_KEY.
        m_changedByUser = changedByUser;
    }

    public boolean isChangedByUser() {
        return m_changedByUser;
    }

    public void storeSelectedValues() {
        // Runs the same presenter step as the state save, without writing a bundle.
        m_logic.prepareSubmit();
    }

}
