/*
 * Binds one table row that shows a record's chart snapshot, a bid and ask line, extra quote
 * content and an action button. The constructor finds the child views once and wires the button to
 * open the option exercise screen for the last stored recordKey. updateValue reads the row's
 * TableCell, formats bid and ask, switches between the chart and its error text, and passes the
 * record to the QuoteRowBuilder. It shows the button only for records with a usable order perm id.
 * A holder built with hideHeader never binds values.
 */
package app.shared.ui.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.Record;

import app.compat.AndroidResources;
import app.partitioned.QuoteRowBuilder;
import app.shared.chart.ChartPaintData;
import app.shared.chart.ChartView;
import app.shared.util.BaseUIUtil;
import app.shared.util.OptionExerciseHelper;
import res.DimenRes;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;
import app.tablemodel.ListItem;
import text.CoreUtils;
import utils.MessageUtils;

public abstract class ChartRowViewHolder extends ColumnBase {

    /**
     * Resolved once when the class is initialized and kept as static constants from then on.
     */
    public static final String PRIMARY_LABEL = AndroidResources.getString(StringIds2.chart_primary_label);
    public static final String SECONDARY_LABEL = AndroidResources.getString(StringIds2.chart_secondary_label);

    /**
     * When true, the constructor hides the header and updateValue returns at once, so prices,
     * chart and button are never bound.
     */
    public final boolean hideHeader;

    public final View headerView;
    public final ChartView chartView;
    public final int chartHeight;

    public final TextView textView;
    public final TextView bidSizePriceView;
    public final TextView askPriceView;
    public final View rowBadge;
    public final View clickView;
    /**
     * Updated on each bind; the click listener reads this field at click time, so a click uses the
     * record bound last.
     */
    public String recordKey;
    public final QuoteRowBuilder recordBinder;
    public String recordName;

