package app.study;

import app.contract2.SecType;
import control.PriceRule;

import java.util.List;

/**
 * Read access to one price series, with rows read by index.
 */
public interface PriceDataSource {

    ChartType getHistory();

    AnnotationData getEntry(int i);

    ChoiceList getMode();

    int size();

    long getDuration();

    long getLimit();

    PriceRule getControl();

    List getLabelsValue(int i, PriceRule priceRule);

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

    /**
     * The factor prices are scaled by (getOffset): the axis renderers divide it by the price
     * rule's denominator for the least price step.
     */
    default long getPriceMultiplier() {
        return getOffset();
    }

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
