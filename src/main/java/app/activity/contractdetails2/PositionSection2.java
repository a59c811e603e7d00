/*
 * Shows one portfolio position as an expandable section. The header holds a tinted bullet and a
 * title, TextValueSection holds a value summary, and while expanded a PositionButtonsPanel shows
 * position details and action buttons. setTitle and onContentInflated build the views and
 * bindContent creates the value holder. bindRecord then pushes a record and a position into all of
 * them. createSubscription returns null, so records arrive only through bindRecord from callers
 * such as UnderlyingSection's quote holder, which creates one section per open position. Button
 * clicks go to the ContractDetailsHost, mostly with the position stored by bindPosition.
 */
package app.activity.contractdetails2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import control.Control;
import control.Record;

import app.activity.contractdetails.PositionSectionHolder;
import app.client.Client;
import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;
import portfolio.PortfolioPosition;
import portfolio.PositionUtils;
import sab.gt.app.R;

public class PositionSection2 extends ExpandableTooltipSection {

    /**
     * The fields reported by getRecordState for this section.
     */
    public static final IntFlags columns = new IntFlags(MarketDataField.FieldId451, MarketDataField.FieldId470,
            MarketDataField.FieldId471);

    public TextValueSection valueSection;
    public PositionButtonsPanel buttonsPanel;
    public TextView titleView;
    public View bulletView;

    /**
     * The last position passed to bindPosition; the click handlers and the P&L computation sheet
     * read it.
     */
    public PortfolioPosition position;

    public static PortfolioPosition getPosition(PositionSection2 section) {
        return section.position;
    }

    public static void setPosition(PositionSection2 section, PortfolioPosition position) {
        section.position = position;
    }

    /**
     * createDefault and createWithFlag differ only in the last constructor flag, false or true,
     * which is passed on to ExpandableTooltipSection.
     */
    public static PositionSection2 createDefault(String key, ViewGroup parent, ContractDetailsHost host,
                                                 ContractDescription2 data) {
        return new PositionSection2(key, parent, host, data, false);
    }

    public static PositionSection2 createWithFlag(String key, ViewGroup parent, ContractDetailsHost host,
                                                  ContractDescription2 data) {
        return new PositionSection2(key, parent, host, data, true);
    }

    public PositionSection2(String key, ViewGroup parent, ContractDetailsHost host, ContractDescription2 data,
                            boolean flag) {
        super(key, parent, host, data, R.layout.contract_details_section_position, "", flag);
    }

