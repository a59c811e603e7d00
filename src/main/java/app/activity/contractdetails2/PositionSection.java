/*
 * Shows the position part of the contract details page: a title with an inline value block, a
 * summary panel and a set of action buttons. bindContent builds two market-data field sets for the
 * contract. getRecordState returns the full set when the section is expanded and the compact set
 * otherwise. On each record change, visibility is decided first; a hidden section stops there,
 * while a shown one sets the title, rebinds the buttons when expanded, and rebinds the summary.
 * The button holder is created in onContentInflated, so onRecordChanged and clearListeners depend
 * on that having run.
 */
package app.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import control.Control;
import control.Record;

import app.client.Client;
import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import portfolio.PositionUtils;
import app.activity.base.BaseActivity;
import app.activity.contractdetails.CloseSideBottomSheet;
import app.activity.contractdetails.PositionSectionHolder;
import app.activity.contractdetails.PositionSummaryHolder;
import sab.gt.app.R;
import app.shared.persistent.CdSectionWrapperId;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;
import text.CoreUtils;
import utils.MessageUtils;

public class PositionSection extends ExpandableTooltipSection {

    /**
     * Supplies both the section id and the caption resource passed to the superclass.
     */
    public static CdSectionWrapperId persistentStore = CdSectionWrapperId.POSITION;

    public TextView titleView;
    public PositionSummaryHolder detailsPanel;
    public PositionButtons buttons;

    /**
     * Static base sets: the compact one asks only for the price, and the full one adds position,
     * average price, greeks, market value and unrealized P&L.
     */
    public static final IntFlags minimalFieldSet = new IntFlags(MarketDataField.PRICE);
    public static final IntFlags fullFieldSet =
            new IntFlags(MarketDataField.POSITION, MarketDataField.AVGPRICE, MarketDataField.DELTA, MarketDataField.GAMMA, MarketDataField.THETA, MarketDataField.OPTVOLM24004, MarketDataField.OPTIONIMPVOLATILITY, MarketDataField.PRICE, MarketDataField.PREV_MARKET_VALUE, MarketDataField.UNREALIZEDPNL);
    /**
     * Per-section sets built in bindContent; they are null until then, so getRecordState returns
     * null before binding.
     */
    public IntFlags compactFields;
    public IntFlags fullFields;

    public PositionSection(ViewGroup parent, ContractDetailsHost host, ContractDescription2 contractDescription, boolean expanded) {
        super(persistentStore.getSectionId(),
                parent, host, contractDescription, R.layout.contract_details_section_position,
                AndroidResources.getString(persistentStore.getCaptionResId()),
                expanded
        );
    }

    @Override
    public IntFlags getRecordState() {
        return isExpanded() ? fullFields : compactFields;
    }

    @Override
    public void bindContent(Object dataModel) {
        View content = getRootView();
        // The root stays hidden until the first record change runs updateVisibility.
        content.setVisibility(View.GONE);
        detailsPanel = new PositionSummaryHolder(content);
        // Both sets start from the static bases and receive identical extras below, so they differ
        // only in their base fields.
        compactFields = new IntFlags(minimalFieldSet);
        fullFields = new IntFlags(fullFieldSet);
        // Bonds request the ask price, and every other security type requests the bid price.
        if (SecType.isBond(SecType.fromCode(getData().typeCode()))) {
            compactFields.add(MarketDataField.AskPrice);
            fullFields.add(MarketDataField.AskPrice);
        } else {
            compactFields.add(MarketDataField.BIDPRICE);
            fullFields.add(MarketDataField.BIDPRICE);
        }
        // Login state and the cache manager feature flags are read once, when the content is
        // bound.
        if (Client.getInstance().isFullyLoggedIn()) {
            compactFields.add(MarketDataField.IMPLIEDVOL);
            fullFields.add(MarketDataField.IMPLIEDVOL);
        }
        if (Control.getInstance().getCacheManager().isBidGreekEnabled()) {
            compactFields.add(MarketDataField.BID_GREEK);
            fullFields.add(MarketDataField.BID_GREEK);
        }
        if (Control.getInstance().getCacheManager().isVegaEnabled()) {
            compactFields.add(MarketDataField.VegaField);
            fullFields.add(MarketDataField.VegaField);
        }
        if (Control.getInstance().getCacheManager().isExtendedFieldEnabled()) {
            compactFields.add(MarketDataField.EXTENDED_FIELD);
            fullFields.add(MarketDataField.EXTENDED_FIELD);
        }
    }

