package standin;

import fix.tag.FieldTags;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the trading server (stubs/ only): the bars of a history reply ("w"), in the form the app's
 * history.TimeSeriesInfo / TimeSeriesData read them: NAME the series' start time ("yyyyMMdd HH:mm:ss" UTC),
 * COUNT the factor prices are scaled by, DURATION the bar length (s), RANGE_END the points "o/c/h/l/t;..." (prices
 * times the factor, t in minutes from the start; the series "#price%b/%t#a": %b = open, close, high, low, then %t).
 */
final class History {
    /** Prices go as whole hundredths. */
    static final int FACTOR = 100;

    private History() {
    }

    /** Puts the bars (Prices.bars: time s, open, high, low, close, volume) into the reply. */
    static void putBars(Fix.Out reply, List<double[]> bars, int barSeconds) {
        long start = (long) bars.get(0)[0];
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder points = new StringBuilder();
        for (double[] b : bars) {
            points.append(scaled(b[1])).append('/').append(scaled(b[4])).append('/').append(scaled(b[2])).append('/')
                    .append(scaled(b[3])).append('/').append(((long) b[0] - start) / 60).append(';');
        }
        reply.put(FieldTags.NAME, utc.format(new Date(start * 1000L)));
        reply.put(FieldTags.COUNT, FACTOR);
        reply.put(FieldTags.DURATION, (long) barSeconds);
        reply.put(FieldTags.RANGE_END, points.toString());
    }

    private static long scaled(double price) {
        return Math.round(price * FACTOR);
    }
}
