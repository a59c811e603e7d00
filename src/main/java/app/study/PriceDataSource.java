package app.study;

import app.contract2.SecType;
import control.PriceRule;

import java.util.List;

/**
 * Read access to one price series, with rows read by index.
 */
public interface PriceDataSource {

    ChartType getHistory();

    RowRecord getEntry(int i);

    SeriesList getMode();

    int size();

    long getDuration();

    long getLimit();

    PriceRule getControl();

    List getItems(int i, PriceRule priceRule);

    int getCapacity();

    List getRows();

    double getRatio();

    long getRowValue(int i);

    SecType getQuote();

    long getTotal();

    FixDateHolder getDateHolder();

    long getTimestamp();

    FixDateHolder getFixDate();

    long getOffset();

    Tick2 getColumn(int index);

    long getBase();

    long getValueAt(int i);

    List getAll();

    Double getPrice();

    String getLabel();

    long getStart();

    /**
     * Sets the start and end of the range, which getStart and getEnd return.
     */
    void setRange(long l, long l1);

    long getEnd();
}