    @Override
    public View setTitle(String titleText) {
        // The title view is looked up after the superclass builds the header. The position value
        // layout is then inflated into the extra container and attached to it.
        View root = super.setTitle(titleText);
        titleView = root.findViewById(R.id.sectionTitle);
        ViewGroup dynamicBlock = root.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater layoutInflater = LayoutInflater.from(root.getContext());
        layoutInflater.inflate(R.layout.contract_details_section_position_value, dynamicBlock);
        return root;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        // Created only after inflation because the holder reads views from the section root.
        buttons = new PositionButtons(getRootView(), getHost());
    }

    @Override
    public void onRecordChanged(Record record) {
        setRecord(record);
        // A hidden section returns here; the title, buttons and summary keep their previous
        // contents.
        if (updateVisibility(record)) return;
        int status = BaseUIUtil.getOrderStatusCode(record, record.getStatus(), false);

        // Records with the primary flag get the delivery caption; all others get the plain
        // position caption.
        titleView.setText(record.hasPrimaryFlag() ? R.string.POSITION_DELIVERY : R.string.POSITION);
        // Buttons are rebound only while expanded; a collapsed section leaves them as last bound.
        if (isExpanded()) buttons.bind(record, status);
        if (detailsPanel != null) detailsPanel.bind(record, status);
        refreshText();
    }

    public final boolean updateVisibility(Record record) {
        String posStr = PositionSummaryHolder.positionValue(record);
        boolean hidden = !shouldShow(record) || !isEnabled();
        //a non-zero position is shown even when the section would otherwise stay hidden
        hidden = (PositionUtils.isNonZeroValue(posStr) && !ContractDetailsActivity2.supportCymeRex(record)) ? false : hidden;
        int old = getRootView().getVisibility();
        int newVis = hidden ? View.GONE : View.VISIBLE;
        if (old != newVis) getRootView().setVisibility(newVis);
        // True means hidden, which tells onRecordChanged to skip the rest of the binding.
        return hidden;
    }

    @Override
    public void clearListeners() {
        // Requires onContentInflated to have created the buttons, and clears them before the
        // superclass clears its own listeners.
        buttons.clearClarification();
        super.clearListeners();
    }

    //Buttons acting on the current position
    public class PositionButtons extends PositionSectionHolder {

        public Button closePositionButton;
        public Button closeSideButton;
        public Button rollButton;
        public Button exerciseButton;
        public final Button deliveryButton;
        public final Button exchangeButton;

        public final int neutralColor2;
        public final int buyColor;
        public final int sellColor;

        /**
         * Non-null while a close-side sheet is showing. The dismiss result clears it so the next
         * tap can open a new sheet.
         */
        public CloseSideBottomSheet closeSheet;

        public PositionButtons(View parent, ContractDetailsHost host) {
            super(parent, host);

            // Button adapter slots used here: 1 close side, 2 roll, 3 exercise, 4 close position,
            // 5 exit strategy, 6 delivery, 8 exchange. A null in a slot removes its button.
            closePositionButton = createButton(host, R.layout.contract_details_section_position_button, R.string.CLOSE_POSITION_, view -> createBuyOrder(host, view));
            closeSideButton = createButton(host, R.layout.contract_details_section_position_button, R.string.CLOSE_SIDE, view -> showCloseSideSheet(host, view));
            // Listens for the sheet's dismiss result under this key, tied to the host's lifecycle;
            // the host must be a BaseActivity or the cast throws.
            host.getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID", (BaseActivity) host, (r, b) -> onCloseSideDismissed(r, b));
            rollButton = createButton(host, R.layout.contract_details_section_position_button, R.string.ROLL_POSITION, PositionButtons.this::onRollClick);
            exerciseButton = createButton(host, R.layout.contract_details_section_position_button, R.string.EXERCISE_LAPSE_SHORT, PositionButtons.this::onExerciseClick);
            // Slots 3, 6 and 8 are filled here from the holder's current record. Slots 1, 2, 4 and
            // 5 stay empty until bindMarketValue or bind fills them.
            getButtonAdapter().setButton(3, PositionUtils.isExerciseAvailable(record) ? exerciseButton : null);

            deliveryButton = createButton(host, R.layout.contract_details_section_position_button, R.string.DELIVERY, PositionButtons.this::onDeliveryClick);
            getButtonAdapter().setButton(6, !PositionSection.this.shouldShow(record) ? null : deliveryButton);
            exchangeButton = createButton(host, R.layout.contract_details_section_position_button, R.string.EXCHANGE_POSITION, PositionButtons.this::onExchangeClick);
            boolean canExchange = PositionUtils.isExchangeAvailable(record);
            if (canExchange) TooltipType.MFUND_EXCHANGE_AD.shouldBeShown();
            getButtonAdapter().setButton(8, canExchange ? exchangeButton : null);

            // Price text colors used by bindMarketValue, resolved once from the theme.
            neutralColor2 = BaseUIUtil.getThemeColor(parent.getContext(), R.attr.secondary_text);
            buyColor = BaseUIUtil.getThemeColor(parent.getContext(), R.attr.buy_blue_100);
            sellColor = BaseUIUtil.getThemeColor(parent.getContext(), R.attr.common_red_100);
        }

