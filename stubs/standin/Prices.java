/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the instruments of the
 * stand-in back end (read from instruments.txt) and their prices, which move by a seeded random
 * walk; quote fields, daily figures and history bars come from them.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** The instruments and their moving prices. */
final class Prices {

    /** One instrument of the data file and its current market. */
    static final class Instrument {
        final int conid;
        final String symbol;
        final String secType;
        final String exchange;
        final String currency;
        final String name;
        final double tick;
        /** The industry of the industry search (optional ninth column; "" when none). */
        String industry = "";
        /** A fund's family: the conid of its family's lead fund (FUND: optional tenth column; 0 when none). */
        int family;
        /** A future's or an option's expiry, yyyyMMdd (FUT: tenth column; OPT: Options; null when none). */
        String expiry;
        double last;
        double bid;
        double ask;
        double open;
        double high;
        double low;
        /** The previous session's close: change is measured from it. */
        final double close;
        long volume;
        int bidSize;
        int askSize;
        int lastSize;

        /** A combo's legs "leg@SMART/+1,leg@SMART/-1" (Options.combo); null for one contract. */
        String legs;

        /** The units one contract stands for: an option's (or an option combo's) 100 shares, else 1 (value, P&L and cash use it). */
        double multiplier() {
            return "OPT".equals(secType) || "BAG".equals(secType) ? 100 : 1;
        }

        Instrument(int conid, String symbol, String secType, String exchange, String currency, String name,
                   double price, double tick) {
            this.conid = conid;
            this.symbol = symbol;
            this.secType = secType;
            this.exchange = exchange;
            this.currency = currency;
            this.name = name;
            this.tick = tick;
            this.close = price;
            this.last = price;
            this.open = price;
            this.high = price;
            this.low = price;
        }

        /** The app's contract key "conid@exchange". */
        String conidEx() {
            return conid + "@" + exchange;
        }

        double change() {
            return round(last - close, tick);
        }

        double changePercent() {
            return Math.round((last - close) / close * 10000.0) / 100.0;
        }
    }

    private final Map<Integer, Instrument> byConid = new LinkedHashMap<>();
    private final Random random;

    Prices(long seed) {
        random = new Random(seed);
    }

