/*
 * Builds and updates the buy, sell, swap, options and open-account buttons of a contract details
 * panel. findTextViews resolves tints and containers, then refreshButtonLayout picks the inline or
 * legacy layout through isInlineLayoutRequired and inflates it into tradingButtonsContainer,
 * rebinding the inherited priceText and quantityText to the buy and sell buttons. updatePanel
 * re-inflates when the required layout has changed. After the base update, it shows, hides or
 * repurposes each button from the host's trading permission, highlight state, the record's
 * position and its ineligibility reasons. Options visibility comes from shouldShowOptions, which
 * checks a feature flag and an option chain on the record or its underlying.
 */
package app.impact2;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import control.AllowedFeatures;
import control.Record;

import java.util.List;

import app.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import app.activity.contractdetails.ContractButtonsPanel;
import app.activity.contractdetails.SsoTradingUtils;
import sab.gt.app.R;
import sab.gt.impact.contractdetails3.components.ImpactTradingRestrictedBottomSheetDialog;
import sab.gt.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;
import app.shared.util.OrderPolicy;
import text.CoreUtils;

import app.options.capabilities.ContractSectionListener;

import app.contract2.SecType;

import app.compat.AndroidResources;

import portfolio.PositionUtils;

public class ImpactButtonsPanel extends ContractButtonsPanel {

    public MaterialButton optionsButton;
    public View openAccountButton;
    public MaterialButton swapButton;
    public ViewGroup tradingButtonsContainer;
    /**
     * Records which layout was last inflated: true for inflateNewButtons, false for
     * inflateLegacyButtons. updatePanel compares it with isInlineLayoutRequired to decide whether
     * to re-inflate.
     */
    public boolean useCompactLayout;
    /**
     * Both tints are resolved in findTextViews and used when a buy or sell button is turned into a
     * reasons button in updatePanel.
     */
    public ColorStateList enabledTint;
    public ColorStateList disabledTint;

    public ImpactButtonsPanel(ContractSectionListener host) {
        super(host);
    }

    /**
     * The trade button shows for mobile-only accounts or impact-only builds, otherwise not.
     */
    @Override public boolean showsTradeButton() {
        return OrderPolicy.isMobileOnlyAccount() || AllowedFeatures.isImpactOnly();
    }

    @Override public List<View> collectViews() {
        List<View> views = super.collectViews();
        views.add(swapButton);
        views.add(optionsButton);
        views.add(openAccountButton);
        return views;
    }

