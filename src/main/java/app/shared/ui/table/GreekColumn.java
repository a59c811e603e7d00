/*
 * Defines four Greek value columns, delta, gamma, theta and vega, which share a width, a cell
 * layout and a header taken from the first tooltip. Each subclass names its market data field and
 * reads its value as a string from the row cast to Record. createColumn maps a GreekColumnType to
 * the matching column with double-value sort order. Every cell built by createCell also sets its
 * formatted value as accessibility text.
 */
package app.shared.ui.table;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.shared.util.BaseUIUtil;
import app.sorting.ValueComparator;

import control.OrderTicket;
import control.Record;

import res.IntegerIds;
import res.StringIds2;
import res.ViewIds;

public abstract class GreekColumn extends RecordColumn2
{
    /**
     * Read from resources once, when the class is initialized, and shared by all four columns.
     */
    public static final int WIDTH = AndroidResources.getInteger( IntegerIds.GREEK_COLUMN_WIDTH );
    public String label;

    public GreekColumn( String text, String... tooltips )
    {
        super( text, WIDTH, 5, ViewIds.GREEK_COLUMN_CELL, tooltips );
        // Header label; at least one tooltip is needed, or this indexing throws
        // ArrayIndexOutOfBoundsException.
        label = tooltips[ 0 ];
    }

    @Override public ColumnBase createCell( View view )
    {
        // The value view is the column's cell view (its header id), sized by the column width,
        // as the other record columns build their cells.
        return new ColumnViewHolder( view, getResId(), getColumnWidth() )
        {
            @Override public String getTicketText( OrderTicket ordertkt )
            {
                // Sets the accessibility text of the cell view on every call, so the spoken value
                // follows the value the cell shows.
                String string = GreekColumn.this.formatValue( ordertkt );
                BaseUIUtil.setAccessibilityText( view, string, "GREEK_COLUMN" );
                return string;
            }
        };
    }

    /* Column type enum. */
    public enum GreekColumnType
    {
        DELTA,
        GAMMA,
        THETA,
        VEGA
    }

    /* Factory */
    public static Column createColumn( GreekColumnType greek )
    {
        Column column = null;
        // A null type throws NullPointerException at this switch; every non-null constant has a
        // case, so the result is non-null for each of them.
        switch( greek )
        {
            case DELTA:
                column = Column.applyDefaultsWithSort( new DeltaColumn(), ValueComparator.DOUBLE_ORDER );
                break;
            case THETA:
                column = Column.applyDefaultsWithSort( new ThetaColumn(), ValueComparator.DOUBLE_ORDER );
                break;
            case GAMMA:
                column = Column.applyDefaultsWithSort( new GammaColumn(), ValueComparator.DOUBLE_ORDER );
                break;
            case VEGA:
                column = Column.applyDefaultsWithSort( new VegaColumn(), ValueComparator.DOUBLE_ORDER );
                break;
        }
        return column;
    }

    @Override
    public String getHeaderText()
    {
        // The header shows the first tooltip, not the text key passed to the constructor.
        return label;
    }

    public static class DeltaColumn extends GreekColumn
    {
        public DeltaColumn()
        {
            // The first argument is the column's text key; the second is its only tooltip and its
            // header label.
            super( "q.delta", AndroidResources.getString( StringIds2.DELTA ) );
        }

        @Override
        public Integer[] getWidths()
        {
            // A single-element array naming the one market data field this column reads.
            return new Integer[] { MarketDataField.DELTA };
        }

        @Override
        public String formatValue( OrderTicket ordertkt )
        {
            // Throws ClassCastException when the ticket is not a Record.
            return ( (Record)ordertkt ).getDelta();
        }
    }

    public static class ThetaColumn extends GreekColumn
    {
        public ThetaColumn()
        {
            super( "q.theta", AndroidResources.getString( StringIds2.THETA ) );
        }

        @Override
        public Integer[] getWidths()
        {
            return new Integer[] { MarketDataField.THETA };
        }

        @Override
        public String formatValue( OrderTicket ordertkt )
        {
            return ( (Record)ordertkt ).getTheta();
        }
    }

    public static class GammaColumn extends GreekColumn
    {
        public GammaColumn()
        {
            super( "q.gamma", AndroidResources.getString( StringIds2.GAMMA ) );
        }

        @Override
        public Integer[] getWidths()
        {
            return new Integer[] { MarketDataField.GAMMA };
        }

        @Override
        public String formatValue( OrderTicket ordertkt )
        {
            return ( (Record)ordertkt ).getGamma();
        }
    }

    public static class VegaColumn extends GreekColumn
    {
        public VegaColumn()
        {
            super( "q.vega", AndroidResources.getString( StringIds2.VEGA ) );
        }

        @Override
        public Integer[] getWidths()
        {
            return new Integer[] { MarketDataField.VEGA };
        }

        @Override
        public String formatValue( OrderTicket ordertkt )
        {
            return ( (Record)ordertkt ).getVega();
        }
    }
}
