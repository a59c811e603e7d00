/*
 * Collects optional arguments for the orders and trades screen through chained setters. fillBundle
 * writes only the values that are set into a Bundle, and buildIntent attaches that Bundle as
 * extras to an explicit Intent for the trades activity class. createIntent builds a default intent
 * with no page type, where only open-in-root comes from the user's settings.
 */
package sab.gt.shared.orderstrades;

import app.config.AppServices;
import app.contract.state.ContractSelectedParcelable;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import text.CoreUtils;
import utils.MessageUtils;

public class OrdersTradesIntentBuilder {

    public final OrdersTradesPageType pageType;
    /**
     * Resolved once per builder, at construction, from the root pages.
     */
    public final Class activityClass = AppServices.getRootPages().getTradesActivityClass();
    public boolean openInRoot;
    public String conidExchange;
    public String symbol;
    public String secType;
    public long orderId;
    public ContractSelectedParcelable contractData;
    public boolean transparent;

    public OrdersTradesIntentBuilder(OrdersTradesPageType pageType) {
        this.pageType = pageType;
    }

    public static Intent createIntent(@NonNull Context context) {
        // With no settings instance, openInRoot stays false.
        final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        return new OrdersTradesIntentBuilder(null)
                .setOpenInRoot(settings != null && settings.isOpenInRoot())
                .buildIntent(context);
    }

    public Intent buildIntent(@NonNull final Context context) {
        final Intent intent = new Intent();
        intent.setClass(context, activityClass);
        // Passing null makes fillBundle create a fresh Bundle.
        intent.putExtras(fillBundle(null));
        return intent;
    }

    /**
     * Writes into the given bundle, or a new one when it is null, and skips every unset value: a
     * null page type, false booleans, empty strings, a null contract, and an orderId for which
     * MessageUtils.isZeroOrMaxLong is true.
     */
    public Bundle fillBundle(@Nullable Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (pageType != null) {
            // This key is the one OrdersTradesUtils.readPageType reads back.
            bundle.putString("sab.gt.activity.orderstrades.destination.tab", pageType.codeName());
        }
        if (openInRoot) {
            bundle.putBoolean("open_in_root", true);
        }
        if (CoreUtils.isNotEmpty(conidExchange)) {
            // Presence of this extra is what OrdersTradesUtils treats as a conid/exchange filter.
            bundle.putString(OrdersTradesUtils.EXTRA_CONID_EXCHANGE, conidExchange);
        }
        if (contractData != null) {
            bundle.putParcelable("sab.gt.contractdetails.data", contractData);
        }
        if (CoreUtils.isNotEmpty(symbol)) {
            bundle.putString("sab.gt.activity.symbol", symbol);
        }
        if (CoreUtils.isNotEmpty(secType)) {
            bundle.putString("sab.gt.activity.secType", secType);
        }
        if (!MessageUtils.isZeroOrMaxLong(orderId)) {
            bundle.putLong("sab.gt.act.order.orderId", orderId);
        }
        if (transparent) {
            bundle.putBoolean("sab.gt.activity.transparent", transparent);
        }
        return bundle;
    }

    public OrdersTradesIntentBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public OrdersTradesIntentBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public OrdersTradesIntentBuilder setOrderId(long orderId) {
        this.orderId = orderId;
        return this;
    }

    public OrdersTradesIntentBuilder setOpenInRoot(boolean open_in_root) {
        this.openInRoot = open_in_root;
        return this;
    }

    public OrdersTradesIntentBuilder setConidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
        return this;
    }

    public OrdersTradesIntentBuilder setContractData(ContractSelectedParcelable contractData) {
        this.contractData = contractData;
        return this;
    }

    public OrdersTradesIntentBuilder setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }
}
