/*
 * Book trader screen. On create it reuses a subscription located for this activity, or builds a
 * StandaloneSubscription from the conidExchange intent extra. It then hands that subscription to
 * an AlraFenPanel, which draws into the window's decor view. The subscription calls back into
 * bindTable and unbindTable as it attaches, detaches and updates, and both of those delegate to
 * the panel. The search button and the symbol-transactions config item both lead away from this
 * screen; search first prepares the subscription for redirect, then opens contract selection aimed
 * back at the book trader.
 */
package sab.gt.activity.alrafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.selectcontract.RedirectTarget;
import app.shared.util.BaseUIUtil;
import app.shared.util.SelectContractIntents;

import app.alrafen.ui.AlraFenPanel;
import app.alrafen.ui.AlraFenView;
import app.compat.AndroidResources;
import app.contract2.SecType;
import alrafen.AlraFenSubscription2;

import utils.PrivacyModeSnackbar;

/**
 * Activity showing the book trader, bound to a located or newly created {@link StandaloneSubscription}.
 */
public class AlraFenActivity extends BaseActivity<AlraFenSubscription2> implements AlraFenView, ConfigMenuProvider {
    /**
     * Set once in onCreateGuarded. getSubscription returns it, so it stays null until then.
     */
    private AlraFenSubscription2 m_subscription;
    private AlraFenPanel m_logic;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    /**
     * Subscription owned by this activity. Its overrides cross over: setUpActivity attaches and
     * starts the book trader, attachActivity unbinds the table, detachActivity binds it again.
     */
    public static class StandaloneSubscription extends AlraFenSubscription2 {

        public StandaloneSubscription(BaseSubscription.SubscriptionKey key, String conidExch) {
            super(key, conidExch);
        }

        @Override
        public void updateForActivity(BaseActivity a) {
            // Only ever bound to a AlraFenActivity; any other activity makes this cast throw.
            AlraFenActivity c = (AlraFenActivity) a;
            bindAlraFen(c);
        }

        /**
         * Runs the base set-up with this activity before starting the book trader, so the start
         * happens against an activity that is already set up.
         */
        public void attachAlraFen(AlraFenActivity c) {
            super.setUpActivity(c);
            startAlrafen();
        }

        public void detachAlraFen(AlraFenActivity c) {
            // Calls the base attachActivity on purpose, not setUpActivity, so the parent attach
            // runs and only the table is unbound.
            super.attachActivity(c);
            c.unbindTable();
        }

        /**
         * Lets the base update run first, then refreshes the panel's data through bindTable.
         */
        public void bindAlraFen(AlraFenActivity c) {
            super.updateForActivity(c);
            c.bindTable();
        }

        /**
         * Routes the base set-up hook through attachAlraFen; the cast throws for any activity that
         * is not a AlraFenActivity.
         */
        @Override
        public void setUpActivity(Activity activity) {
            attachAlraFen((AlraFenActivity) activity);
        }

        /**
         * The cast holds when activity() returns a AlraFenActivity, which implements AlraFenView.
         */
        @Override
        public AlraFenView getView() {
            return (AlraFenView) activity();
        }

        @Override
        public String loggerName() {
            return "StandaloneAlraFenSubscription";
        }

        @Override
        public void attachActivity(Activity activity) {
            detachAlraFen((AlraFenActivity) activity);
        }

        @Override
        public void detachActivity(Activity activity) {
            bindAlraFen((AlraFenActivity) activity);
        }

    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_alrafen;
    }

    /**
     * Marks the subscription for redirect before leaving. It then opens contract selection limited
     * to the six listed security types, with the result sent back to the book trader in
     * single-selection mode.
     */
    private void inlineSearch() {
        m_subscription.prepareForRedirect();
        startActivity(SelectContractIntents.redirectIntent(
                        this,
                        new String[] {
                                SecType.STOCK.toString(), SecType.OPTION.toString(),
                                SecType.FUTURE.toString(), SecType.FUTURE_OPTION.toString(),
                                SecType.WARRANT.toString(), SecType.FOREX.toString()
                        }, null,
                        SecType.joinTypeCodes(SecType.getSelectableTypes()),
                        RedirectTarget.BOOK_TRADER,
                        OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
    }
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_levels_new);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        ((TextView) getTwsToolbar().getTitleView().findViewById(R.id.title)).setText(getTitle());
        // Reuses a subscription already located for this activity; a new one is built from the
        // conidExchange intent extra only when none is found.
        AlraFenSubscription2 existing = locateSubscription();

        m_subscription = existing == null ?
                new StandaloneSubscription(createSubscriptionKey(), getIntent().getStringExtra("sab.gt.activity.conidExchange")) :
                existing;

        // Built after m_subscription is chosen, because the panel is given it.
        m_logic = new AlraFenPanel(this, getWindow().getDecorView(), getLayoutInflater(), m_subscription);

        BaseUIUtil.setHeaderText((TextView) findViewById(R.id.watermark_text));

        new PrivacyModeSnackbar().showForActivity(this, findViewById(R.id.panel_buttons));
    }

    /**
     * Called from StandaloneSubscription.bindAlraFen after the base update.
     */
    public void bindTable() {
        m_logic.refreshData();
    }

    /**
     * Called from StandaloneSubscription.detachAlraFen after the base attach.
     */
    public void unbindTable() {
        m_logic.resumeAdapter();
    }

    @Override
    public void recenterTable(int index) {
        m_logic.scrollToRow(index);
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public void openJaltaVio() {
        m_logic.openOrderTradesPage();
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> configList = new ArrayList<>();

        // A missing symbol becomes an empty string before bidi wrapping, so the label is still
        // formatted.
        String symbol = BaseUIUtil.getIntentSymbolText(getIntent());
        if (symbol == null)
            symbol = "";

        symbol = BaseUIUtil.bidiWrapDefault(symbol).toString();

        configList.add(new PageConfigContext(
                    AndroidResources.getFormattedString(R.string.SYMBOL_TRANSACTIONS, symbol),
                    PageConfigContext.PageConfigType.ACTION,
                () -> {
                    // If the panel has not been created, the guard skips the action and leaves the
                    // dialog open.
                    if (m_logic != null) {
                        m_logic.openOrderTradesPage();
                        dismissPageConfigurationDialog();
                    }
                },
                null,
                "SymbolTransactions",
                R.drawable.transactions
        ));


        return configList;
    }

    /**
     * Delegates to the read-only/read-write switch logic, which starts the intent in read-write
     * mode.
     */
    @Override
    public void startActivityRWMode(Intent i) {
        roRwSwitchLogic().startInRwMode(i);
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> inlineSearch();
    }

}