    /**
     * @param view  the row view
     * @param hideHeader    hides the header view and skips value updates
     */
    public ChartRowViewHolder(View view, boolean hideHeader) {
        super(view);
        this.hideHeader = hideHeader;
        this.headerView = view.findViewById(ViewIds.chart_header);
        if (hideHeader) headerView.setVisibility(View.GONE);
        this.chartView = (ChartView)view.findViewById(ViewIds.chart_view);
        this.chartView.recycleBitmap(false);
        this.chartView.chartFontSize(getChartFontSize());
        // Applied to both the chart and the error text so the row keeps one height in either
        // state.
        this.chartHeight = AndroidResources.getDimensionPixels(DimenRes.chart_height);
        this.textView = (TextView) view.findViewById(ViewIds.chart_text);
        this.bidSizePriceView = (TextView) view.findViewById(ViewIds.bid_size_price);
        BaseUIUtil.setDescriptionByMode(bidSizePriceView, null, "BID_SIZE_X_PRICE");
        this.askPriceView = (TextView) view.findViewById(ViewIds.ask_price_size);
        BaseUIUtil.setDescriptionByMode(askPriceView, null, "ASK_PRICE_X_SIZE");
        this.rowBadge = view.findViewById(ViewIds.bid_ask_row);
        this.clickView = view.findViewById(ViewIds.record_action);
        // The listener is created once per holder and looks up the record through the current
        // recordKey instead of capturing a record, so a recycled row opens the screen for its
        // current record.
        this.clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionExerciseHelper.openOptionExerciseScreen(Control.getInstance().getRecordByConid(recordKey));
            }
        });
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recordBinder = new QuoteRowBuilder(inflater, view);
    }

    public static float getChartFontSize() {
        return AndroidResources.getDimensionWithSystemFallback(DimenRes.chart_font_size);
    }

    /**
     * Lets the snapshot animation start once while bitmaps keep arriving; a bind without a bitmap
     * clears it, so the next dirty bitmap animates again.
     */
    public boolean animationStarted;

    @Override
    public void updateValue(final ListItem item) {
        if (hideHeader) return;
        final TableCell tableCell = (TableCell) item.getCellStyle();
        if (tableCell != null) {
            final Record record = tableCell.getRecord();
            final String conid = Integer.toString(record.getConid());
            final int statusCode = BaseUIUtil.getOrderStatusCode(record, conid, false);
            recordKey = record.getRecordKey();
            recordName = record.getRecordName();
            // With status code 2 both sides show "???"; any other code formats the live bid and
            // ask.
            if (statusCode != 2) {
                String bidSize = record.getBidSize();
                String askSize = record.getAskSize();
                final CharSequence formattedBid = BaseUIUtil.formatPipsPrice(record.getBid(), record.getPriceFormat());
                final CharSequence formattedAsk = BaseUIUtil.formatPipsPrice(record.getAsk(), record.getPriceFormat());
                // A side is shown when its price or its size is non-blank, so a size with no price
                // still gives text such as "10 x ".
                final boolean showBid = CoreUtils.isNotBlank(formattedBid) || CoreUtils.isNotBlank(bidSize);
                final boolean showAsk = CoreUtils.isNotBlank(formattedAsk) || CoreUtils.isNotBlank(askSize);
                CharSequence bidAskA = "";
                CharSequence bidAskB = "";
                if (showBid || showAsk) {
                    if (showBid) {
                        // Left-to-right layouts put bid size before price and ask price before
                        // size, e.g. "10 x 1.2345" and "1.2346 x 5"; right-to-left layouts swap
                        // each pair and pass it through bidiWrapDefault.
                        bidAskA = BaseUIUtil.isRtlLayout() ?
                                BaseUIUtil.bidiWrapDefault(String.format("%s x %s", MessageUtils.nullToEmpty(formattedBid), CoreUtils.sanitize(bidSize))) :
                                String.format("%s x %s", CoreUtils.sanitize(bidSize), MessageUtils.nullToEmpty(formattedBid));
                    }
                    if (showAsk) {
                        bidAskB = BaseUIUtil.isRtlLayout() ?
                                BaseUIUtil.bidiWrapDefault(String.format("%s x %s", CoreUtils.sanitize(askSize), MessageUtils.nullToEmpty(formattedAsk))) :
                                String.format("%s x %s", MessageUtils.nullToEmpty(formattedAsk), CoreUtils.sanitize(askSize));
                    }
                    setBidAskText(bidAskA, bidAskB);
                } else {
                    setBidAskText(null, null);
                }
            } else {
                setBidAskText("???", "???");
            }

            final ChartPaintData chartPaintData = tableCell.getChartPaint();
            // With a bitmap the chart replaces the text; without one, the cell's error text takes
            // the chart's place at the same width and height.
            if (chartPaintData.hasBitmap()) {
                textView.setVisibility(View.GONE);
                chartView.setVisibility(View.VISIBLE);

                chartView.setChartPaintData(chartPaintData);
                // Only a dirty snapshot starts the animation, and only if none has started since
                // the last bind without a bitmap.
                if (chartPaintData.isDirty() && !animationStarted) {
                    chartView.startSnapshotAnimation(chartPaintData);
                    animationStarted = true;
                }
                final ViewGroup.LayoutParams lp = chartView.getLayoutParams();
                lp.width = getChartWidth(chartView);
                lp.height = chartHeight;
                chartView.setLayoutParams(lp);
                // Diagnostics are logged only while the global pause flag is set.
                if (Control.isGlobalPaused()) {
                    MessageUtils.logWithFlag("Adapter ChartPaintData SET " + tableCell.getKey() + " " + chartPaintData, true);
                }
            } else {
                final String cellText = chartPaintData.getErrorText();
                chartView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(cellText);
                final ViewGroup.LayoutParams lp = textView.getLayoutParams();
                lp.width = getChartWidth(textView);
                lp.height = chartHeight;
                if (Control.isGlobalPaused()) {
                    MessageUtils.logWithFlag("Adapter bitmap REMOVED " + tableCell.getTitle() + " TEXT:" + cellText, true);
                }
                animationStarted = false;
            }
            recordBinder.bindRecord(record);
            final String orderPermId = record.getOrderPermId();
            // blankOrderId is true only when the perm id is non-blank and differs from the string
            // "false"; the action button is visible just then.
            final boolean blankOrderId = CoreUtils.isNotBlank(orderPermId) && !CoreUtils.stringsEqual(orderPermId, Boolean.FALSE.toString());
            BaseUIUtil.setVisibleOrGone(clickView, blankOrderId);
        } else {
            // Without a TableCell the row is cleared: empty texts hide the badge, chart and text
            // are gone, the binder gets null and the button is hidden.
            setBidAskText("", "");
            textView.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);
            recordBinder.bindRecord(null);
            clickView.setVisibility(View.GONE);
        }
    }

    public final int getChartWidth(View view) {
        // Multiplying before dividing keeps integer precision: a 1080 px screen with a percent
        // resource of 40 gives 1080 * 40 / 100 = 432 px.
        return BaseUIUtil.getScreenWidth(view.getContext()) * AndroidResources.getInteger(LabelKeys.chart_width_percent) / 100;
    }

    public final void setBidAskText(CharSequence bidSizeValue, CharSequence askPriceValue) {
        // The badge is visible when either value has content, so null or empty pairs hide it while
        // "???" keeps it shown.
        BaseUIUtil.setVisibleOrGone(rowBadge, CoreUtils.hasContent(bidSizeValue) || CoreUtils.hasContent(askPriceValue));
        bidSizePriceView.setText(bidSizeValue);
        askPriceView.setText(askPriceValue);
    }
}
