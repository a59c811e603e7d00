/*
 * Holds one chart series decoded from a TimeSeriesInfo and stored through the ChartData base.
 * Construction runs init, which passes counts, limits and study data to the base init. It then
 * decodes the column layout from the key's symbol with parseDataTypes, fills bars with
 * parseDataPoints and adds annotation marks with parseRanges. Both parsers turn minute offsets
 * into milliseconds through toTimestamp against the current start time. The copy constructor
 * instead copies base data through super(data) and reuses the parsed fields.
 */
package history;

import java.util.Arrays;
import java.util.List;

import app.study.ChartData;
import app.study.FixDateHolder;
import app.study.Tick2;
import app.study.TimeSeriesKey;
import control.ContractKey;
import text.CoreUtils;
import text.StringSplitter;
import utils.BaseLogger;
import utils.MessageUtils;
import utils.StringHelper;
import utils.StringVector;

@SuppressWarnings("unchecked")
public class TimeSeriesData extends ChartData {

    public final BaseLogger log = new BaseLogger("35=w TimeSeriesData " + hashCode() + " : ");

    public final TimeSeriesManager.RequestStatus requestStatus;
    public final TimeSeriesKey key;

    public String timePeriod;
    public String[] dataTypes;
    public String annotations2;
    /** Error title of a failed request (TimeSeriesManager.applyError). */
    public String error;
    /** Title of the contract the series is drawn for (the expanded row's chart). */
    public String title;
    /** The line under the title (the contract's company name, else its description; Record.getSeriesInfo). */
    public String seriesInfo;

    public TimeSeriesData(TimeSeriesInfo info, TimeSeriesKey key, TimeSeriesManager.RequestStatus requestStatus) {
        this(info, key, null, requestStatus);
    }

    public TimeSeriesData(TimeSeriesInfo info, TimeSeriesKey key, FixDateHolder dateHolder, TimeSeriesManager.RequestStatus requestStatus) {
        // key is assigned before init because computePanRatio and parseDataTypes read it.
        this.key = key;
        this.requestStatus = requestStatus;
        init(info, dateHolder);
    }

    public TimeSeriesData(TimeSeriesData data, TimeSeriesManager.RequestStatus requestStatus) {
        super(data);
        this.requestStatus = requestStatus == null ? data.getRequestStatus() : requestStatus;
        this.key = data.getKey();
        this.timePeriod = data.timePeriod;
        // The same dataTypes array object is referenced by both series; title, seriesInfo and
        // error start null in the copy.
        this.dataTypes = data.dataTypes;
        this.annotations2 = data.annotations2;
    }

    /**
     * Counts semicolons, each ending one point, so "a;b;" gives 2 and "a;b" gives 1. A non-blank
     * string with no semicolon counts as one point, and null or empty gives 0.
     */
    public static int countDataPoints(String rangeEnd) {
        int result = 0;
        if (null != rangeEnd) {
            for (int index = 0; -1 != (index = rangeEnd.indexOf(";", index)); result++, index++) {}
        }
        if (0 == result && CoreUtils.isNotBlank(rangeEnd)) {
            result = 1;
        }
        return result;
    }

    /**
     * parseDataPoints stores Long.MAX_VALUE for values that test true here.
     */
    public static boolean isEmptyValue(String value) {
        return CoreUtils.isEmpty(value) || value.equals("-") || value.equals("n");
    }