    /**
     * Hides the trading container, swap and options; the open-account button keeps its current
     * visibility.
     */
    @Override public void showNoRecordState() {
        tradingButtonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override public void hideTextViews() {
        super.hideTextViews();
        tradingButtonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override public void findActionViews() {
        super.findActionViews();
        // The fund-account message is hidden every time action views are looked up in this panel.
        BaseUIUtil.setVisibleOrGone(panel.findViewById(R.id.fund_account_message), false);
    }

    /**
     * Order matters here. tradingButtonsContainer must be found before refreshButtonLayout
     * inflates into it, and the buttons it binds exist before findActionViews runs.
     */
    @Override public void findTextViews() {
        enabledTint = ContextCompat.getColorStateList(((ContractSectionListener) host).getActivity(),
            R.color.impact_fg_basic_selector);
        disabledTint =
            BaseUIUtil.getThemeColorStateList(((ContractSectionListener) host).getActivity(), R.attr.impact_fg_disabled);
        openAccountButton = panel.findViewById(R.id.btn_open_account);
        openAccountButton.setOnClickListener(this::onOpenAccountClicked);
        tradingButtonsContainer = panel.findViewById(R.id.order_buttons_container);
        refreshButtonLayout();
        findActionViews();
    }

    @Override public String getLoggerName() {
        return "ImpactButtonsPanelAdapter";
    }

    /**
     * Rebuilds the panel's children in a fixed order: reasons, trading container, status, action,
     * open account, info. Views not re-added here, such as the base price display, drop out of the
     * panel.
     */
    @Override public void resetPanel() {
        panel.removeAllViews();
        panel.addView(reasonsButton);
        panel.addView(tradingButtonsContainer);
        panel.addView(statusText);
        panel.addView(actionButton);
        panel.addView(openAccountButton);
        panel.addView(infoView);
    }

    /**
     * This panel never shows a price; priceText is reused as the buy button.
     */
    @Override public boolean allowsPriceDisplay() {
        return false;
    }

    /**
     * The layout check runs before the base update so that the update and the visibility logic
     * below work on freshly bound buttons.
     */
    @Override public void updatePanel() {
        // refresh button layout
        if (useCompactLayout != isInlineLayoutRequired()) {
            refreshButtonLayout();
        }

        super.updatePanel();

        boolean shouldShowOptions = shouldShowOptions();

        // Trading allowed: the container is shown. For a positive record, swap shows only when the
        // host is highlighted, and options follow shouldShowOptions.
        if (((ContractSectionListener) host).isTradingAllowed()) {
            tradingButtonsContainer.setVisibility(View.VISIBLE);
            Record record = ((ContractSectionListener)host).record();
            if (SsoTradingUtils.isPositive(record)) {
                boolean canTrade = ((ContractSectionListener) host).isHighlighted();
                if (canTrade) {
                    swapButton.setVisibility(View.VISIBLE);
                    boolean isTradeAllowed = ((ContractSectionListener) host).isTradingAllowed();
                    swapButton.setEnabled(isTradeAllowed);
                    if (isTradeAllowed) {
                        swapButton.setOnClickListener(actionClickListener);
                    }
                } else {
                    swapButton.setVisibility(View.GONE);
                }

                optionsButton.setVisibility(shouldShowOptions ? View.VISIBLE : View.GONE);
                optionsButton.setOnClickListener(actionClickListener);

                // A position with ineligibility reasons takes one of two paths. If a position is
                // held, that side's button becomes a reasons button. Otherwise the reasons button
                // replaces every trading button.
                if (record.position() != null && !CoreUtils.isEmptyObject(record.getIneligibilityReasons())) {
                    boolean isAllowed = PositionUtils.hasPosition(record);
                    if (isAllowed) {
                        boolean isSell = PositionUtils.isSellSide(record);
                        // For example, for a sell side the label becomes "•SELL•". Index 0 is made
                        // transparent so it takes up space without showing. The last bullet is
                        // raised, bold and drawn in the theme's negative colour.
                        String label =
                            "\u2022" + AndroidResources.getString(isSell ? R.string.SELL : R.string.BUY) + "\u2022";
                        SpannableString ss = new SpannableString(label);
                        ss.setSpan(new BulletSuperscriptSpan(), ss.length() - 1, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(
                                BaseUIUtil.getViewThemeColor(priceText,
                                    R.attr.impact_negative)),
                            ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
                            0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), ss.length() - 1, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // With ineligibility reasons on a held position, the button of that side becomes a reasons button
                        // showing the position marker.
                        MaterialButton target = isSell ? (MaterialButton) quantityText :
                            (MaterialButton) priceText;

                        // Non-impact-only builds on the compact layout swap in the inactive icon
                        // for that side. Every other case greys the button through the disabled
                        // background tint instead.
                        if (!AllowedFeatures.isImpactOnly() && useCompactLayout) {
                            setButtonIcon(target,
                                isSell ? R.drawable.btn_impact_order_sell_inactive
                                    : R.drawable.btn_impact_order_buy_inactive);
                        } else {
                            ViewCompat.setBackgroundTintList(target, disabledTint);
                        }

                        target.setOnClickListener(reasonsClickListener);
                        target.setText(ss);
                        target.setTextColor(enabledTint);
                        reasonsButton.setVisibility(View.GONE);
                    } else {
                        // No held position: only the reasons button stays visible, and the trading
                        // container, buy, sell and options buttons are hidden.
                        reasonsButton.setVisibility(View.VISIBLE);
                        tradingButtonsContainer.setVisibility(View.GONE);
                        ((MaterialButton) priceText).setVisibility(View.GONE);
                        ((MaterialButton) quantityText).setVisibility(View.GONE);
                        optionsButton.setVisibility(View.GONE);
                    }
                } else {
                    reasonsButton.setVisibility(View.GONE);
                }
            }
        } else if (shouldShowOptions) {
            // Trading not allowed but options available: the container shows the options button
            // alone. If options are not available either, nothing beyond the base update changes.
            statusText.setVisibility(View.GONE);
            tradingButtonsContainer.setVisibility(View.VISIBLE);
            swapButton.setVisibility(View.GONE);
            ((MaterialButton) priceText).setVisibility(View.GONE);
            ((MaterialButton) quantityText).setVisibility(View.GONE);
            optionsButton.setVisibility(View.VISIBLE);
            optionsButton.setOnClickListener(actionClickListener);
        }
    }

    @Override public BaseTradingRestrictedBottomSheetDialog createReasonsSheet(CharSequence msg) {
        return ImpactTradingRestrictedBottomSheetDialog.newInstance(msg);
    }

    /**
     * Raises text by a third of the font ascent. Ascent is negative, so an ascent of -30 shifts
     * the baseline by -10 px, upward. It adds to the existing shift instead of replacing it, and
     * measure applies the same shift as draw so the measured height matches what is drawn.
     */
    public static class BulletSuperscriptSpan extends SuperscriptSpan {

        @Override public void updateDrawState(TextPaint tp) {
            tp.baselineShift += (int) (tp.ascent() / 3);
        }

        @Override public void updateMeasureState(TextPaint tp) {
            tp.baselineShift += (int) (tp.ascent() / 3);
        }

    }

    /**
     * Legacy layout: buy and sell come from the inflated layout, while swap and options are
     * inflated from ViewStubs. removeAllViews first discards earlier buttons, so each call starts
     * from fresh stubs.
     */
    public final void inflateLegacyButtons() {
        tradingButtonsContainer.removeAllViews();
        View container = LayoutInflater.from(tradingButtonsContainer.getContext())
            .inflate(R.layout.contract_details_3_trading_buttons_old, panel, false);
        tradingButtonsContainer.addView(container);
        tradingButtonsContainer.requestLayout();

        // Searched from panel, which contains tradingButtonsContainer once resetPanel or the
        // layout has placed it there.
        priceText = panel.findViewById(R.id.btn_buy);
        quantityText = panel.findViewById(R.id.btn_sell);
        ViewStub swapStub = panel.findViewById(R.id.btn_swap);
        // Non-standard builds inflate the stub through a themed inflater so the overlay style
        // applies to the swap button; the options stub below gets the same treatment.
        if (AllowedFeatures.isNonStandardBuild()) {
            LayoutInflater wrappedInflater = LayoutInflater.from(
                new ContextThemeWrapper(swapStub.getContext(),
                    R.style.ThemeOverlay_AlvoNor_SwapButton));
            swapStub.setLayoutInflater(wrappedInflater);
        }
        swapButton = (MaterialButton) swapStub.inflate();
        ViewStub optionsStub = panel.findViewById(R.id.btn_options);
        if (AllowedFeatures.isNonStandardBuild()) {
            LayoutInflater wrappedInflater = LayoutInflater.from(
                new ContextThemeWrapper(optionsStub.getContext(),
                    R.style.ThemeOverlay_AlvoNor_SwapButton));
            optionsStub.setLayoutInflater(wrappedInflater);
        }
        optionsButton = (MaterialButton) optionsStub.inflate();
        setButtonLabels();
    }

    /**
     * Compact layout: impact-only builds use their own layout and inverse icons. Swap shows only
     * when highlighted, and options follow shouldShowOptions.
     */
    public final void inflateNewButtons() {
        tradingButtonsContainer.removeAllViews();
        int layoutRes = AllowedFeatures.isImpactOnly() ? R.layout.hsbc_trading_buttons :
            R.layout.impact_trading_buttons;
        View container = LayoutInflater.from(tradingButtonsContainer.getContext())
            .inflate(layoutRes, panel, false);
        tradingButtonsContainer.addView(container);
        tradingButtonsContainer.requestLayout();

        priceText = panel.findViewById(R.id.btn_buy);
        quantityText = panel.findViewById(R.id.btn_sell);
        swapButton = panel.findViewById(R.id.btn_swap);
        BaseUIUtil.setVisibleOrGone(swapButton, ((ContractSectionListener) host).isHighlighted());
        // Checks the layout's own text before setButtonLabels replaces it. A label such as "Swap
        // now" may wrap to two lines, while "Swap" stays on one.
        if (swapButton.getText().toString().trim().contains(" ")) {
            swapButton.setMaxLines(2);
        }
        optionsButton = panel.findViewById(R.id.btn_options);
        BaseUIUtil.setVisibleOrGone(optionsButton, shouldShowOptions());
        setButtonLabels();
        if (AllowedFeatures.isImpactOnly()) {
            setButtonIcon((MaterialButton)priceText, R.drawable.ic_impact_order_buy_inverse);
            setButtonIcon((MaterialButton)quantityText, R.drawable.ic_impact_order_sell_inverse);
            setButtonIcon(swapButton, R.drawable.ic_impact_order_buy_sell);
            setButtonIcon(optionsButton, R.drawable.ic_impact_order_options);
        } else {
            setButtonIcon((MaterialButton)priceText, R.drawable.btn_impact_order_buy);
            // Non-standard builds give the sell button red text and their own sell icon.
            if (AllowedFeatures.isNonStandardBuild()) {
                ((MaterialButton)quantityText).setTextColor(AppCompatResources
                    .getColorStateList(((MaterialButton)quantityText).getContext(),
                        R.color.impact_red_selector));
                setButtonIcon((MaterialButton)quantityText, R.drawable.btn_impact_order_sell_gt);
            } else {
                setButtonIcon((MaterialButton)quantityText, R.drawable.btn_impact_order_sell);
            }
            setButtonIcon(swapButton, R.drawable.btn_impact_order_swap);
            setButtonIcon(optionsButton, R.drawable.btn_impact_order_options);
        }
    }

    /**
     * Stores the choice before inflating, so updatePanel's comparison reflects the layout actually
     * shown.
     */
    public final void refreshButtonLayout() {
        useCompactLayout = isInlineLayoutRequired();
        if (useCompactLayout) {
            inflateNewButtons();
        } else {
            inflateLegacyButtons();
        }
    }

    /**
     * Shows the open-account bottom sheet on the host activity's fragment manager with an empty
     * tag.
     */
    public final void onOpenAccountClicked(View view) {
        ImpactNonClientOpenAccountBottomSheetDialog.newInstance().show(
            ((ContractSectionListener) host).getActivity().getSupportFragmentManager(), "");
    }

    public final void setButtonIcon(MaterialButton button, int drawableRes) {
        button.setIconResource(drawableRes);
    }

    /**
     * Needs all four buttons bound, so it only runs after one of the inflate methods has assigned
     * them.
     */
    public final void setButtonLabels() {
        ((MaterialButton)priceText).setText(R.string.BUY);
        ((MaterialButton)quantityText).setText(R.string.SELL);
        swapButton.setText(R.string.IMPACT_SWAP);
        optionsButton.setText(R.string.IMPACT_OPTIONS);
    }

    /**
     * Returns false whenever the helper feature is off. Without an underlying record, the record's
     * own option chain decides. With one, the underlying needs a chain and the record must be
     * neither a bag type nor a derivative; for example, a derivative record on an underlying that
     * has a chain gives false.
     */
    public final boolean shouldShowOptions() {
        Record record = ((ContractSectionListener)host).record();
        Record underlying = ((ContractSectionListener) host).getUnderlyingOrderRecord();
        boolean isAllowed = AllowedFeatures.isHelperFeatureEnabled();
        if (isAllowed) {
            if(underlying == null) {
                return ContractUiUtils.hasOptionChain(record);
            } else {
                return ContractUiUtils.hasOptionChain(underlying) &&
                    !SecType.fromCode(record.typeCode()).isBagInstance() &&
                    !record.isDerivative();
            }
        } else {
            return false;
        }
    }

    /**
     * Only a positive record can need the inline layout. Trading must be allowed, and either
     * options show while highlighted, or the build is impact-only; for example, an impact-only
     * build with trading allowed gives true whatever the options state.
     */
    public final boolean isInlineLayoutRequired() {
        boolean result = false;
        Record record = ((ContractSectionListener)host).record();
        if (SsoTradingUtils.isPositive(record)) {
            result = ((ContractSectionListener) host).isTradingAllowed() &&
                ((shouldShowOptions() && ((ContractSectionListener) host).isHighlighted()) ||
                    AllowedFeatures.isImpactOnly());
        }
        return result;
    }

}
