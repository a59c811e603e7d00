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
 * times the factor, t in minutes from the start) in the order the series names them (TimeSeriesRequest.buildRequestKey,
 * "#price%b/%v/%t#a": %b = open, close, high, low; %c the close; %v the volume; %t the time).
 */
final class History {
    /** Prices go as whole hundredths. */
    static final int FACTOR = 100;

    private History() {
    }

    /** Puts the bars (Prices.bars: time s, open, high, low, close, volume) into the reply, as the series asks for them. */
    static void putBars(Fix.Out reply, List<double[]> bars, int barSeconds, String series) {
        long start = (long) bars.get(0)[0];
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        int at = series == null ? -1 : series.indexOf('%');
        String[] formats = (at < 0 ? "%b/%t" : series.substring(at, series.indexOf('#', at) < 0 ? series.length() : series.indexOf('#', at))).split("/");
        StringBuilder points = new StringBuilder();
        for (double[] b : bars) {
            StringBuilder point = new StringBuilder();
            for (String format : formats) {
                if ("%b".equals(format)) {
                    point.append(scaled(b[1])).append('/').append(scaled(b[4])).append('/').append(scaled(b[2])).append('/').append(scaled(b[3]));
                } else if ("%c".equals(format)) {
                    point.append(scaled(b[4]));
                } else if ("%v".equals(format)) {
                    point.append((long) b[5]);
                } else if ("%t".equals(format)) {
                    point.append(((long) b[0] - start) / 60);
                }
                point.append('/');
            }
            points.append(point, 0, point.length() - 1).append(';');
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
