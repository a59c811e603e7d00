/*
 * Shows the underlying contract's quote and, when expanded, its positions.
 * UnderlyingRecordListener stores each incoming record and posts updateRunnable to the UI thread.
 * That runnable stores the status code in changeColor and sets the section's visibility. It
 * enables the more button and binds either the full UnderlyingQuoteHolder or the compact
 * UnderlyingPriceHolder. The listener requests columnSet and portfolioFilter while expanded and
 * smaller defaults while collapsed. The quote holder builds one PositionSection2 per open
 * position, or a single PositionSection when partitioning does not apply.
 */
package app.activity.contractdetails2;

import app.config.AppServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.OrderTicket;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import portfolio.PortfolioPosition;
import portfolio.PositionBook;
import portfolio.TagSet;

import app.client.Client;
import app.contract.state.ContractSelectedParcelable;
import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.records.RecordBinding;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.BaseUIUtil;
import app.watchlist.QuotePersistentItem;
import text.CoreUtils;

import sab.gt.app.R;

public class UnderlyingSection extends BaseCdSectionWrapper {

    /**
     * The full field set for the expanded quote; bindContent starts columnSet from it and may add
     * fields that depend on login or permissions.
     */
    public static final IntFlags underlyingColumns = new IntFlags(
            MarketDataField.FieldId0, MarketDataField.FieldId2, MarketDataField.FieldId4, MarketDataField.FieldId3,
            MarketDataField.FieldId6, MarketDataField.FieldId5, MarketDataField.FieldId8, MarketDataField.FieldId9,
            MarketDataField.FieldId10, MarketDataField.FieldId48, MarketDataField.FieldId46, MarketDataField.FieldId19,
            MarketDataField.FieldId14, MarketDataField.FieldId18, MarketDataField.FieldId15, MarketDataField.FieldId16,
            MarketDataField.FieldId51);

    /**
     * The section id passed to the base constructor.
     */
    public static CdSectionWrapperId persistentSettings = CdSectionWrapperId.UNDERLYING;

    /**
     * The smaller field set requested while collapsed, returned by getDefaultColumns.
     */
    public static final IntFlags changeColumns = new IntFlags(
            MarketDataField.FieldId0, MarketDataField.FieldId2, MarketDataField.FieldId48, MarketDataField.FieldId46,
            MarketDataField.FieldId19, MarketDataField.FieldId14, MarketDataField.FieldId18, MarketDataField.FieldId15,
            MarketDataField.FieldId16, MarketDataField.FieldId51);

    /**
     * The initial tags of portfolioFilter, which is the record spec used while expanded.
     */
    public static final String[] fieldKeys = {"c", "cl", "fp", "p"};

    public IntFlags columnSet;
    public TagSet portfolioFilter;

    /**
     * The status code from the latest record update. It is passed to the holders as their colour
     * code, where 1 marks delayed and 6 marks frozen, and shouldUpdate reads it through
     * isActiveStatus.
     */
    public int changeColor;

    /**
     * Fields for the section's own getRecordState, kept separate from what the listener reports.
     */
    public static final IntFlags compactColumns = new IntFlags(MarketDataField.FieldId135);

    public View moreButton;

    public UnderlyingPriceHolder priceHolder;
    public UnderlyingQuoteHolder quoteHolder;

    /**
     * A single listener instance; its record field and updateRunnable are reused for every update.
     */
    public UnderlyingRecordListener recordListener = new UnderlyingRecordListener();

    public UnderlyingSection(ViewGroup parent, ContractDetailsHost host,
                             ContractDescription2 data, String tag) {
        super(persistentSettings.getSectionId(), parent, host, data, R.layout.contract_details_section_underlying, tag);
    }

    public UnderlyingRecordListener getRecordListener() {
        return recordListener;
    }

    /**
     * Points the subscription, cast to ContractDetailsPanel, at the changed record's contract id
     * string.
     */
    @Override
    public void onRecordChanged(Record record) {
        ((ContractDetailsPanel) getOrCreateSubscription()).setRecordById(record.getConidString());
    }

