/*
 * Extends the summary holder with a table of position values: market value, average price, cost
 * basis, and daily, unrealized and realized P&L, each in a privacy-aware cell. bind reads those
 * values from the record and routes them through updatePnl to bindPositionRow. bindPositionRow
 * runs each value through an overridable text hook. It picks text and background colours from the
 * sign, the trading restriction and the direction code, and writes them to the cells. Cells, text
 * and colours all come from overridable methods, which subclasses replace to change layout ids,
 * labels and decorations.
 */
package app.activity.contractdetails;

import android.content.Context;
import android.view.View;

import control.Control;
import control.Record;

import text.CoreUtils;

import app.client.Client;
import app.bratalia.IconLabelPrivacyView;
import app.bratalia.PriceCell;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.PrecisionProvider;
import app.shared.util.BaseUIUtil;

import colors.ColorPalette;

import sab.gt.app.R;

public abstract class TablePnLSectionHolder extends PositionSummaryHolder {
    public final IconLabelPrivacyView avgPxCell;
    public final IconLabelPrivacyView cstBasCell;
    public IconLabelPrivacyView dailyPnlCell;
    public final IconLabelPrivacyView mktValueCell;
    public final IconLabelPrivacyView unrlPnlCell;
    public PriceCell rrlPnlField;
    public PrecisionProvider sortKeySupplier;
    /** Status colours of the P&L values: delayed data, snapshot (not streaming) data, frozen up/down values. */
    public final int delayedBackgroundColor;
    public final int snapshotBackgroundColor;
    public final int snapshotTextColor;
    public final int frozenUpColor;
    public final int frozenDownColor;