    /**
     * Applies only to the "1d" label with both session length and bar duration known. It returns
     * the share of the trading day the bars cover when that is less than a full day, otherwise
     * 1.0. Example: a 390-minute session is 23400 s, and 39 bars of 300 s cover 11700 s, giving
     * 0.5.
     */
    public static double computePanRatio(TimeSeriesInfo info, TimeSeriesKey key, int dataPointsCount) {
        if ("1d".equals(key.getLabel())) {
            Integer tradingDayDuration = info.getSessionLength(); // minutes
            Long barLength = info.getDuration(); // seconds

            if (tradingDayDuration != null && barLength != null) {
                long tradingDayDurationSec = tradingDayDuration * 60L;
                long dataPointsLengthSec = barLength * dataPointsCount;
                MessageUtils.logDebug("barLength=" + barLength +", dataPointsCount="
                        + dataPointsCount + ", dataPointsLengthSec=" + dataPointsLengthSec
                        + ", tradingDayDuration=" + tradingDayDuration
                        + ", tradingDayDurationSec=" + tradingDayDurationSec
                        + ", key=" + key.getKey());
                if (tradingDayDurationSec > dataPointsLengthSec) {
                    double pRatio = dataPointsLengthSec / (double) tradingDayDurationSec;
                    return pRatio;
                }
            }
        }
        return 1.0;
    }

    /**
     * Long.MAX_VALUE (a missing value) and -1 pass through unchanged; any other value becomes
     * start-time milliseconds plus minutes times 60000, so 90 adds 5400000 ms.
     */
    public final long toTimestamp(long epochMinutes) {
        if (Long.MAX_VALUE == epochMinutes || -1 == epochMinutes) return epochMinutes;
        return getCurrentStartTime().getDateMillis() + (epochMinutes * 60000L);
    }

    public void init(TimeSeriesInfo info, FixDateHolder dateHolder) {
        // Up ticks are counted from the bar string and down ticks from the annotation string;
        // info.getCount() must be non-null here.
        int upTicks = countDataPoints(info.getRangeEnd());
        int downTicks = countDataPoints(info.getRangeStart());
        long count = info.getCount().longValue();
        Integer limit = info.getLimit();
        List lines = info.getStudyLines();
        List values = info.getStudyValues();
        // When the response omits them, this uses a limit of 100, a FixDateHolder built from the
        // info name and zero duration.
        init(upTicks, downTicks, count, limit == null ? 100 : limit.intValue(),
                 dateHolder == null ? new FixDateHolder(info.getName()) : dateHolder,
                info.getDuration() == null ? 0L : info.getDuration().longValue(), computePanRatio(info, key, upTicks),
                key.getDisplayName(),
                info.getFilter(),
                info.getStudies(),
                lines, values
        );
        // parseDataTypes must run before parseDataPoints, which maps each value by position onto
        // dataTypes.
        parseDataTypes(getKey().getSymbol());
        parseDataPoints(info.getRangeEnd());
        parseRanges(info.getRangeStart());

        timePeriod = info.getTimeFrame();
        annotations2 = info.getKey();

        // A version below 2 invalidates the series; a null version skips the check.
        if (info.getMessageVersion() != null && info.getMessageVersion() < 2) {
            log.log("Pan disabled due msg version " + info.getMessageVersion(), true);
            invalidate();
        }
    }

    /**
     * Reads the part from the first "%" up to the next "#" (or the end) and splits it on "/".
     * Example: "#ABC%b/%v/%t#a" yields "%b/%v/%t" and then [%o, %c, %h, %l, %v, %t], with offset
     * moving later formats past the three extra slots. The symbol must contain "%".
     */
    public void parseDataTypes(String symbol) {
        int at = symbol.indexOf("%");
        int hash = symbol.indexOf("#", at);
        StringVector tr = StringHelper.splitToVector(symbol.substring(at, hash == -1 ? symbol.length() : hash), "/");

        int count = tr.size();
        dataTypes = new String[tr.contains("%b") ? count + 3 : count];
        for (int i = 0, offset = 0; i < tr.size(); i++) {
            String format = tr.getItem(i);
            if ("%b".equals(format)) {
                // %b stands for four slots: %o, %c, %h, %l
                dataTypes[i] = "%o";
                dataTypes[i + 1] = "%c";
                dataTypes[i + 2] = "%h";
                dataTypes[i + 3] = "%l";
                offset += 3;
            } else {
                dataTypes[i + offset] = format;
            }
        }
    }

