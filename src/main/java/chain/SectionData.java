package chain;

import java.util.List;

/**
 * One expiry section of a calendar spread chain (jsontree.ModelNodes builds it): its expiration
 * date and the month groups in it.
 */
public class SectionData {
    public final long timestamp;
    public final List<MonthData> months;

    public SectionData(long timestamp, List<MonthData> months) {
        this.timestamp = timestamp;
        this.months = months;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<MonthData> getMonths() {
        return months;
    }

    @Override
    public String toString() {
        return "SectionData[" + timestamp + ", months=" + months + "]";
    }
}
