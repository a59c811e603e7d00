/*
 * Order modification screen drawn over a transparent window. It builds an OrderEntryScreen from
 * the launching intent and takes or creates an OrderRulesSubscription keyed by the shared
 * alraFenKey. That subscription then becomes the screen's controller. The toolbar and status bar
 * are tinted by order side, and transmit and dialog requests go to the screen.
 */
package sab.gt.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.client.SubscriptionManager;

import app.alrafen.ui.OrderEntryHost;
import app.alrafen.ui.OrderEntryScreen;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.util.BaseUIUtil;

import utils.PrivacyModeSnackbar;

import alrafen.OrderRulesSubscription;

public class AlraFenModifyOrderActivity extends BaseAlraFenActivity<OrderRulesSubscription> implements OrderEntryHost, ConfigMenuProvider {
    private OrderRulesSubscription m_subscription;
    private OrderEntryScreen m_logic;

    private int m_bgColor;
    private int m_statusBarColor;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.alraFenKey;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_modify_order);

        new PrivacyModeSnackbar().showForActivity(this, findViewById(R.id.container));

        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());

        m_logic = new OrderEntryScreen(this, getWindow().getDecorView(), getIntent());

        // m_logic must exist first, since a new subscription is built from its order rules.
        m_subscription = locateSubscription() == null ?
                new OrderRulesSubscription(createSubscriptionKey(), m_logic.getOrderRules()) :
                locateSubscription();

        // Side 'B' picks the buy-blue theme attributes; any other side char picks the red ones.
        m_bgColor = BaseUIUtil.getThemeColor(this, m_logic.getOrderSide() == 'B' ? R.attr.buy_blue_10 : R.attr.common_red_10);

        m_statusBarColor = BaseUIUtil.getThemeColor(this, m_logic.getOrderSide() == 'B' ? R.attr.buy_blue_60 : R.attr.common_red_60);

        getTwsToolbar().setBackgroundColor(m_bgColor);
        tintStatusBar(m_statusBarColor, false);

        // Set last, once the subscription is chosen.
        m_logic.setController(m_subscription);
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog d = m_logic.createDialog(id);
        // Falls back to the base dialog when the screen returns null for this id.
        return d == null ? super.onCreateDialog(id) : d;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // The base save runs before the screen is given the bundle.
        m_logic.restoreState(outState);
    }

    @Override
    public void transmitImpl(int trasmitOptions) {
        // Submits through the screen without using trasmitOptions. Repeat calls are held back by
        // the lock in BaseAlraFenActivity.doTransmit.
        m_logic.submitOrder();
    }

    @Override
    public View contentView() {
        return getWindow().getDecorView();
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }
}