    public TablePnLSectionHolder(View container) {
        // super runs first, so the summary holder's views and colours exist before the cells; the
        // create methods below are overridable and run during construction, before any subclass
        // field is assigned.
        super(container);
        Context context = container.getContext();
        this.delayedBackgroundColor = BaseUIUtil.getThemeColor(context, R.attr.delayed_bg);
        this.snapshotBackgroundColor = this.defaultBackgroundColor;
        this.snapshotTextColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_fg);
        this.frozenUpColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_up);
        this.frozenDownColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_down);
        this.mktValueCell = createMktValueCell(container);
        this.avgPxCell = createAvgPxCell(container);
        this.cstBasCell = createCstBasCell(container);
        // The daily P&L cell exists only when the client was fully logged in at construction and
        // the layout has dailyPnlId(); otherwise it stays null and every daily path checks for
        // that.
        if (Client.getInstance().isFullyLoggedIn() && container.findViewById(dailyPnlId()) != null) {
            this.dailyPnlCell = createDailyPnlCell(container);
        }
        this.unrlPnlCell = createUnrlPnlCell(container);
        this.rrlPnlField = createRrlPnlCell(container);
    }

    public int dailyPnlId() {
        return R.id.daily_pnl;
    }

    public IconLabelPrivacyView getAvgPxCell() {
        return this.avgPxCell;
    }

    /**
     * Text hooks such as this one return the value unchanged; bindPositionRow passes each cell's
     * text through its hook, so an override can decorate it.
     */
    public String cstBasText(Record record2, String cstBasValue) {
        return cstBasValue;
    }

    public IconLabelPrivacyView getCstBasCell() {
        return this.cstBasCell;
    }

    public IconLabelPrivacyView getDailyPnlCell() {
        return this.dailyPnlCell;
    }

    public String dailyPnlText(Record record2, String dailyPnlValue) {
        return dailyPnlValue;
    }

    public IconLabelPrivacyView getMktValueCell() {
        return this.mktValueCell;
    }

    public String mktValueText(Record record2, String mktValue) {
        return mktValue;
    }

    /**
     * Restricted trading always shows the highlight text colour; otherwise the colour follows the
     * sign via colorFor, using the alternate palette when invertSigns is set.
     */
    public int mktValueColor(String mktValue, boolean tradingRestricted, boolean invertSigns) {
        return tradingRestricted ? this.highlightTextColor : colorFor(invertSigns, mktValue);
    }

    public PriceCell getRrlPnlField() {
        return this.rrlPnlField;
    }

    public String rrlPnlText(Record record2, String rrlPnl) {
        return rrlPnl;
    }

    public int rrlPnlColor(String rrlPnl, boolean tradingRestricted, boolean invertSigns) {
        return tradingRestricted ? this.highlightTextColor : colorFor(invertSigns, rrlPnl);
    }

    public IconLabelPrivacyView getUnrlPnlCell() {
        return this.unrlPnlCell;
    }

    public String unrlPnlText(Record record2, String unrlPnl) {
        return unrlPnl;
    }

    /**
     * Returns the record's precision, not a size; quantitySupplier exposes it for the pip
     * decoration of the average price.
     */
    public static int getPositionSize(Record record) {
        return record.getPrecision();
    }

    /**
     * The supplier is built once, capturing the record of the first call; later calls return it
     * unchanged, so it keeps reading that first record's precision even when a different record is
     * passed.
     */
    public final PrecisionProvider quantitySupplier(Record record) {
        if (this.sortKeySupplier == null) {
            this.sortKeySupplier = () -> getPositionSize(record);
        }
        return this.sortKeySupplier;
    }

    public IconLabelPrivacyView createCstBasCell(View root) {
        return new IconLabelPrivacyView(root, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT, PrivacyDisplayMode.HIDE, "-");
    }

    public IconLabelPrivacyView createAvgPxCell(View root) {
        return new IconLabelPrivacyView(root, R.id.avg_px, R.string.AVG_PX_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    public IconLabelPrivacyView createDailyPnlCell(View root) {
        return new IconLabelPrivacyView(root, R.id.daily_pnl, R.string.PnL, PrivacyDisplayMode.HIDE, "-");
    }

    public IconLabelPrivacyView createUnrlPnlCell(View root) {
        return new IconLabelPrivacyView(root, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    public IconLabelPrivacyView createMktValueCell(View root) {
        return new IconLabelPrivacyView(root, R.id.mkt_val, R.string.MKT_VALUE, PrivacyDisplayMode.HIDE, "-");
    }

    public IconLabelPrivacyView createRrlPnlCell(View root) {
        return new IconLabelPrivacyView(root, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    /**
     * Returning false makes bindPositionRow use ColorPalette.PLAIN_BACKGROUND for every cell
     * instead of the restricted, short or default background.
     */
    public boolean usesSignColors() {
        return true;
    }

    /**
     * Worked case: direction 1, no restriction and usesSignColors true give shortBackgroundColor
     * to all cells; direction 6 selects the alternate palette for every sign colour; a restriction
     * outside read-only mode replaces text colours with highlightTextColor and the background with
     * highlightBackgroundColor.
     */
    public void bindPositionRow(Record data, int direction, String currentValue, String avgCost, String marketValue, String formattedDailyPnl, String formattedUnrealizedPnl, String costBasis, String realizedPnl) {
        this.mktValueCell.setText(mktValueText(data, marketValue));
        // currentValue is the position, shown in the summary label cell; marketValue goes into the
        // market value cell above.
        bindMarketValue(currentValue, data.isE1True());
        if (this.avgPxCell != null) {
            CellDecorations.applyPips(quantitySupplier(data), this.avgPxCell.getTextView(), avgCost);
            this.avgPxCell.setText(avgPxText(data, avgCost));
        }
        this.cstBasCell.setText(cstBasText(data, costBasis));
        boolean tradingRestricted = data.isTradeRestricted() && !Control.getInstance().getCacheManager().isReadOnlyMode();
        boolean isConvertedValue = direction == 6;
        boolean isShortPosition = direction == 1;
        int textColor = mktValueColor(marketValue, tradingRestricted, isConvertedValue);
        int backgroundColor = usesSignColors() ? tradingRestricted ? this.highlightBackgroundColor : isShortPosition ? this.shortBackgroundColor : this.defaultBackgroundColor : ColorPalette.PLAIN_BACKGROUND;
        this.mktValueCell.setColors(textColor, backgroundColor);
        // Daily P&L is skipped when its text is null or the cell was not created; its colour is
        // computed from the unsanitized text.
        if (formattedDailyPnl != null && this.dailyPnlCell != null) {
            this.dailyPnlCell.setText(dailyPnlText(data, CoreUtils.sanitize(formattedDailyPnl)));
            this.dailyPnlCell.setColors(tradingRestricted ? this.highlightTextColor : colorFor(isConvertedValue, formattedDailyPnl), backgroundColor);
        }
        String unrlPnlValue = unrlPnlText(data, formattedUnrealizedPnl);
        // Unrealized and realized values go through bindPrivacyField, which sets colours,
        // sanitizes the text and skips a null cell.
        bindPrivacyField(this.unrlPnlCell, unrlPnlValue, backgroundColor, tradingRestricted ? this.highlightTextColor : colorFor(isConvertedValue, unrlPnlValue));
        String rrlPnlValue = rrlPnlText(data, realizedPnl);
        bindPrivacyField(this.rrlPnlField, rrlPnlValue, backgroundColor, rrlPnlColor(rrlPnlValue, tradingRestricted, isConvertedValue));
    }

    /** Text colour of a P&L value: frozen values in the frozen up/down colours, others by sign. */
    public int getTextColorFor(boolean frozen, String value) {
        if (frozen) {
            return BaseUIUtil.isNegative(value) ? frozenDownColor : frozenUpColor;
        }
        return colorFor(false, value);
    }

    /** Binds the row from the record's values; statusCode is the record's market data status (as bind's direction). */
    public void updateRecord(Record record, int statusCode) {
        // A null record is ignored and leaves the previous one bound.
        if (record != null) {
            // first is taken before the assignment so onRecordChanged can tell the first record;
            // the record is stored here because this class's bind does not store it, and
            // bindMarketValue reads its exercise tag.
            boolean first = this.record == null;
            this.record = record;
            bind(record, statusCode);
            onRecordChanged(record.getKey(), first);
        }
    }

    /** After the row was bound to a record (isFirst: the first one); subclasses refresh what else depends on it. */
    public void onRecordChanged(String key, boolean isFirst) {
        // The row's own values are bound by updateRecord; nothing else here depends on the record.
    }

    /** Binds the row's values (subclasses decorate them and call this). */
    public void updatePnl(Record record, int statusCode, String position, String avgPrice, String marketValue,
                          String dailyPnl, String unrealizedPnl, String costBasis, String realizedPnl) {
        bindPositionRow(record, statusCode, position, avgPrice, marketValue, dailyPnl, unrealizedPnl, costBasis, realizedPnl);
    }

    public String avgPxText(Record record2, String avgPxValue) {
        return avgPxValue;
    }

    public final void bindPrivacyField(PriceCell privacyView, String sanitizedText, int backgroundColor, int textColor) {
        if (privacyView != null) {
            privacyView.setColors(textColor, backgroundColor);
            privacyView.setText(CoreUtils.sanitize(sanitizedText));
        }
    }

    @Override
    public void bind(Record data, int direction) {
        // Field mapping: position from positionValue, average price V2, market value U, cost basis
        // R, unrealized B0, realized A0, and daily X only when fully logged in, otherwise empty.
        String currentValue = PositionSummaryHolder.positionValue(data);
        String avgCost = data.getV2();
        String marketValue = data.getU();
        String costBasis = data.getR();
        String unrealizedPnl = data.getB0Field();
        String realizedPnl = data.getA0Field();
        updatePnl(data, direction, currentValue, avgCost, marketValue, Client.getInstance().isFullyLoggedIn() ? data.getX() : "", unrealizedPnl, costBasis, realizedPnl);
    }
}