        private void createBuyOrder(ContractDetailsHost host, View __) {
            // Always passes 'B', true and null to the host's createOrder.
            host.createOrder('B', true, null);
        }

        private void onRollClick(View __) {
            PositionSection.this.getHost().rollPosition();
        }

        private void onExerciseClick(View __) {
            PositionSection.this.getHost().exerciseOption();
        }
        //called if exit strategy button is clicked
        @Override
        public void openExitStrategy() {
            PositionSection.this.getHost().exitStrategy(null);
        }

        public final Button createButton(ContractDetailsHost host, int layoutId, int captionId, View.OnClickListener listener) {
            // Inflated without a parent; the button adapter places it when a slot is set.
            Button button = (Button) host.getLayoutInflater().inflate(layoutId, null);
            button.setText(captionId);
            button.setOnClickListener(listener);
            return button;
        }

        public final void showCloseSideSheet(ContractDetailsHost host, View unused) {
            // Ignores repeat taps while a sheet is already up, which prevents showing two sheets
            // on fast clicks.
            if (closeSheet == null) {
                closeSheet = new CloseSideBottomSheet();
                closeSheet.show(host.getSupportFragmentManager(), "close_side");
            } else {
                MessageUtils.logWarning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.");
            }
        }

        public final void onCloseSideDismissed(String requestKey, Bundle data) {
            closeSheet = null;
        }

        @Override
        public void bindMarketValue(String marketValue, boolean isLive) {
            super.bindMarketValue(marketValue, isLive);
            // Data counts as valid only for a non-null record that has the subscribed flag.
            boolean dataIsValid = record != null && record.isSubscribedFlag();
            boolean isShortPosition = (marketValue != null && marketValue.startsWith("-"));
            // A missing or unsubscribed record gives neutralColor2. A market value starting with
            // "-" gives buyColor, and anything else gives sellColor. Example: "-500" with a
            // subscribed record gives buyColor, while "500" gives sellColor.
            int priceColor = !dataIsValid ? neutralColor2 : !isShortPosition ? sellColor : buyColor;
            //buttons are left unchanged for flagged records
            if (record != null && record.isFlagged()) return;

            closePositionButton.setTextColor(priceColor);
            // Close position and close side appear only when the data is valid.
            getButtonAdapter().setButton(4, dataIsValid ? closePositionButton : null);

            closeSideButton.setTextColor(priceColor);
            getButtonAdapter().setButton(1, dataIsValid ? closeSideButton : null);

            rollButton.setTextColor(priceColor);
            // The roll button is recolored even when its slot ends up empty.
            getButtonAdapter().setButton(2, ContractUiUtils.isRollable(record) ? rollButton : null);
            getButtonAdapter().setButton(3, PositionUtils.isExerciseAvailable(record) ? exerciseButton : null);
            getButtonAdapter().setButton(6, PositionSection.this.shouldShow(record) ? deliveryButton : null);
            boolean canExchange = PositionUtils.isExchangeAvailable(record);
            if (canExchange) TooltipType.MFUND_EXCHANGE_AD.shouldBeShown();
            getButtonAdapter().setButton(8, canExchange ? exchangeButton : null);

            // While the account is changing, slot 5 keeps its previous button.
            if (!Control.getInstance().isAccountChanging()) {
                // dataIsValid already covers the null check and the subscribed flag.
                boolean isExitStrategyAvailable = dataIsValid && PositionUtils.isExitStrategyAvailable(record);
                getButtonAdapter().setButton(5, isExitStrategyAvailable ? exitStrategyButton : null);
            } else {
                MessageUtils.logWarning("onRecordChanged ignored - AccountChangePending");
            }
        }

        @Override
        public void bind(Record record, int orderStatus) {
            super.bind(record, orderStatus);
            // After super.bind, slot 1 is set only from whether close-side data is non-empty. A
            // later bindMarketValue call can set it again from data validity.
            boolean hasCloseSideData = CoreUtils.isNotEmpty(record.getCloseSideData());
            getButtonAdapter().setButton(1, hasCloseSideData ? closeSideButton : null);
        }

        public final void onDeliveryClick(View __) {
            PositionSection.this.getHost().onDeliveryIntent();
        }

        public final void onExchangeClick(View __) {
            PositionSection.this.getHost().onExchangePosition();
        }
    }
}
