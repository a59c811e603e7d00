/*
 * Fills an order-entry account panel with the account name, a buying-power row, a funds-on-hold
 * notice and a currency amount that can be tapped to copy it into the order amount. The
 * constructor looks up every view under root, wires the cross-currency button to a disclosure
 * popup, and clears and hides the content until the bind methods run. Each bind method updates its
 * own views and can be called again at any time. bindCurrency first clears its old listeners, so
 * only the latest text can be tapped.
 */
package app.shared.activity.orders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import account.Account;
import account.AccountAnnotateData;

import androidx.appcompat.content.res.AppCompatResources;

import app.compat.AndroidResources;
import app.shared.ui.AnnotationButtonBinder;
import app.shared.ui.component.LinkClickHandler;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import control.AllowedFeatures;
import control.Record;

import kotlin.Pair;

import res.Drawables;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringHelper;

public class AccountDataSection {
    /**
     * Upper-cased once. bindCurrency and bindValue show it when there is no value, and
     * bindCurrency compares against it ignoring case.
     */
    public static final String placeholderText = AndroidResources.getString(StringIds2.empty_value_placeholder).toUpperCase();
    public final View infoContainer;
    public final TextView infoText;
    public final ImageView infoIcon;
    public final TextView valueText;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView currencyText;
    public final View disclosureButton;
    public final View crossCurrencyButton;
    public final View trailingArea;
    public final Drawable disclosureIcon;

    public AccountDataSection(View root) {
        valueText = root.findViewById(ViewIds.account_name);
        primaryText = root.findViewById(ViewIds.buying_power_label);
        secondaryText = root.findViewById(ViewIds.buying_power_value);
        currencyText = root.findViewById(ViewIds.currency_amount);
        disclosureButton = root.findViewById(ViewIds.currency_amount_button);
        disclosureIcon = AppCompatResources.getDrawable(root.getContext(), Drawables.disclosure_arrow);
        // Auto-mirroring flips the arrow in right-to-left layouts. bindCurrency shows it as the
        // end drawable only while the amount can be tapped.
        disclosureIcon.setAutoMirrored(true);
        trailingArea = root.findViewById(ViewIds.currency_amount_container);
        infoContainer = root.findViewById(ViewIds.funds_on_hold_container);
        infoIcon = root.findViewById(ViewIds.funds_on_hold_icon);
        infoText = root.findViewById(ViewIds.funds_on_hold_text);
        crossCurrencyButton = root.findViewById(ViewIds.cross_currency_info);

        crossCurrencyButton.setOnClickListener(this::onDisclosureClicked);

        // The texts start blank and the info container starts hidden, so nothing stale shows
        // before the first bind call.
        valueText.setText("");
        secondaryText.setText("");
        currencyText.setText("");
        infoText.setText("");
        infoContainer.setVisibility(View.GONE);
    }

    public static void trackDisclosureShown() {
        // Opens the currency-conversion FAQ entry. onDisclosureClicked sets this as the action for
        // links in the popup text.
        LinksUtils.openFaqByIndex("disclosure_auto_curr_conv", StringIds2.currency_conversion_faq);
    }

    public final View.OnClickListener createAmountClickListener(String currencyAmount, OrderEntryDataHolder dataHolder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // keepNumeric reduces the text before parsing and the sign is dropped, so a parsed
                // -150 sets 150. A parsed 0 leaves the order amount unchanged.
                final String amount = StringHelper.keepNumeric(currencyAmount);
                double amt = Math.abs(BaseUIUtil.parsePrice(amount).doubleValue());
                if (amt > 0) dataHolder.setAmount(amt);
            }
        };
    }

    public final void onDisclosureClicked(View view) {
        PopupWindow popupWindow = BaseUIUtil.showPopupText(
                crossCurrencyButton,
                BaseUIUtil.htmlToSpanned(AndroidResources.getString(StringIds2.cross_currency_disclosure))
        );
        // LinkClickHandler needs a TextView. With any other content view the popup still shows,
        // but its links get no action and an error is logged.
        if (popupWindow.getContentView() instanceof TextView) {
            TextView txt = (TextView) popupWindow.getContentView();
            new LinkClickHandler(txt).setClickAction(AccountDataSection::trackDisclosureShown, true);
        } else {
            MessageUtils.logError("AccountDataSection->Cross-Currency disclosure: TextView is expected to open Link.");
        }
    }

    public void bindBuyingPower(OrderSummaryRow summary, Record rec) {
        // buildRow returns the label as first and the value as second.
        Pair<String, String> values = summary.buildRow(rec);
        secondaryText.setText(values.getSecond());
        primaryText.setText(values.getFirst());

        // A null enabled flag counts as false, which hides the cross-currency button.
        boolean isVisible = MessageUtils.boolOrDefault(summary.getEnabled(), false);
        BaseUIUtil.setVisibleOrGone(crossCurrencyButton, isVisible);
    }

    public void bindInfo(String infoHtml, AccountAnnotateData accountAnnotateData) {
        if (CoreUtils.isMeaningful(infoHtml)) {
            // The text and annotation are bound whenever the HTML is meaningful, but the container
            // shows only if the feature setting allows it (default true).
            BaseUIUtil.setVisibleOrGone(infoContainer, AllowedFeatures.showFundsOnHoldSetting.resolve(true));
            infoText.setText(infoHtml);
            AnnotationButtonBinder.bindLocalized(
                    accountAnnotateData,
                    infoContainer,
                    infoIcon,
                    "OrderEntry",
                    StringIds2.funds_on_hold_annotation
            );
        } else {
            infoContainer.setVisibility(View.GONE);
        }
    }

    public void bindCurrency(String text, OrderEntryDataHolder dataHolder) {
        // Listeners and clickability are reset first. Otherwise a listener holding an earlier
        // amount would survive a rebind with empty or "0" text.
        trailingArea.setOnClickListener(null);
        disclosureButton.setOnClickListener(null);

        trailingArea.setClickable(false);
        disclosureButton.setClickable(false);

        // For "", "0" or the placeholder in any case, nothing is tappable and no arrow shows.
        // "0.00" still counts as an amount, because only the exact "0" is excluded.
        boolean hasCurrencyAmount = CoreUtils.isNotEmpty(text)
                && !"0".equals(text)
                && !placeholderText.equalsIgnoreCase(text);

        if (hasCurrencyAmount) {
            View.OnClickListener amtClickListener = createAmountClickListener(text, dataHolder);
            trailingArea.setOnClickListener(amtClickListener);
            disclosureButton.setOnClickListener(amtClickListener);
            currencyText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, disclosureIcon, null);
        } else {
            currencyText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // Empty text shows the placeholder, while "0" is shown as it is.
        currencyText.setText(CoreUtils.isEmpty(text) ? placeholderText : text);
    }

    public void bindValue(Account account) {
        // A null account or Account.EMPTY shows the placeholder instead of a display name.
        String text = account != null && !account.equals(Account.EMPTY)
                ? account.getDisplayName()
                : placeholderText;
        valueText.setText(text);
    }
}
