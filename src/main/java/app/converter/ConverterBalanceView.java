/*
 * Fills a two-sided balance panel for a currency conversion from an order preview response. For
 * the source and target currency, it shows the code, the current balance and the balance after
 * conversion. bind either reports an empty state and blanks all six views, or runs bindSummary,
 * both sides, onBindList with the warnings, and then onBound, in that order. Subclasses supply the
 * number format and the summary and may override the other hooks. Amounts below -0.5 are drawn in
 * the theme's red.
 */
package app.converter;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import impact.state.OrderPreviewRequest.ImpactCurrencies;
import impact.state.OrderPreviewRequest.ImpactCurrency;
import impact.state.OrderPreviewRequest.OrderPreviewResponse;

import sab.gt.app.R;
import app.shared.ui.ColorSpan;
import app.shared.util.BaseUIUtil;

public abstract class ConverterBalanceView {
    public final int negativeColor;

    public final TextView fromCurrencyCode;
    public final TextView fromCurrentBalance;
    public final TextView fromAfterConversion;

    public final TextView toCurrencyCode;
    public final TextView toCurrentBalance;
    public final TextView toAfterConversion;
    /**
     * Set while this class's constructor runs, before any subclass constructor body, so
     * createNumberFormat must not rely on subclass fields.
     */
    public final NumberFormat numberFormat = createNumberFormat();

    public ConverterBalanceView(View rootView) {
        fromCurrencyCode = rootView.findViewById(R.id.balance_from_currency_code);
        fromCurrentBalance = rootView.findViewById(R.id.from_currency_current);
        fromAfterConversion = rootView.findViewById(R.id.from_currency_after_conversion);
        toCurrencyCode = rootView.findViewById(R.id.balance_to_currency_code);
        toCurrentBalance = rootView.findViewById(R.id.to_currency_current);
        toAfterConversion = rootView.findViewById(R.id.to_currency_after_conversion);
        negativeColor = BaseUIUtil.getViewThemeColor(rootView, R.attr.common_red_100);
    }

    public abstract NumberFormat createNumberFormat();

    public void onBound() {
    }

    public void onEmptyState(OrderPreviewResponse response) {
    }

    public void onBindList(List list) {
    }

    public abstract void bindSummary(OrderPreviewResponse response);

    public void bind(OrderPreviewResponse response) {
        ImpactCurrencies balance = response != null ? response.getCurrencyImpact() : null;
        if (response == null || !ImpactCurrencies.isValid(balance)) {
            // onEmptyState runs before the views are cleared and receives the response, which may
            // be null here.
            onEmptyState(response);
            clearViews();
            return;
        }

        bindSummary(response);
        bindFrom(balance.getFirst());
        bindTo(balance.getSecond());
        onBindList(response.getWarnings());
        onBound();
    }

    public final void bindFrom(ImpactCurrency balance) {
        // from currency
        bindAmounts(balance, fromCurrencyCode, fromCurrentBalance, fromAfterConversion);
    }

    public final void bindTo(ImpactCurrency balance) {
        // to currency
        bindAmounts(balance, toCurrencyCode, toCurrentBalance, toAfterConversion);
    }

    public final void bindAmounts(ImpactCurrency balance,
                                  TextView currencyCode,
                                  TextView currentBalance,
                                  TextView afterConversion) {
        currencyCode.setText(balance.getCurrency());
        // A null current balance is never red, and the -0.5 threshold keeps small negatives such
        // as -0.3 in the normal colour.
        boolean negativeCurrent = (balance.getCurrent() != null && balance.getCurrent() < -0.5);
        currentBalance.setText(BaseUIUtil.bidiWrapDefault(styleAmount(formatAmount(balance.getCurrent()), negativeCurrent)));
        if (balance.hasRange()) {
            // For a range, the text is red when either end is below -0.5; the range itself is
            // formatted by the balance with this view's number format.
            boolean negativeAfter = (balance.getAfterTradeMin() < -0.5 || balance.getAfterTradeMax() < -0.5);
            afterConversion.setText(BaseUIUtil.bidiWrapDefault(styleAmount(balance.formatRange(numberFormat), negativeAfter)));
        } else {
            boolean negativeAfter = (balance.getAfterTrade() != null && balance.getAfterTrade() < -0.5);
            afterConversion.setText(BaseUIUtil.bidiWrapDefault(styleAmount(formatAmount(balance.getAfterTrade()), negativeAfter)));
        }
    }

    public final CharSequence styleAmount(String text, boolean isRed) {
        if (isRed) {
            SpannableString redText = new SpannableString(text);
            // The red span covers the whole string.
            redText.setSpan(new ColorSpan(negativeColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return redText;
        } else {
            return text;
        }
    }

    public void clearViews() {
        // Views are emptied with empty strings, so a later bind can fill them again.
        fromCurrencyCode.setText("");
        fromCurrentBalance.setText("");
        fromAfterConversion.setText("");
        toCurrencyCode.setText("");
        toCurrentBalance.setText("");
        toAfterConversion.setText("");
    }

    /**
     * Strips the minus from a formatted negative zero, e.g. "-0.00" becomes "0.00". Only a
     * formatted zero is changed, so "-0.5" keeps its sign.
     */
    public final String formatAmount(Double amount) {
        String formatted = numberFormat.format(amount);
        return formatted.matches("[^1-9]*") ? formatted.replaceAll("-0", "0") : formatted;
    }
}