    /**
     * Needs setTitle to have set bulletView and titleView, and onContentInflated to have created
     * buttonsPanel. valueSection may still be null, in which case it is skipped.
     */
    public void bindRecord(Record currentRecord, PortfolioPosition pos) {
        setRecord(currentRecord);
        String color = pos.getColor();
        // A null colour leaves the bullet unchanged. A non-null one must be parseable by
        // Color.parseColor, for example "#FF0000", and tints the bullet background in SRC_ATOP
        // mode.
        if(color != null) {
            Drawable bullet = bulletView.getBackground();
            if(bullet != null) {
                bullet.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP));
            }
        }
        titleView.setText(pos.getTitle());
        refreshText();

        // One status code is computed here and shared by the buttons panel and the value section.
        int status = BaseUIUtil.getOrderStatusCode(currentRecord, currentRecord.getName(), false);

        // The buttons panel, and with it the stored position, is refreshed only while the section
        // is expanded; a collapsed section keeps the position from its last expanded bind.
        if (isExpanded()) {
            buttonsPanel.bindPosition(currentRecord, pos, status);
        }
        if (valueSection != null) {
            valueSection.bindValue(currentRecord, pos, status);
        }
    }

    @Override
    public IntFlags getRecordState() {
        return columns;
    }

    @Override
    public SectionSubscription createSubscription(ContractDetailsHost host) {
        // Returns null; records reach this section through bindRecord, for example from
        // UnderlyingSection's quote holder.
        return null;
    }

    @Override
    public void bindContent(Object context) {
        valueSection = new TextValueSection(getRootView());
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Once the expanded state has changed, the host is asked to recompute partition
        // allocations.
        super.setExpanded(expanded);
        getHost().updatePartitionAllocations();
    }

    @Override
    public View setTitle(String title) {
        // This local titleView is the header returned by the base; the field of the same name is
        // set below to the TextView inside that header.
        View titleView = super.setTitle(title);

        ViewGroup root = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(titleView.getContext());
        // Attaches the position value layout to the header's extra container; the bullet is then
        // looked up across the whole header and made visible.
        inflater.inflate(R.layout.contract_details_section_position_value, root);
        bulletView = titleView.findViewById(R.id.bullet);
        bulletView.setVisibility(View.VISIBLE);
        this.titleView = (TextView) titleView.findViewById(R.id.sectionTitle);

        return titleView;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        buttonsPanel = new PositionButtonsPanel(getRootView(), getHost());
    }

    /**
     * Position details and action buttons shown while the section is expanded. The five buttons
     * are inflated once in the constructor, and each bind either places them in or clears them
     * from the holder's button adapter slots.
     */
    public class PositionButtonsPanel extends PositionSectionHolder {
        public final int buyColor;
        public final int sellColor;

        public final Button closeButton;
        public final Button rollButton;
        public final Button exerciseButton;
        public final Button deliveryButton;
        public final Button exchangeButton;

        public PositionButtonsPanel(View view, final ContractDetailsHost host) {
            super(view, host);
            // Inflated with a null parent; bindPosition later passes each button to the button
            // adapter.
            closeButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            closeButton.setText(R.string.CLOSE_POSITION_);
            closeButton.setOnClickListener(v -> onCloseClick(host, v));

            rollButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            rollButton.setText(R.string.ROLL_POSITION);
            rollButton.setOnClickListener(v -> onExitStrategyClick(v));

            exerciseButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            exerciseButton.setText(R.string.EXERCISE_LAPSE_SHORT);
            exerciseButton.setOnClickListener(v -> onExerciseClick(v));

            deliveryButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            deliveryButton.setText(R.string.DELIVERY);
            deliveryButton.setOnClickListener(v -> onDeliveryClick(v));

            exchangeButton = (Button) host.getLayoutInflater().inflate(R.layout.contract_details_section_position_button, null);
            exchangeButton.setText(R.string.EXCHANGE_POSITION);
            exchangeButton.setOnClickListener(v -> onExchangeClick(v));

            // Theme colours that bindMarketValue picks between based on the sign of the market
            // value.
            buyColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.buy_blue_100);
            sellColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.common_red_100);
        }

        @Override
        public TwsBottomSheetDialogFragment createComputationSheet(String title, String body) {
            // The sheet is keyed by the key of the position most recently stored by bindPosition.
            return PnLComputationBottomSheetFragment.newInstance(title, body,
                    PositionSection2.getPosition(PositionSection2.this).getKey());
        }

        public final void onExitStrategyClick(View v) {
            PositionSection2.this.getHost().rollPosition();
        }

        @Override
        public void openExitStrategy() {
            PositionSection2.this.getHost().exitStrategy(PositionSection2.getPosition(PositionSection2.this).getPositionId());
        }

        /**
         * Asks the host for an order with 'B', true and the current position, using the host
         * captured by the constructor.
         */
        public final void onCloseClick(ContractDetailsHost host, View v) {
            host.createOrder('B', true, PositionSection2.getPosition(PositionSection2.this));
        }

        public final void onExerciseClick(View v) {
            PositionSection2.this.getHost().exerciseOption();
        }

        public final void onDeliveryClick(View v) {
            PositionSection2.this.getHost().onDeliveryIntent();
        }

        public final void onExchangeClick(View v) {
            PositionSection2.this.getHost().onExchangePosition();
        }

        /**
         * Stores the position first so the click handlers see it. It then fills the row and sets
         * adapter slots 2, 3, 4, 5, 6 and 8, each to its button or to null depending on the
         * record.
         */
        public void bindPosition(Record record, PortfolioPosition portfolioPosition, int status) {
            PositionSection2.setPosition(PositionSection2.this, portfolioPosition);
            // Bonds show the position description; other security types show the symbol.
            String shortname = SecType.isBond(SecType.fromCode(record.getSecType())) ?
                    portfolioPosition.getDescription() : portfolioPosition.getSymbol();
            String szPos = portfolioPosition.getQuantity();
            String szAvg = portfolioPosition.getAvgCost();

            String szMarketValue = portfolioPosition.getMarketValue();
            String szDailyPnL = portfolioPosition.getDailyPnl();
            String szUnrealisedPnL = portfolioPosition.getUnrealizedPnl();

            // The account id is passed only when the client is fully logged in; otherwise an empty
            // string is passed.
            bindPositionRow(record, status, shortname, szPos, szAvg,
                    Client.getInstance().isFullyLoggedIn() ? portfolioPosition.getAccountId() : "",
                    szMarketValue, szDailyPnL, szUnrealisedPnL);

            // Close and exit strategy both need a valid position. Roll needs an options or FOP
            // record plus roll support from the cache manager.
            boolean valid = portfolioPosition.isValid();
            getButtonAdapter().setButton(4, valid ? closeButton : null);
            getButtonAdapter().setButton(2,
                    (SecType.isOptionsOrFop(SecType.fromCode(record.getSecType())))
                            && Control.getInstance().getCacheManager().isRollSupported()
                            ? rollButton : null);
            getButtonAdapter().setButton(3, PositionUtils.isExerciseAvailable(record) ? exerciseButton : null);

            getButtonAdapter().setButton(5, valid && PositionUtils.isExitStrategyAvailable(record) ? exitStrategyButton : null);
            // Whether delivery shows comes from the section's inherited shouldShow check on this
            // record.
            getButtonAdapter().setButton(6, PositionSection2.this.shouldShow(record) ? deliveryButton : null);
            getButtonAdapter().setButton(8, PositionUtils.isExchangeAvailable(record) ? exchangeButton : null);
        }

        @Override
        public void bindMarketValue(String value, boolean delayed) {
            super.bindMarketValue(value, delayed);

            // A value starting with "-" gives buyColor; anything else, including null, gives
            // sellColor. For example, "-12.50" gives the close and roll buttons buyColor, while
            // "12.50" gives them sellColor.
            int textColor = value != null && value.startsWith("-") ? buyColor : sellColor;
            closeButton.setTextColor(textColor);
            rollButton.setTextColor(textColor);
        }
    }
}
