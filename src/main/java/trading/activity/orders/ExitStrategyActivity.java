/*
 * Hosts the exit-strategy chart for an order. The order id, side and allocation id are read from
 * the intent, and an ExitStrategyChartHelper is built to own the chart view and its buttons. The
 * activity finds its subscription under one fixed key and creates one only if none exists.
 * Subscription events such as parent order loaded or updated, probability loaded and order
 * submitted are forwarded to the helper, or finish the activity. Saved instance state and dialogs
 * pass through the helper and the subscription.
 */
package trading.activity.orders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.client.SubscriptionManager;

import control.AllowedFeatures;
import control.Record;
import control.SecurityEventType;

import app.records.RecordListener;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.chart.ChartTarget;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeOption;

import utils.MessageUtils;
import utils.PrivacyModeSnackbar;

public class ExitStrategyActivity extends BaseActivity<ExitStrategySubscription> implements ChartSubscription.ChartPaintActivity, RecordListener,
        ConfigMenuProvider {

    /**
     * Set lazily by getSubscription and reused afterwards. The dialog builders read it directly.
     */
    private ExitStrategySubscription m_subscription;
    private ExitStrategyChartHelper m_uiLogic;
    private long m_orderId;
    private char m_side;
    private String m_allocationId;

    @Override
    public ExitStrategySubscription getSubscription() {
        // Looks up an existing subscription under the fixed key first. Creating a new one reads
        // the helper's record, so that path needs onCreateGuarded to have built m_uiLogic.
        if (m_subscription == null) {
            ExitStrategySubscription subscription = locateSubscription(createSubscriptionKey());
            if (subscription == null) {
                // might create a new one
                m_subscription = new ExitStrategySubscription(m_orderId, m_side, m_uiLogic.getRecord(), m_allocationId);
            } else {
                m_subscription = subscription;
            }
        }
        return m_subscription;
    }

    /**
     * Targets the activity through the app package's context. Any failure there, checked or not,
     * is rethrown unchecked through sneakyThrow. The side is stored under the same extra key that
     * onCreateGuarded reads.
     */
    public static Intent createIntent(Context fromContext, char side) {
        Intent intent;
        try {
            Context context = fromContext.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0);
            intent = new Intent(context, ExitStrategyActivity.class);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

        intent.putExtra("sab.gt.act.contractdetails.orderSide", side);

        return intent;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.exitStrategyKey;
    }

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        Intent intent = getIntent();
        // A missing order id reads as 0.
        m_orderId = intent.getLongExtra("sab.gt.act.order.orderId", 0);

        // '?' marks a missing side. Both a missing side and a code other than buy or sell are only
        // logged, and the value is kept.
        m_side = intent.getCharExtra("sab.gt.act.contractdetails.orderSide", '?');
        if (m_side == '?') {
            MessageUtils.logError("ExitStrategyActivity error: no SIDE passed");
        } else if (m_side != SecurityEventType.BUY.getCode() && m_side != SecurityEventType.SELL.getCode()) {
            MessageUtils.logError("invalid ORDER_SIDE=" + m_side);
        }
        m_allocationId = intent.getStringExtra("sab.gt.pportfolio.partition.id");

        setContentView(R.layout.exit_strategy);

        getTwsToolbar().getNavigationView().setOnClickListener(view -> onBackPressed());

        m_uiLogic = new ExitStrategyChartHelper();
        // The helper is attached after setContentView because it works on the inflated decor view.
        m_uiLogic.attachToActivity(this, getWindow().getDecorView(), m_orderId, m_allocationId);

        new PrivacyModeSnackbar().showForActivity(this, findViewById(R.id.full_screen_chart_container));
    }

    @Override
    public void onDestroyGuarded() {
        // The chart is torn down before the base class runs its own destroy.
        m_uiLogic.destroyChart();
        super.onDestroyGuarded();
    }

    @Override
    public int getThemeId() {
        return ThemeOption.selectBestTheme(this,
                new ThemeOption(R.style.TwsLightTheme_ColoredWindowTitle, 0, false, false),
                new ThemeOption(R.style.TwsDarkTheme_ColoredWindowTitle, 1, false, false),
                new ThemeOption(R.style.TwsLightThemeInverted_ColoredWindowTitle, 0, true, false),
                new ThemeOption(R.style.TwsDarkThemeInverted_ColoredWindowTitle, 1, true, false));
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Left empty: the activity does no chart resizing of its own.
     */
    @Override
    public void updateChartSize() {
    }

    @Override
    public ChartTarget getChartPaintCallback() {
        return m_uiLogic.getChartView();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Id 175 creates the preview dialog, which onPrepareDialog fills in. Ids 13 and 16 are
        // built by the cached subscription. Any other id is logged when the base class returns
        // null.
        if (id == 175) {
            return new ExitStrategyPreviewDialog(ExitStrategyActivity.this);
        } else if (id == 13) {
            return m_subscription.createWarningDialog();
        } else if (id == 16) {
            return m_subscription.createErrorDialog();
        } else {
            Dialog dialog = super.onCreateDialog(id, args);
            if (dialog == null) {
                MessageUtils.logError("unsupported id=" + id + " in ExitStrategyActivity.onCreateDialog");
            }
            return dialog;
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The preview is refreshed from the args each time the dialog is shown, not only when it
        // is created.
        if (id == 175) {
            ((ExitStrategyPreviewDialog) dialog).showSubscription(ExitStrategyActivity.this, args);
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void updateFromRecord(Record record) {
        // The record change is applied on the UI thread. It is skipped if the activity has been
        // destroyed by the time the task runs.
        runOnUiThread(() -> {
            if (isDestroyed()) {
                return;
            }
            m_uiLogic.setRecord(record);
        });
    }

    public void updateSnapshotButton() {
        m_uiLogic.clearPreview();
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    public void onParentOrderLoaded() {
        // The buttons are refreshed after the parent order is loaded into the helper.
        m_uiLogic.loadParentOrder();
        m_uiLogic.updateButtons();
    }

    public void onPriceProbabilityLoaded() {
        m_uiLogic.refreshTraderLinesOnUiThread();
    }

    public void onParentOrderUpdated() {
        runOnUiThread(() -> m_uiLogic.updateButtons());
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        m_uiLogic.restoreChartState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_uiLogic.saveChartState(outState);
    }

    public void onSubmitPressed() {
        m_subscription.submitOrder();
    }

    public void onOrderSubmitted() {
        // Submission closes the screen.
        finish();
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isPlatformFeatureEnabled();
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