    public boolean hasAnnotations() {
        return ContractKey.SNAPSHOT.matches(annotations2);
    }


    public TimeSeriesKey getKey() {
        return key;
    }


    /**
     * Each ";"-separated token reads type/text/minutes. The text ends at the second "/", so it
     * cannot contain one, and a token without both slashes or with a non-numeric minute value
     * throws. Example: "x/note/120" adds type "x" with text "note" at toTimestamp(120).
     */
    public void parseRanges(final String rStart) {
        if (null != rStart) {
            StringSplitter classes = new StringSplitter(rStart, ";");
            while (classes.hasMoreTokens()) {
                final String clazz = classes.nextToken();
                int next = clazz.indexOf('/');
                final int sep2 = next + 1;
                next = clazz.indexOf('/', sep2);
                final String type = clazz.substring(0, sep2 - 1);
                final String text = clazz.substring(sep2, next);
                final String ts = clazz.substring(next + 1);
                addAnnotation(type, text, toTimestamp(Long.parseLong(ts)));
            }
        }
    }

    public void parseDataPoints(final String data) {
        if (null != data) {
            final StringSplitter points = new StringSplitter(data, ";");
            while (points.hasMoreTokens()) {
                final String point = points.nextToken();
                final StringVector items = StringHelper.splitToVector(point, "/");
                // Values and types are paired by position, and surplus values or surplus types are
                // ignored, so a short point never sets its later slots.
                int slotsStored = Math.min(dataTypes.length, items.size());
                final Tick2 tick = new Tick2();

                for (int i = 0; i < slotsStored; i++) {
                    long value = isEmptyValue(items.getItem(i)) ? Long.MAX_VALUE : Long.parseLong(items.getItem(i));
                    if (CoreUtils.stringsEqual(dataTypes[i], "%t")) {
                        // toTimestamp keeps Long.MAX_VALUE, so a missing time stays missing.
                        value = toTimestamp(value);
                    }
                    tick.setByKey(dataTypes[i], value);
                }

                appendTick(tick);
            }
            // This runs once after every point is appended, not once per tick.
            resetRange();
        }
    }

    @Override
    public String toString() {
        return "TimeSeriesData [m_timePeriod=" + timePeriod + ", m_dataTypes=" + Arrays.toString(dataTypes) + ", m_key=" + key + "]"
                + super.toString();
    }

    public int getBarCount() {
        return getTickCount();
    }

    /**
     * Only records the limit; bars are dropped when applyBarLimit runs.
     */
    public void setBarLimit(int limit) {
        setMaxTicks(limit);
    }

    /** Drops the oldest bars beyond the limit. */
    public void applyBarLimit() {
        // A limit of zero or less means no trimming.
        while (m_maxTicks > 0 && getTickCount() > m_maxTicks) {
            removeFirstTick();
        }
    }

    /** Aligns the data offset on the bars received, from the given start time. */
    public void alignBars(int barCount, FixDateHolder startTime) {
        setDataOffset(barCount, startTime);
    }

    /** The start time the bar times are counted from (ticks of this series are read against it). */
    public FixDateHolder getDateHolder() {
        return getCurrentStartTime();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSeriesInfo(String seriesInfo) {
        this.seriesInfo = seriesInfo;
    }

    public String getSeriesInfo() {
        return seriesInfo;
    }

    /** Time (ms) of the first bar; -1 while there is none. */
    public long getStartTime() {
        return getTickCount() > 0 ? ((Tick2) getTickList().get(0)).getTime() : -1L;
    }

    /** Time (ms) of the last bar; -1 while there is none. */
    public long getEndTime() {
        return getTickCount() > 0 ? ((Tick2) getTickList().get(getTickCount() - 1)).getTime() : -1L;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public String getTimePeriod() {
        return timePeriod;
    }
}
