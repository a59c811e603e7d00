/*
 * Stores one price bar of open, close, high, low, volume and time as longs, using Long.MAX_VALUE
 * to mean unset. mergeFrom fills in fields from another tick wherever that tick has a set value,
 * so partial updates can be layered into one bar. setByKey sets a single field from a short key,
 * and isComplete reports when the four prices are all set.
 */
package app.study;

import text.CoreUtils;
import utils.BaseLogger;
import utils.WheelView;

public class Tick2 implements WheelView
{

    public Tick2()
    {
        open = 0x7fffffffffffffffL;
        close = 0x7fffffffffffffffL;
        high = 0x7fffffffffffffffL;
        low = 0x7fffffffffffffffL;
        volume = 0x7fffffffffffffffL;
        time = 0x7fffffffffffffffL;
        marker = null;
    }

    /**
     * Only high is given. Low starts at 0 rather than unset, and the other fields stay unset, so
     * isComplete is false.
     */
    public Tick2(long high)
    {
        open = 0x7fffffffffffffffL;
        close = 0x7fffffffffffffffL;
        volume = 0x7fffffffffffffffL;
        time = 0x7fffffffffffffffL;
        marker = null;
        this.high = high;
        low = 0L;
    }

    public Tick2(Tick2 from)
    {
        open = 0x7fffffffffffffffL;
        close = 0x7fffffffffffffffL;
        high = 0x7fffffffffffffffL;
        low = 0x7fffffffffffffffL;
        volume = 0x7fffffffffffffffL;
        time = 0x7fffffffffffffffL;
        marker = null;
        // mergeFrom never assigns time, so time is copied separately afterwards; marker is not
        // copied.
        mergeFrom(from);
        time = from.time;
    }

    public static long pick(long cVal, long nVal)
    {
        // The incoming value wins unless it is unset: pick(5, 7) is 7, while pick(5,
        // Long.MAX_VALUE) is 5.
        return nVal == 0x7fffffffffffffffL ? cVal : nVal;
    }

    public long getClose()
    {
        return close;
    }

    @Override
    public Tick2 copy()
    {
        return new Tick2(this);
    }

    public boolean isComplete()
    {
        // Volume and time are not required.
        return open != 0x7fffffffffffffffL && close != 0x7fffffffffffffffL && high != 0x7fffffffffffffffL && low != 0x7fffffffffffffffL;
    }

    public long getHigh()
    {
        return high;
    }

    public boolean isValid()
    {
        // True for a marker that passes CoreUtils.isNotBlank or for a time of -1, whatever the
        // prices are.
        return CoreUtils.isNotBlank(marker) || time == -1L;
    }

    public long getLow()
    {
        return low;
    }

    public void mergeFrom(Tick2 src)
    {
        open = pick(open, src.getOpen());
        close = pick(close, src.getClose());
        high = pick(high, src.getHigh());
        low = pick(low, src.getLow());
        volume = pick(volume, src.getVolume());
        // A time mismatch is only logged: the fields are still merged, and this tick keeps its own
        // time.
        if(src.getTime() != 0x7fffffffffffffffL && time != 0x7fffffffffffffffL && src.getTime() != time) {
            logger.err("Attempt to merge different ticks! current time:" + time + " incoming:" + src.getTime());
        }
    }

    public long getOpen()
    {
        return open;
    }

    public void setByKey(String key, long value)
    {
        if("%o".equals(key)) {
            open = value;
        } else
        if("%c".equals(key)) {
            close = value;
        } else
        if("%h".equals(key)) {
            high = value;
        } else
        if("%l".equals(key)) {
            low = value;
        } else
        if("%v".equals(key)) {
            volume = value;
        } else
        if("%t".equals(key)) {
            // Any other key is ignored without notice, and marker has no key.
            time = value;
        }
    }

    public long getTime()
    {
        return time;
    }

    public boolean isTimeSet()
    {
        // Both -1 and Long.MAX_VALUE count as no time here.
        return time != -1L && time != 0x7fffffffffffffffL;
    }

    public long getVolume()
    {
        return volume;
    }

    @Override
    public String toString()
    {
        return "Tick: open=" + open + " close=" + close + " high=" + high + " low=" + low + " vol=" + volume + " time=" + time;
    }

    public static final BaseLogger logger = new BaseLogger("35=w TickData: ");
    public long open;
    public long close;
    public long high;
    public long low;
    public long volume;
    public long time;
    public String marker;
}
