/*
 * Shows a contract-details section that invites the user to ask iBot about the current contract. A
 * button and a clickable phrase inside the description both launch the iBot screen for the
 * contract's record. The contract state is read from the fragment arguments in onCreateGuarded, so
 * it exists before the view is built. onViewCreatedGuarded then wires the views and builds the
 * description, and each record update calls the same builder again. The builder keeps the label
 * text and its clickable span in step, rebuilding them only when the formatted text differs from
 * what is already shown.
 */
package sab.gt.activity.contractdetails4.section;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.MarketDataChanges;
import control.Record;

import org.json.JSONException;

import app.ibot.AskIbotLauncher;

import app.activity.base.BaseFragment;
import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails.SubscriptionRegistry;
import sab.gt.activity.contractdetails4.ContractDetails4Fragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

import app.compat.AndroidResources;

/**
 * Section 'ask iBot'.
 *
 */
public class ContractDetails4AskIbotSectionFragment extends BaseFragment<BaseSubscription> implements ContractDetails4Fragment {
    /**
     * Holds the formatted sentence with its clickable iBot span; the span's drawing code reads it
     * through getIbotDescriptionLabel.
     */
    private TextView m_ibotDescriptionLabel;
    /**
     * Built from the arguments in onCreateGuarded; supplies the record handed to iBot and the
     * contract info used for the symbol label.
     */
    private ContractDetailsState m_contractDetailsData;

    public ContractDetails4AskIbotSectionFragment() {
    }

    @Override public String loggerName() {
        return "ContractDetails4AskIbotSectionFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        final Bundle arguments = requireArguments();
        // requireArguments throws if the fragment was added without arguments, so this section
        // needs the contract-details bundle to start.
        m_contractDetailsData = new ContractDetailsState(arguments);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_ask_ibot_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // The iBot icon is hidden in mobile builds and shown otherwise.
        BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.ibot_icon), !Control.isMobileBuild());

        m_ibotDescriptionLabel = view.findViewById(R.id.ibot_label);
        view.findViewById(R.id.ibot_options_flow).setVisibility(View.GONE);
        view.findViewById(R.id.ask_ibot_button).setOnClickListener( (view1) -> openIBot(view1));

        // Must run after the label lookup above, because the builder reads and replaces the
        // label's current text.
        updateIBotDescriptionIfNeeded();
    }

    private void openIBot(View view) {
        // The button and the inline link share this launch path: the "QuoteDetails" source tag
        // plus the contract record, with no extra payload.
        AskIbotLauncher.launch(view.getContext(),
                "QuoteDetails",
                m_contractDetailsData.getRecord(),
                null);
    }

    @Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extra) {
        // Returns the shared empty subscription, so this section requests no market data of its
        // own.
        return BaseSubscription.EMPTY;
    }

    @Override
    public void updateFromRecordUi(Record record, MarketDataChanges changes) {
        // The rebuild happens only when the formatted text changed, for example when the
        // contract's symbol label differs from what is shown.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public SubscriptionRegistry subscriptionManager() {
        // Returns the hosting activity only when it implements SubscriptionRegistry; any other
        // host yields null.
        return getBaseActivity() instanceof SubscriptionRegistry
                ? (SubscriptionRegistry) getBaseActivity()
                : null;
    }

    private void updateIBotDescriptionIfNeeded() {
        final String rawIbotLabel = AndroidResources.getString(R.string.IBOT);
        final String templateText = AndroidResources.getFormattedString(R.string.FIND_INFO_ABOUT_X_1,
                ContractUiUtils.getSymbolLabel(m_contractDetailsData.getContractInfo()),
                rawIbotLabel);
        // Prevent resetting the spans on each refresh
        if (!m_ibotDescriptionLabel.getText().toString().equals(templateText)) {
            // find where the iBot label sits in the formatted text to make it clickable
            final String template = AndroidResources.getFormattedString(R.string.FIND_INFO_ABOUT_X_1,
                    ContractUiUtils.getSymbolLabel(m_contractDetailsData.getContractInfo()),
                    "{1}");
            // Formats the same string with a literal {1} in the label's slot, so indexOf gives the
            // offset where the label begins. For example, an offset of 10 with a 4-character label
            // makes the span cover characters 10 to 13.
            final int PLACEHOLDER_IBOT = template.indexOf("{1}");


            final SpannableString spannableText = new SpannableString(templateText);
            // The span is attached to the text built with the real label and runs from that offset
            // for the label's length, with the end excluded.
            spannableText.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            ContractDetails4AskIbotSectionFragment
                                    .handleIBotClick(ContractDetails4AskIbotSectionFragment.this, view);
                        }

                        @Override
                        public void updateDrawState(TextPaint textPaint) {
                            // Applies the default link styling first, then overrides the colour
                            // and the underline.
                            super.updateDrawState(textPaint);
                            // The colour is resolved from the buy_blue_background theme attribute
                            // against the label's context each time the text is drawn.
                            textPaint.setColor(
                                    BaseUIUtil.getThemeColor(
                                            getIbotDescriptionLabel(ContractDetails4AskIbotSectionFragment.this)
                                                    .getContext(),
                                            R.attr.buy_blue_background));
                            textPaint.setUnderlineText(false);
                        }
                    },
                    PLACEHOLDER_IBOT,
                    PLACEHOLDER_IBOT + rawIbotLabel.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            m_ibotDescriptionLabel.setText(spannableText);
            // Without LinkMovementMethod the TextView does not pass touches to a ClickableSpan, so
            // the inline link would not respond.
            m_ibotDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Static helper that lets the anonymous span reach the private openIBot.
     */
    public static void handleIBotClick(ContractDetails4AskIbotSectionFragment contractDetails4AskIbotSectionFragment, View view) {
        contractDetails4AskIbotSectionFragment.openIBot(view);
    }

    /**
     * Static accessor that lets the anonymous span read the private label field while drawing.
     */
    public static TextView getIbotDescriptionLabel(ContractDetails4AskIbotSectionFragment contractDetails4AskIbotSectionFragment) {
        return contractDetails4AskIbotSectionFragment.m_ibotDescriptionLabel;
    }
}
