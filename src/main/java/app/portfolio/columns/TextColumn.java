/*
 * Provides the shared base for portfolio text columns. A subclass supplies recordText,
 * portfolioText and a CellHolder, and createCell hands the table whatever createCellHolder
 * returns. A cell reaches its data through portfolioOf, which yields a Position only for an
 * unselected PortfolioItem. getValue then asks the holder's textFor, and subclasses usually answer
 * that through cellText. For a child position, cellText reads the position's record; for any other
 * position, it uses portfolioText. Sorting and the override color share compareText, which returns
 * a color resource only when the position's comparison text passes ContractKey.isZero.
 */
package app.portfolio.columns;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import control.ContractKey;
import control.Record;

import app.shared.ui.table.Column;
import app.shared.ui.table.ColorizedColumn;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ExtraWidthListener;
import app.shared.ui.table.FixedColumnTextView;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import portfolio.PortfolioItem;
import portfolio.Position;

public abstract class TextColumn extends Column implements WidthsProvider {
    
    /**
     * The sibling columns call this form. It hands Gravity.END and the priority straight to
     * Column's shorter constructor.
     */
    public TextColumn(String defName, int titleId, int priority, String... sortNames) {
        super(defName, titleId, Gravity.END, priority, sortNames);
    }
    
    /**
     * Fixes the value gravity to Gravity.END and lets the caller choose only the label gravity.
     */
    public TextColumn(String defName, int titleId, int labelGravity, int priority, String... sortNames) {
        this(defName, titleId, labelGravity, Gravity.END, priority, sortNames);
    }
    
    public TextColumn(String defName, int titleId, int labelGravity, int valueGravity, int priority, String... sortNames) {
        super(defName, titleId, labelGravity, valueGravity, priority, sortNames);
    }
    
    public static abstract class CellHolder extends ColorizedColumn implements ExtraWidthListener {

        public CellHolder(View parent, int defIconRes, int defIconWeight) {
            super(parent, defIconRes, defIconWeight);
        }

        @Override
        public void setExtraWidth(int extraWidth) {
            TextView tv = getTextView();
            if ( tv instanceof FixedColumnTextView ) {
                ( (FixedColumnTextView) tv ).extraWidth(extraWidth);
            }
        }

        /**
         * Sorts by the same number compareText gives for the shown text, so rows without a color
         * share Integer.MAX_VALUE.
         */
        public int sortKey(ListItem item) {
            String value = getText(item);
            return compareText(item, value);
        }

        public int compareText(ListItem item, String value) {
            // A null position, meaning a selected row or one that is not a PortfolioItem, leaves
            // priceText null before the isZero test.
            Position p = portfolioOf(item);
            String priceText = p != null ? p.getComparisonText() : null;
            if (ContractKey.isZero(priceText)) {
                Context context = getTextView().getContext();
                // The color resource comes from comparing the position's comparison text with the
                // given value, resolved against the cell's own context.
                return BaseUIUtil.getValueColorRes(priceText, value, context);
            }
            return Integer.MAX_VALUE;
        }

        @Override
        public String getValue(ListItem item) {
            // A selected row or a row that is not a PortfolioItem yields an empty string, and
            // textFor is not called for it.
            String textText = "";
            Position p = portfolioOf(item);
            if (p != null) {
                textText = textFor(p);
            }
            return textText;
        }
        @Override
        public int getValueType(ListItem item) {
            // The same rule as portfolioOf: only an unselected PortfolioItem gets a status from
            // BaseUIUtil.getPortfolioStatus.
            if ( item instanceof PortfolioItem && !( item.isSelected() ) )
            {
                Position p = ( (PortfolioItem) item ).getPosition();
                return BaseUIUtil.getPortfolioStatus(p, isValueKnown());
            }
            // Every selected row and every row that is not a PortfolioItem gets value type 3.
            return 3;
        }

        public abstract String textFor(Position p);

        /** The row's own color (compareText on the shown text), or Integer.MAX_VALUE when it has none. */
        public int overrideColor(ListItem item) {
            return compareText(item, getText(item));
        }

        /** Text color by the value's sign; cells with an override color return that instead. */
        public int foregroundColor(ListItem item, int valueType) {
            // getAdjustedColor routes through here, so a subclass that overrides foregroundColor
            // changes the adjusted color without touching getAdjustedColor.
            return super.getAdjustedColor(item, valueType);
        }

        @Override
        public int getAdjustedColor(ListItem item, int valueType) {
            return foregroundColor(item, valueType);
        }

        /** Text color when the cell is not colored by sign. */
        public int valueColor(ListItem item) {
            // getValueColor forwards here, so a subclass that overrides valueColor also changes
            // getValueColor.
            return super.getValueColor(item);
        }

        @Override
        public int getValueColor(ListItem item) {
            return valueColor(item);
        }

        /** The context whose theme gives the value colors. */
        public Context colorScheme() {
            return getTextView().getContext();
        }
    }

    public String cellText(Position p) {
        // A child position is read from its record, and a missing record shows as an empty string
        // rather than falling back to portfolioText.
        if (p.isChild()) {
            Record rec = p.getRecord();
            return rec != null ? recordText(rec) : "";
        }
        return portfolioText(p);
    }

    public static Position portfolioOf(ListItem item) {
        // A selected row yields null even when it is a PortfolioItem, so all callers treat it like
        // a row without a position.
        if (item instanceof PortfolioItem && !item.isSelected()) {
            return ((PortfolioItem) item).getPosition();
        }
        return null;
    }

    @Override
    public ColumnBase createCell(View child) {
        return createCellHolder(child);
    }

    public abstract String recordText(Record r);

    public abstract TextColumn.CellHolder createCellHolder(View parent);

    public abstract String portfolioText(Position p);}