    @Override
    public IntFlags getRecordState() {
        return compactColumns;
    }

    @Override
    public void bindContent(Object content) {

        // The content stays hidden until updateRunnable's first run decides its visibility.
        View contentView = getRootView();
        contentView.setVisibility(View.GONE);

        priceHolder = new UnderlyingPriceHolder(contentView);

        // Logged-in users also get FieldId54 and the "dpl" tag. The extended-quote and trade-data
        // permissions each add one more field.
        portfolioFilter = new TagSet(fieldKeys);
        columnSet = new IntFlags(underlyingColumns);
        if (Client.getInstance().isFullyLoggedIn()) {
            columnSet.add(MarketDataField.FieldId54);
            portfolioFilter.add("dpl");
        }
        if (Control.getInstance().getCacheManager().hasExtendedQuotes()) {
            columnSet.add(MarketDataField.FieldId228);
        }
        if (Control.getInstance().getCacheManager().hasTradeData()) {
            columnSet.add(MarketDataField.FieldId451);
        }
    }

    @Override
    public View setTitle(String title) {
        View titleView = super.setTitle(title);

        ViewGroup root = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(titleView.getContext());
        // Adds the underlying value layout into the header's extra container.
        inflater.inflate(R.layout.contract_details_section_underlying_value, root);

        return titleView;
    }

