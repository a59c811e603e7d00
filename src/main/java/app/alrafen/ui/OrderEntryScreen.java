/*
 * Drives a price-change screen for an existing order. The constructor reads the order id, side,
 * current and proposed prices and order rules from the launching intent and binds the summary and
 * transmit views. setController must come next: it builds the price ladder and the summary, and
 * each later method uses the controller. Picking a ladder row stores its parsed price in the
 * controller and rewrites the summary, and submitOrder sends the ladder's selection to the
 * controller.
 */
package app.alrafen.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import control.PriceRule;

import res.ViewIds;

import orders.OrderRulesResponse;
import orders.TimedLabel;

import app.compat.AndroidResources;
import res.StringIds2;

import app.shared.util.BaseUIUtil;

public class OrderEntryScreen {
    public final OrderEntryHost host;
    public final View rootView;
    public TextView summaryView;
    public PriceLadderView priceLadder;
    public Button transmitButton;
    public OrderEntryController controller;
    public String conidExchange;
    public String basePrice;
    public String newPrice;
    public Long orderId;
    public final OrderRulesResponse orderRules;
    public char orderSide;

    public OrderEntryScreen(OrderEntryHost host, View rootView, Intent intent) {
        this.host = host;
        this.rootView = rootView;
        conidExchange = intent.getStringExtra("sab.gt.activity.conidExchange");
        // Missing extras give order id 0 and side '0'; updateSummary shows side '0' as sell.
        orderId = intent.getLongExtra("sab.gt.act.order.orderId", 0);
        basePrice = intent.getStringExtra("sab.gt.activity.alrafen.basePrice");
        newPrice = intent.getStringExtra("sab.gt.activity.alrafen.newPrice");
        orderSide = intent.getCharExtra("sab.gt.act.contractdetails.orderSide", '0');
        TimedLabel orderRulesResponse;
        // Android 13 and later use the typed getParcelableExtra; older versions use the untyped
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            orderRulesResponse = intent.getParcelableExtra("sab.gt.act.order.orderRules", TimedLabel.class);
        } else {
            orderRulesResponse = intent.getParcelableExtra("sab.gt.act.order.orderRules");
        }
        // Each price on this screen goes through these rules, so a missing extra stops
        // construction here.
        if (orderRulesResponse == null) {
            throw new IllegalArgumentException("Order rules were not found in intent");
        }
        orderRules = OrderRulesResponse.fromResponse(orderRulesResponse);

        summaryView = (TextView) findView(ViewIds.orderSummary);

        bindTransmitButton();
    }

    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * A negative controller price means unset and is first filled from newPrice: price -1 with
     * newPrice "12.5" stores 12.5 and returns the rule-formatted text. A price of 0 or less after
     * that returns newPrice unchanged.
     */
    public final String formatPrice(PriceRule priceLookup) {
        if (controller.getPrice() < 0) {
            controller.setPrice(priceLookup.parsePrice(newPrice).getValue());
        }

        if (controller.getPrice() > 0) {
            return priceLookup.createPrice(controller.getPrice()).toString();
        } else {
            return newPrice;
        }
    }

    /**
     * The tick step depends on the formatted price text; the ladder is centered on newPrice and
     * preselects the row whose label equals the formatted price.
     */
    public void showPriceLadder() {
        PriceRule priceRule = controller.getOrderRules().getPriceRuleSet();
        String price = formatPrice(priceRule);
        String increment = controller.getOrderRules().getPriceIncrementForText(price);
        double step = priceRule.parseAuto(increment).getValue();
        priceLadder = new PriceLadderView(host.contentView(), host.getLayoutInflater(), priceRule, newPrice, price, step, host.statusBarColor());
        priceLadder.setSelectionListener(new PriceLadderView.OnPriceSelectedListener() {
            @Override
            public void onPriceSelected(CharSequence value) {
                PriceRule priceLookup = getController(OrderEntryScreen.this).getOrderRules().getPriceRuleSet();
                double price = priceLookup.parsePrice(value.toString()).getValue();
                getController(OrderEntryScreen.this).setPrice(price);
                OrderEntryScreen.this.updateSummary();
            }
        });
    }

    public static OrderEntryController getController(OrderEntryScreen self) { return self.controller; }

    /**
     * Must come before anything else that uses the controller, because it builds the ladder that
     * submitOrder and restoreState read.
     */
    public void setController(OrderEntryController controller) {
        this.controller = controller;
        showPriceLadder();
        updateSummary();
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public char getOrderSide() {
        return orderSide;
    }

    public void bindTransmitButton() {
        transmitButton = (Button) findView(ViewIds.transmitButton);
        transmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderEntryHost host = getHost(OrderEntryScreen.this);
                host.doTransmit(0);
            }
        });
    }

    /**
     * Returns the warning dialog for id 13, the error dialog for 16, and null for any other id.
     */
    public Dialog createDialog(int dialogId) {
        switch (dialogId) {
            case 13: return controller.createWarningDialog();
            case 16: return controller.createErrorDialog();
            default: return null;
        }
    }

    public static OrderEntryHost getHost(OrderEntryScreen self) {
        return self.host;
    }
    public void submitOrder() {
        // Sends the ladder's selected price, not the controller's stored price; it is 0 when no
        // row is selected.
        controller.transmitOrder(orderId, priceLadder.getSelectedPrice());
    }

    public void restoreState(Bundle savedInstanceState) {
        // Copies the ladder selection into the controller; the bundle is not read.
        controller.setPrice(priceLadder.getSelectedPrice());
    }

    public void updateSummary() {
        PriceRule priceRule = controller.getOrderRules().getPriceRuleSet();
        String selectedPrice = formatPrice(priceRule);

        // Old and new prices are wrapped in <b> tags, and htmlToSpanned turns the HTML into styled
        // text for the summary view.
        StringBuffer desc = new StringBuffer(AndroidResources.getString(StringIds2.priceChangeFrom));
        desc.append(" <b>").append(basePrice).append(" </b>").append(
                AndroidResources.getString(StringIds2.priceChangeTo)).append(
                " <b>").append(selectedPrice).append(" </b>");

        String summary = AndroidResources.getFormattedString(StringIds2.orderSummaryFormat,
                AndroidResources.getString(orderSide == 'B' ? StringIds2.buy : StringIds2.sell), desc.toString());
        summaryView.setText(BaseUIUtil.htmlToSpanned(summary));
    }
}
