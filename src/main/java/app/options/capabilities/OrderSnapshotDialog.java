/*
 * Shows a snapshot market-data dialog for an order, built from a Bundle that also supplies the
 * trading currency. The overridden format methods turn bid, ask and last-trade size and price into
 * "a x b" strings. They add the currency symbol in left-to-right layouts and bidi-wrap a form
 * without the symbol in right-to-left ones. Tapping the refresh area calls subscribe() again.
 */
package app.options.capabilities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import control.Record;

import app.bratalia.SnapshotDialog;

import app.shared.activity.orders.OrderUtils;
import app.shared.util.BaseUIUtil;
import app.compat.AndroidResources;

import text.CoreUtils;

import sab.gt.app.R;

/**
 * This is a simple Dialog implementation that can be used to display symbol/exchange's snapshot
 * market data
 */
public class OrderSnapshotDialog extends SnapshotDialog {

   public final String currency;
   public final View bidAskSeparator;

   public OrderSnapshotDialog(Activity activity, Bundle bundle) {
      super(activity, bundle);
      // Null when the bundle lacks the key; it is used only through OrderUtils.currencySymbol.
      currency = bundle.getString("sab.gt.order.rule.trading.currency");

      refreshContainer.setOnClickListener(view -> {
            onRefreshClicked(view);
         });
      // Searched from the root view of refreshContainer, so it can lie anywhere in the dialog's
      // layout.
      bidAskSeparator = refreshContainer.getRootView().findViewById(R.id.bid_ask_separator);
   }

   private void onRefreshClicked(View view) {
      subscribe();
   }

   public static Dialog createOrderSnapshotDialog(Activity activity, Bundle bundle) {
      return new OrderSnapshotDialog(activity, bundle);
   }

   @Override
   public CharSequence formatAskPriceXSize(boolean isDelayed, String askSize, String askPrice) {
      if (isDelayed) {
         if (BaseUIUtil.isRtlLayout()) {
            return BaseUIUtil.bidiWrapDefault(String.format("%s x %s", CoreUtils.sanitize(askPrice), CoreUtils.sanitize(askSize)));
         } else {
            return String.format("%s x %s", CoreUtils.sanitize(OrderUtils.currencySymbol(currency)) + CoreUtils.sanitize(askSize), CoreUtils.sanitize(askPrice));
         }
      } else {
         return "";
      }
   }

   @Override
   public CharSequence formatBidSizeXPrice(boolean isDelayed, String bidSize, String bidPrice) {
      if (isDelayed) {
         if (BaseUIUtil.isRtlLayout()) {
            return BaseUIUtil.bidiWrapDefault(String.format("%s x %s", CoreUtils.sanitize(bidSize), CoreUtils.sanitize(bidPrice)));
         } else {
            return String.format("%s x %s", CoreUtils.sanitize(OrderUtils.currencySymbol(currency)) + CoreUtils.sanitize(bidPrice), CoreUtils.sanitize(bidSize));
         }
      } else {
         return "";
      }
   }

   @Override
   public View inflateView() {
      return this.getLayoutInflater().inflate(R.layout.impact_vendor_rule_market_data, null);
   }

   @Override
   public void onExchangesUpdated(boolean delayed, boolean multiple) {
      super.onExchangesUpdated(delayed, multiple);
      // The separator shows only for delayed data, the same case in which the bid and ask strings
      // are non-empty.
      BaseUIUtil.setVisibleOrGone(bidAskSeparator, delayed);
   }

   @Override
   public void setupSymbol(TextView symbol) {
      symbol.setText(AndroidResources.getFormattedString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE,
            BaseUIUtil.bidiWrapDefault(getRecord().getDisplayExchange())));
   }

   @Override
   public void updateLastTrade(Record record) {
      String lastPrice = record.getLastPrice();
      String lastSize = record.getLastSize();

      // Blank only when both price and size are empty; otherwise LTR shows "S1.5 x 100" and RTL
      // shows "100 x 1.5".
      getLastPriceView().setText(!CoreUtils.isNotEmpty(lastPrice)
            && !CoreUtils.isNotEmpty(lastSize) ? "" : BaseUIUtil.isRtlLayout()
            ? BaseUIUtil.bidiWrapDefault(String.format("%s x %s",
                  CoreUtils.sanitize(lastSize), CoreUtils.sanitize(lastPrice)))
            : String.format("%s x %s",
                  CoreUtils.sanitize(OrderUtils.currencySymbol(currency))
                        + CoreUtils.sanitize(lastPrice),
                  CoreUtils.sanitize(lastSize)));
   }
}