    /** Reads "conid|symbol|secType|exchange|currency|name|price|tick" lines; '#' starts a comment. */
    static Prices load(InputStream data, long seed) throws IOException {
        Prices prices = new Prices(seed);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] p = line.split("\\|");
                if (p.length < 8) {
                    throw new IOException("bad instrument line: " + line);
                }
                Instrument i = new Instrument(Integer.parseInt(p[0].trim()), p[1].trim(), p[2].trim(), p[3].trim(),
                        p[4].trim(), p[5].trim(), Double.parseDouble(p[6].trim()), Double.parseDouble(p[7].trim()));
                if (p.length > 8) {
                    i.industry = p[8].trim();
                }
                if (p.length > 9 && !p[9].trim().isEmpty()) {
                    if ("FUT".equals(i.secType)) {
                        i.expiry = p[9].trim();
                    } else {
                        i.family = Integer.parseInt(p[9].trim());
                    }
                }
                prices.byConid.put(i.conid, i);
                prices.quote(i);
            }
        }
        return prices;
    }

    synchronized List<Instrument> all() {
        return new ArrayList<>(byConid.values());
    }

    synchronized Instrument get(int conid) {
        return byConid.containsKey(conid) ? byConid.get(conid) : Options.find(this, String.valueOf(conid)); // an option: Options
    }

    /** The instrument named by "conid", "conid@exchange" or "conid@exchange@..."; null if none. */
    synchronized Instrument find(String conidEx) {
        if (conidEx == null || conidEx.isEmpty()) {
            return null;
        }
        String head = conidEx;
        int at = head.indexOf('@');
        if (at >= 0) {
            head = head.substring(0, at);
        }
        try {
            return get(Integer.parseInt(head.trim()));
        } catch (NumberFormatException e) {
            return bySymbol(conidEx);
        }
    }

    synchronized Instrument bySymbol(String symbol) {
        for (Instrument i : byConid.values()) {
            if (i.symbol.equalsIgnoreCase(symbol)) {
                return i;
            }
        }
        return null;
    }

    /** Instruments whose symbol starts with the text or whose name contains it. */
    synchronized List<Instrument> search(String text, String secType) {
        List<Instrument> out = new ArrayList<>();
        String t = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        for (Instrument i : byConid.values()) {
            boolean match = i.symbol.toUpperCase(Locale.ROOT).startsWith(t)
                    || (!t.isEmpty() && i.name.toUpperCase(Locale.ROOT).contains(t));
            if (match && (secType == null || secType.isEmpty() || secType.equalsIgnoreCase(i.secType))) {
                out.add(i);
            }
        }
        return out;
    }

    /** One step of the random walk for every instrument: last moves by a few ticks, trades add volume. */
    synchronized void step() {
        for (Instrument i : byConid.values()) {
            int ticks = (int) Math.round(random.nextGaussian() * 2);
            i.last = Math.max(i.tick, round(i.last + ticks * i.tick, i.tick));
            i.lastSize = 1 + random.nextInt(5) * 100;
            i.volume += i.lastSize;
            i.high = Math.max(i.high, i.last);
            i.low = Math.min(i.low, i.last);
            quote(i);
        }
    }

    private void quote(Instrument i) {
        int spread = 1 + random.nextInt(3);
        i.bid = round(i.last - i.tick * (spread / 2 + random.nextInt(2)), i.tick);
        i.ask = round(i.bid + spread * i.tick, i.tick);
        if (i.bid <= 0) {
            i.bid = i.tick;
            i.ask = i.bid + spread * i.tick;
        }
        i.bidSize = 100 * (1 + random.nextInt(20));
        i.askSize = 100 * (1 + random.nextInt(20));
    }

    /**
     * History bars ending now: count bars of barSeconds each, walked backwards from the current
     * price with a generator seeded by the contract (the same request gives the same history).
     * Each bar: {time (epoch s), open, high, low, close, volume}.
     */
    synchronized List<double[]> bars(Instrument i, int count, int barSeconds) {
        Random r = new Random(i.conid * 31L + barSeconds);
        List<double[]> out = new ArrayList<>();
        long end = System.currentTimeMillis() / 1000L / barSeconds * barSeconds;
        double closePrice = i.last;
        for (int k = 0; k < count; k++) {
            double openPrice = Math.max(i.tick, round(closePrice - r.nextGaussian() * 4 * i.tick, i.tick));
            double hi = round(Math.max(openPrice, closePrice) + r.nextInt(4) * i.tick, i.tick);
            double lo = Math.max(i.tick, round(Math.min(openPrice, closePrice) - r.nextInt(4) * i.tick, i.tick));
            out.add(0, new double[]{end - (long) k * barSeconds, openPrice, hi, lo, closePrice, 100 * (1 + r.nextInt(500))});
            closePrice = openPrice;
        }
        return out;
    }

    /** The 52-week {low, high}: today's range and the year's daily history bars (those the chart draws). */
    synchronized double[] yearRange(Instrument i) {
        double lo = i.low;
        double hi = i.high;
        for (double[] b : bars(i, 260, 86400)) {
            hi = Math.max(hi, b[2]);
            lo = Math.min(lo, b[3]);
        }
        return new double[] {lo, hi};
    }

    static double round(double v, double tick) {
        return Math.round(v / tick) * tick;
    }

    /** A price as text with up to 4 decimals (no exponent, no trailing zeros beyond 2). */
    static String format(double v) {
        if (Math.abs(v) < 0.00005) {
            v = 0.0;
        }
        String s = String.format(Locale.ROOT, "%.4f", v);
        while (s.endsWith("0") && s.indexOf('.') >= 0 && s.length() - s.indexOf('.') > 3) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