    @Override
    public void onContentInflated() {
        // Created here, after inflation, while priceHolder is created in bindContent;
        // updateRunnable uses whichever one matches the expanded state.
        quoteHolder = new UnderlyingQuoteHolder(getRootView());
        moreButton = getRootView().findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnderlyingSection.onMoreClicked(UnderlyingSection.this);
            }
        });
        // Stays disabled until updateRunnable receives a record that has a security type.
        moreButton.setEnabled(false);
    }

    /**
     * Opens a new contract details screen for the subscription's selected record and does nothing
     * when no record is selected. The underlying symbol and category are copied only when the
     * ticket has position details.
     */
    public final void openDetails() {
        OrderTicket ticket = ((ContractDetailsPanel) getOrCreateSubscription()).getSelectedRecord();
        if (ticket != null) {
            QuotePersistentItem item = new QuotePersistentItem(ticket.getDescriptorInfo());
            if (ticket.getPositionDetails() != null) {
                item.setUnderlying(ticket.getPositionDetails().getUnderlyingSymbol());
                item.setCategory(ticket.getPositionDetails().getCategoryName());
            }

            item.setSecType(ticket.getPortfolio());

            Activity activity = getHost().activity();
            // The details activity class comes from AppServices, and the item is sent as a
            // ContractSelectedParcelable extra.
            Intent intent = new Intent(activity, AppServices.getInstance().getContractDetailsActivityClass());
            intent.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(item));
            activity.startActivity(intent);
        }
    }

    public static IntFlags getDefaultColumns() {
        return UnderlyingSection.changeColumns;
    }

    /**
     * Binds the compact header quote (description, last price and change percent) using theme
     * colours resolved once in the constructor.
     */
    public class UnderlyingPriceHolder {
        public final TextView titleView;
        public final TextView lastView;
        public final TextView changeView;
        public final int primaryTextColor;
        public final int positiveColor;
        public final int negativeColor;
        public final int naColor;
        public final int haltedFgColor;
        public final int haltedBgColor;
        public final int delayedBgColor;
        public final int frozenUpColor;
        public final int frozenDownColor;
        public final int backgroundColor;

        public String lastDescription;

        public UnderlyingPriceHolder(View view) {
            Context context = view.getContext();
            titleView = view.findViewById(R.id.sectionTitle);
            lastView = view.findViewById(R.id.last);
            changeView = view.findViewById(R.id.chg_percent);
            positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive);
            negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative);
            primaryTextColor = BaseUIUtil.getThemeColor(context, R.attr.primary_text);
            naColor = BaseUIUtil.getThemeColor(context, R.attr.na_color);
            haltedFgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_fg);
            haltedBgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_bg);
            delayedBgColor = BaseUIUtil.getThemeColor(context, R.attr.delayed_bg);
            frozenUpColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_up);
            frozenDownColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_down);
            backgroundColor = BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground);
        }

        /**
         * Non-numeric comparisons (no digits) get the n/a colour; negatives get
         * down colours; anything else gets up colours, using frozen variants when frozen.
         */
        public final int pickColor(boolean frozen, String comparison) {
            // For "+1.5%", which contains digits, the first test fails. If isNegative also rejects
            // it, the result is positiveColor, or frozenUpColor when frozen.
            return (BaseUIUtil.isPositiveOrNonNumeric(comparison) && !comparison.matches("(?s).*\\d.*"))
                    ? naColor : BaseUIUtil.isNegative(comparison)
                    ? (frozen ? frozenDownColor : negativeColor)
                    : (frozen ? frozenUpColor : positiveColor);
        }

        public void setBackground(TextView view, boolean halted, boolean delayed) {
            // Halted takes precedence over delayed; when neither applies, the window background
            // colour is used.
            int color = halted ? haltedBgColor : delayed ? delayedBgColor : backgroundColor;
            view.setBackgroundColor(color);
        }

        /**
         * Does nothing when the sanitized "description symbol" string equals the one last shown.
         * With a non-empty symbol the text goes through formatPriceWithDefault; otherwise the raw
         * combined string is shown. Both paths also pass the shown text to setDescriptionByMode.
         */
        public final void bindDescription(TextView view, Record record) {
            String formattedDescr = BaseUIUtil.formatCurrencySymbol(
                    ContractDescription2.describeRecord(record), record.getSecType());
            String symbol = record.getName();
            String descr = CoreUtils.sanitize(formattedDescr) + " " + CoreUtils.sanitize(symbol);
            if (!descr.equals(lastDescription)) {
                lastDescription = descr;
                if (symbol != null && symbol.length() > 0) {
                    CharSequence str = BaseUIUtil.formatPriceWithDefault(descr, formattedDescr, view.getContext());
                    view.setText(str);
                    BaseUIUtil.setDescriptionByMode(view, str.toString(), "CONTRACT_DESC");
                } else {
                    view.setText(descr);
                    BaseUIUtil.setDescriptionByMode(view, descr, "CONTRACT_DESC");
                }
            }
        }

        /**
         * The halted colour comes first. Otherwise the change colours from pickColor apply when
         * hasArrow is set, and the primary text colour applies when it is not. pickColor reads the
         * view's current text, so the text must be set before this call, as bindRecord does.
         */
        public void bindPrice(TextView view, Record record, int color, boolean hasArrow) {
            boolean halted = record.isDelayed() && !Control.getInstance().getCacheManager().isRealtimeAllowed();
            boolean delayed = color == 1;
            boolean frozen = color == 6;
            view.setTextColor(halted ? haltedFgColor : (hasArrow) ? pickColor(frozen, view.getText().toString()) : this.primaryTextColor);
            setBackground(view, halted, delayed);
        }

        /**
         * The last price uses the primary text colour, while the change percent is coloured by its
         * own sign.
         */
        public void bindRecord(Record record, int colorCode) {

            bindDescription(titleView, record);
            lastView.setText(BaseUIUtil.formatSpanned(record.getLast(), record.getPrecision()));
            changeView.setText(BaseUIUtil.formatSpanned(record.getChangePercent(), record.getPrecision()));
            bindPrice(lastView, record, colorCode, false);
            bindPrice(changeView, record, colorCode, true);
        }
    }

    /**
     * The expanded view: adds bid, ask, high, low and nested position sections on top of the
     * compact bindings.
     */
    public class UnderlyingQuoteHolder extends UnderlyingPriceHolder {
        public final TextView bidValueView;
        public final TextView bidSizeView;
        public final View bidXView;
        public final TextView askValueView;
        public final TextView askSizeView;
        public final View askXView;
        public final TextView highView;
        public final TextView lowView;
        public final View moreSeparatorView;
        public final ViewGroup sectionsContainer;

        /**
         * Holds the PositionSection2 shown for each open position. nestedSections is the single
         * PositionSection used instead when partitioning does not apply.
         */
        public ArrayList sectionList = new ArrayList();
        public PositionSection nestedSections;

        public UnderlyingQuoteHolder(View root) {
            super(root);
            bidValueView = root.findViewById(R.id.bid_value);
            bidSizeView = root.findViewById(R.id.bid_size);
            bidXView = root.findViewById(R.id.bid_x);
            askValueView = root.findViewById(R.id.ask_value);
            askSizeView = root.findViewById(R.id.ask_size);
            askXView = root.findViewById(R.id.ask_x);
            highView = root.findViewById(R.id.high);
            lowView = root.findViewById(R.id.low);
            moreSeparatorView = root.findViewById(R.id.more_separator);
            sectionsContainer = (ViewGroup) root.findViewById(R.id.sections_container);
        }

        @Override
        public void bindRecord(Record record, int color) {
            super.bindRecord(record, color);

            bidValueView.setText(BaseUIUtil.formatPipsPrice(record.getBid(), record.getPrecision()));
            bidSizeView.setText(record.getBidSize());
            // The bid x separator shows when either the bid price or the bid size is non-empty;
            // the ask side follows the same rule.
            BaseUIUtil.setVisibleOrGone(bidXView,
                    !CoreUtils.isEmpty(record.getBid()) || !CoreUtils.isEmpty(record.getBidSize()));

            askValueView.setText(BaseUIUtil.formatPipsPrice(record.getAsk(), record.getPrecision()));
            askSizeView.setText(record.getAskSize());
            BaseUIUtil.setVisibleOrGone(askXView,
                    !CoreUtils.isEmpty(record.getAsk()) || !CoreUtils.isEmpty(record.getAskSize()));

            highView.setText(BaseUIUtil.formatSpanned(record.getHigh(), record.getPrecision()));
            lowView.setText(BaseUIUtil.formatSpanned(record.getLow(), record.getPrecision()));

            // Bid and ask cells get only backgrounds, while high and low get both backgrounds and
            // text colours.
            boolean halted = record.isDelayed() && !Control.getInstance().getCacheManager().isRealtimeAllowed();
            boolean delayed = color == 1;

            setBackground(bidValueView, halted, delayed);
            setBackground(bidSizeView, halted, delayed);
            setBackground(askValueView, halted, delayed);
            setBackground(askSizeView, halted, delayed);

            bindPrice(highView, record, color, false);
            bindPrice(lowView, record, color, false);

            PositionBook positionBook = record.getPortfolioInfo();
            // Without a position book, or when partitioning is not allowed, one PositionSection is
            // created on the first call and is only told about the record on later calls.
            if ((positionBook == null) || !PositionBook.isPartitionAllowed(record)) {
                if (nestedSections == null) {
                    sectionsContainer.removeAllViews();
                    sectionList.clear();
                    nestedSections = null;
                    nestedSections = new PositionSection(sectionsContainer, getHost(), getData(), false);
                } else {
                    nestedSections.onRecordChanged(record);
                }

            } else {
                List selectedPositions = positionBook.getOpenPositions();

                // Sections are rebuilt only when the number of open positions changes, each keyed
                // by its position id. With an equal count, the existing sections are rebound to
                // the positions by index. For example, going from 2 positions to 3 rebuilds all
                // three, while going from 2 to 2 reuses both.
                if (sectionList.size() != selectedPositions.size()) {
                    sectionsContainer.removeAllViews();
                    sectionList.clear();
                    nestedSections = null;
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        PositionSection2 section = PositionSection2.createDefault(((PortfolioPosition) selectedPositions.get(i)).getPositionId(),
                                sectionsContainer, getHost(), getData());
                        sectionList.add(section);
                    }
                }

                for (int i = 0; i < sectionList.size(); i++) {
                    PositionSection2 section = (PositionSection2) sectionList.get(i);
                    section.bindRecord(record, (PortfolioPosition) selectedPositions.get(i));
                }
            }

            // The separator is visible when there is an allowed position book, or when the
            // record's position quantity is non-empty and not "0".
            BaseUIUtil.setVisibleOrGone(moreSeparatorView,
                    ((positionBook != null)
                            && PositionBook.isPartitionAllowed(record))
                            || ((!CoreUtils.isEmpty(record.getPositionQuantity()))
                            && !CoreUtils.stringsEqual(record.getPositionQuantity(), "0")));
        }
    }

    /**
     * The RecordBinding for the underlying record. updateFromRecord stores the record and hands
     * updateRunnable to runOnUiThread, so binding happens on the UI thread. The requested fields
     * and tags depend on the expanded state.
     */
    public class UnderlyingRecordListener implements RecordBinding {

        public Record record;

        /**
         * True only for non-index records whose stored status code counts as active. It reads both
         * the record field and changeColor, so it must run after updateRunnable has set
         * changeColor.
         */
        public final boolean shouldUpdate() {
            // both conditions are evaluated before combining
            boolean notIndex = SecType.fromCode(record.getSecType()) != SecType.INDEX;
            boolean active = BaseUIUtil.isActiveStatus(UnderlyingSection.getChangeColor(UnderlyingSection.this));
            return notIndex && active;
        }

        @Override
        public TagSet getRecordSpec() {
            return UnderlyingSection.this.isExpanded() ? portfolioFilter : TagSet.EMPTY;
        }

        @Override
        public IntFlags getRecordState() {
            return UnderlyingSection.this.isExpanded() ? columnSet : UnderlyingSection.getDefaultColumns();
        }

        @Override
        public void updateFromRecord(Record record) {
            // If several updates arrive before the runnable runs, each run reads the latest stored
            // record.
            this.record = record;
            getHost().activity().runOnUiThread(updateRunnable);
        }

        public Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                Record record = UnderlyingSection.getRecord(UnderlyingRecordListener.this);
                int statusCode = BaseUIUtil.getOrderStatusCode(record, record.getName(), false);
                // changeColor must be set before the visibility check, which reads it through
                // shouldUpdate.
                UnderlyingSection.setChangeColor(UnderlyingSection.this, statusCode);

                BaseUIUtil.setVisibleOrGone(UnderlyingSection.this.getRootView(), UnderlyingSection.isChangeAllowedFor(UnderlyingRecordListener.this));
                if (record.getSecType() != null) {
                    UnderlyingSection.getMoreButton(UnderlyingSection.this).setEnabled(true);
                }
                // When expanded, binds the full quote holder, which also updates the position
                // sections; when collapsed, binds the compact holder if bindContent has created
                // it.
                if (UnderlyingSection.this.isExpanded()) {
                    UnderlyingSection.getQuoteHolder(UnderlyingSection.this).bindRecord(record, UnderlyingSection.this.changeColor);
                } else if (UnderlyingSection.getPriceHolder(UnderlyingSection.this) != null) {
                    UnderlyingSection.getPriceHolder(UnderlyingSection.this).bindRecord(record, changeColor);
                }
            }
        };
    }

    /**
     * Static accessors that the inner classes use to read and write the section's fields.
     */
    public static void setChangeColor(UnderlyingSection section, int color) {
        section.changeColor = color;
    }

    public static View getMoreButton(UnderlyingSection section) {
        return section.moreButton;
    }

    public static boolean isChangeAllowedFor(UnderlyingRecordListener listener) {
        return listener.shouldUpdate();
    }

    public static IntFlags getColumnSet(UnderlyingSection section) {
        return section.columnSet;
    }

    public static int getChangeColor(UnderlyingSection section) {
        return section.changeColor;
    }

    public static TagSet getPortfolioFilter(UnderlyingSection section) {
        return section.portfolioFilter;
    }

    public static Record getRecord(UnderlyingRecordListener listener) {
        return listener.record;
    }

    public static UnderlyingQuoteHolder getQuoteHolder(UnderlyingSection section) {
        return section.quoteHolder;
    }

    public static UnderlyingPriceHolder getPriceHolder(UnderlyingSection section) {
        return section.priceHolder;
    }

    public static void onMoreClicked(UnderlyingSection section) {
        section.openDetails();
    }
}
