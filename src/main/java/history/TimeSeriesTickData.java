/*
 * A series with the TICK status whose init replaces the parent's. It uses an unbounded count, a
 * limit of 100, the given dateHolder with no fallback, zero duration and pan ratio, and no display
 * name, filter or study lines, and it skips the message-version check.
 */
package history;

import app.study.FixDateHolder;
import app.study.TimeSeriesKey;

public class TimeSeriesTickData extends TimeSeriesData {

    public TimeSeriesTickData(TimeSeriesInfo info, TimeSeriesKey key, FixDateHolder dateHolder) {
        super(info, key, dateHolder, TimeSeriesManager.RequestStatus.TICK);
    }

    @Override
    public void init(TimeSeriesInfo info, FixDateHolder dateHolder) {
        init(countDataPoints(info.getRangeEnd()),
                countDataPoints(info.getRangeStart()),
                Long.MAX_VALUE,
                100,
                dateHolder,
                0L, 0.0, null, null, info.getStudies(),
                null, null);

        parseDataTypes(getKey().getSymbol());
        parseDataPoints(info.getRangeEnd());
        parseRanges(info.getRangeStart());
    }

    @Override
    public String toString() {
        return "TimeSeriesTickData [ m_ticks=" + getTickList() + ", m_annotations=" + getAnnotations() + ", m_studiesData=" + getStudyList() + "]";
    }
}
