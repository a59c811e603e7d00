/*
 * Stand-in server part (not the product's server): the option chains of the stand-in's stocks and ETFs, derived from
 * the underlying's price (instruments.txt / Prices): weekly expiries (Fridays; the third of a month is the regular
 * one), strikes around the previous close, call/put quotes from a Black-Scholes value at the underlying's last price.
 */
package standin;

import app.flags.MarketDataField;
import fix.tag.FieldTags;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "OD" (chart2.OptionRequest) by REQUEST_TYPE: E / R (SYMBOL = the underlying's conid@exchange) -> JSON_DATA {"exchanges",
 * "current_exchange", "expirations":[{id, date yyyyMMdd, regular, trading_class}], "current_expiration"}
 * (chart2.ExpirationsResponseHandler); C (EXPIRATION_ID) -> JSON_DATA {"currency", "contracts":[{strike, call, put}]}
 * with call/put the options' conid@exchange (chart2.ContractsResponseHandler); S (SYMBOL = an option, VALUE = contracts)
 * -> the summary of buying it (chart2.SummaryResponseHandler, see summary); P (the same) -> its profit/loss curve (see
 * chart). Errors: SUCCESS false + TEXT (P: RESULT_OK false + ERROR_TEXT).
 * An option's conid names its underlying, expiry, strike and right (see conid), so its quotes are computed on demand.
 */
final class Options {
    static final String EXCHANGE = "SMART";
    private static final int BASE = 200000000;
    /** The conid of the stand-in's first option combo (identify); the k-th combo's is COMBO - k (COMBOS). */
    private static final int COMBO = BASE - 1;
    static final int EXPIRIES = 6;
    /** Strikes per side of the at-the-money strike. */
    private static final int SIDE = 10;
    static final double VOLATILITY = 0.3;
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    /** The options quoted so far, per server (one instrument per conid: a quote's unsubscribe finds it again). */
    private static final Map<Prices, Map<Integer, Prices.Instrument>> QUOTED = new WeakHashMap<>();
    /** The legs of the combos named so far, per server, in the order of their conids (an order keeps its combo's conid). */
    private static final Map<Prices, java.util.List<String>> COMBOS = new WeakHashMap<>();

    private Options() {
    }

    /** The underlyings with a chain: stocks and ETFs (Session sends their records HAS_OPTIONS). */
    static boolean hasChain(Prices.Instrument i) {
        return "STK".equals(i.secType) || "ETF".equals(i.secType);
    }

    static boolean answer(Fix.In m, Prices prices, Consumer<Fix.Out> send) {
        String type = m.get(FieldTags.REQUEST_TYPE);
        if (!"E".equals(type) && !"R".equals(type) && !"C".equals(type) && !"S".equals(type) && !"P".equals(type)
                && !"I".equals(type)) {
            return false;
        }
        Fix.Out reply = Fix.Out.reply("OD", m);
        if ("I".equals(type)) {
            identify(reply, prices, m.groups(FieldTags.SYMBOL.number));
            send.accept(reply);
            return true;
        }
        if ("S".equals(type) || "P".equals(type)) {
            if ("S".equals(type)) {
                summary(reply, prices, m.get(FieldTags.SYMBOL), m.get(FieldTags.VALUE));
            } else {
                chart(reply, prices, m.get(FieldTags.SYMBOL), m.get(FieldTags.VALUE));
            }
            send.accept(reply);
            return true;
        }
        try {
            JSONObject json = "C".equals(type) ? contracts(prices, m.get(FieldTags.EXPIRATION_ID))
                    : expirations(prices.find(m.get(FieldTags.SYMBOL)));
            reply.put(FieldTags.JSON_DATA, json.toString());
        } catch (IllegalArgumentException | JSONException e) {
            reply.put(FieldTags.SUCCESS, false).put(FieldTags.TEXT, e.getMessage());
        }
        send.accept(reply);
        return true;
    }

    /** The Fridays of the next EXPIRIES weeks. */
    static LocalDate expiry(int index) {
        return LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY)).plusWeeks(index);
    }

    private static JSONObject expirations(Prices.Instrument u) throws JSONException {
        if (u == null || !hasChain(u)) {
            throw new IllegalArgumentException("No options for this contract");
        }
        JSONArray expirations = new JSONArray();
        for (int e = 0; e < EXPIRIES; e++) {
            LocalDate day = expiry(e);
            expirations.put(new JSONObject().put("id", u.conid + "_" + e).put("date", day.format(DAY))
                    .put("regular", (day.getDayOfMonth() - 1) / 7 == 2).put("trading_class", ""));
        }
        return new JSONObject().put("exchanges", new JSONArray().put(EXCHANGE)).put("current_exchange", EXCHANGE)
                .put("expirations", expirations).put("current_expiration", u.conid + "_0");
    }

    private static JSONObject contracts(Prices prices, String expirationId) throws JSONException {
        String[] id = expirationId == null ? new String[0] : expirationId.split("_");
        Prices.Instrument u = id.length == 2 ? prices.find(id[0]) : null;
        if (u == null || !hasChain(u)) {
            throw new IllegalArgumentException("Unknown expiration " + expirationId);
        }
        int e = Integer.parseInt(id[1]);
        JSONArray contracts = new JSONArray();
        for (int k = 0; k <= 2 * SIDE; k++) {
            contracts.put(new JSONObject().put("strike", Prices.format(strike(u, k)))
                    .put("call", conid(u, e, k, false) + "@" + EXCHANGE).put("put", conid(u, e, k, true) + "@" + EXCHANGE));
        }
        return new JSONObject().put("currency", u.currency).put("contracts", contracts);
    }

    /** Strike step by price: 1 under 50, 2.5 under 200, else 5. */
    private static double step(Prices.Instrument u) {
        return u.close < 50 ? 1 : u.close < 200 ? 2.5 : 5;
    }

    /** Strike k (0..2*SIDE) around the previous close (fixed for the day, so an option's conid keeps its strike). */
    private static double strike(Prices.Instrument u, int k) {
        double step = step(u);
        return Math.max(step, (Math.round(u.close / step) + k - SIDE) * step);
    }

    /** Whether the conid is an option of the chains that is in the money at its underlying's last price. */
    static boolean inTheMoney(Prices prices, int conid) {
        int rest = conid - BASE;
        if (rest < 0 || find(prices, String.valueOf(conid)) == null) {
            return false;
        }
        Prices.Instrument u = prices.get(100000 + rest / 1000);
        double strike = strike(u, rest % 100 / 2);
        synchronized (prices) {
            return rest % 2 == 1 ? u.last < strike : u.last > strike;
        }
    }

    private static int conid(Prices.Instrument u, int expiry, int k, boolean put) {
        return BASE + (u.conid % 100000) * 1000 + expiry * 100 + k * 2 + (put ? 1 : 0);
    }

    /**
     * "I" (chart2.MessageResponseHandler): the combo of the legs (SYMBOL an option's conid@exchange, VALUE its signed
     * quantity) -> MESSAGE its conidex "combo@SMART;BAG;;leg@SMART/+1,leg@SMART/-1", SYMBOL, EXPIRATION, STRIKE, RIGHT
     * of the first leg; SUCCESS false + TEXT when a leg is not an option of one underlying.
     */
    private static void identify(Fix.Out reply, Prices prices, java.util.List<Fix.In> legs) {
        StringBuilder combo = new StringBuilder();
        Prices.Instrument first = null;
        for (Fix.In leg : legs) {
            Prices.Instrument o = find(prices, leg.get(FieldTags.SYMBOL));
            String ratio = leg.get(FieldTags.VALUE, "1");
            if (o == null || first != null && (o.conid - BASE) / 1000 != (first.conid - BASE) / 1000) {
                reply.put(FieldTags.SUCCESS, false).put(FieldTags.TEXT, "Not an option of the combo's underlying: " + leg);
                return;
            }
            first = first == null ? o : first;
            combo.append(combo.length() == 0 ? "" : ",").append(o.conid).append('@').append(EXCHANGE)
                    .append('/').append(ratio.startsWith("-") ? ratio : "+" + ratio);
        }
        if (first == null) {
            reply.put(FieldTags.SUCCESS, false).put(FieldTags.TEXT, "No legs");
            return;
        }
        String[] parts = first.symbol.split(" "); // underlying, expiry, strike, right
        reply.put(FieldTags.SYMBOL, parts[0]).put(FieldTags.EXPIRATION, parts[1]).put(FieldTags.STRIKE, parts[2])
                .put(FieldTags.RIGHT, parts[3]).put(FieldTags.MESSAGE, comboConid(prices, combo.toString()) + "@" + EXCHANGE + ";BAG;;" + combo);
    }

    /** The conid of the combo of these legs ("leg@SMART/+1,leg@SMART/-1"): the one it got when first named. */
    private static int comboConid(Prices prices, String legs) {
        synchronized (COMBOS) {
            java.util.List<String> named = COMBOS.computeIfAbsent(prices, p -> new java.util.ArrayList<>());
            if (!named.contains(legs)) {
                named.add(legs);
            }
            return COMBO - named.indexOf(legs);
        }
    }

    /**
     * The combo of a conidex "combo;BAG;;leg/+1,leg/-1" (identify) quoted as the sum of its legs: each leg's price
     * times its ratio, bought at the ask and sold at the bid; null if it is not one.
     */
    static Prices.Instrument combo(Prices prices, String conidEx) {
        // a record kept under its opener's suffix ("...:0", Control.findRecord) asks with it after the legs
        String[] parts = conidEx.replaceFirst(":\\d+$", "").split(";", -1);
        if (parts.length < 4 || !"BAG".equals(parts[1]) || parts[3].isEmpty()) {
            return null;
        }
        double last = 0, bid = 0, ask = 0;
        String currency = null;
        StringBuilder symbol = new StringBuilder();
        for (String leg : parts[3].split(",")) {
            Prices.Instrument o = find(prices, leg.split("/")[0]);
            int ratio = Integer.parseInt(leg.split("/")[1].replace("+", ""));
            if (o == null) {
                return null;
            }
            currency = o.currency;
            last += ratio * o.last;
            bid += ratio * (ratio > 0 ? o.bid : o.ask);
            ask += ratio * (ratio > 0 ? o.ask : o.bid);
            symbol.append(symbol.length() == 0 ? "" : ", ").append(ratio > 0 ? "+" : "").append(ratio).append(' ').append(o.symbol);
        }
        Prices.Instrument c = new Prices.Instrument(comboConid(prices, parts[3]), symbol.toString(), "BAG", EXCHANGE,
                currency, symbol.toString(), Math.round(last * 100) / 100.0, 0.01);
        c.legs = parts[3];
        c.bid = Math.round(bid * 100) / 100.0;
        c.ask = Math.round(ask * 100) / 100.0;
        return c;
    }

    /** The option of an option conid (conid, conid@exchange, conid;;;) with its quote at the underlying's last; else null. */
    static Prices.Instrument find(Prices prices, String conidEx) {
        if (conidEx != null && conidEx.contains("/")) {
            return combo(prices, conidEx);
        }
        int conid;
        try {
            conid = Integer.parseInt(conidEx == null ? "" : conidEx.split("[@;]")[0].trim()); // conid@exchange or a one-leg "conid;;;"
        } catch (NumberFormatException e) {
            return null;
        }
        int rest = conid - BASE;
        if (rest < 0) { // a combo named before (identify): by its legs
            String legs;
            synchronized (COMBOS) {
                java.util.List<String> named = COMBOS.get(prices);
                legs = named == null || COMBO - conid < 0 || COMBO - conid >= named.size() ? null : named.get(COMBO - conid);
            }
            return legs == null ? null : combo(prices, conid + "@" + EXCHANGE + ";BAG;;" + legs);
        }
        Prices.Instrument u = prices.get(100000 + rest / 1000);
        int e = rest % 1000 / 100;
        int k = rest % 100 / 2;
        if (u == null || !hasChain(u) || e >= EXPIRIES || k > 2 * SIDE) {
            return null;
        }
        boolean put = rest % 2 == 1;
        LocalDate day = expiry(e);
        double strike = strike(u, k);
        double price;
        synchronized (prices) {
            price = value(u.last, strike, Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), day)) / 365.0, put);
        }
        String symbol = u.symbol + " " + day.format(DAY) + " " + Prices.format(strike) + (put ? " P" : " C");
        double last = Math.max(0.01, Math.round(price * 100) / 100.0);
        Prices.Instrument o;
        synchronized (QUOTED) { // the first quote's value stands as the close (today's change is measured from it)
            o = QUOTED.computeIfAbsent(prices, p -> new HashMap<>()).computeIfAbsent(conid, c -> new Prices.Instrument(c,
                    symbol, "OPT", EXCHANGE, u.currency, u.name + (put ? " Put" : " Call"), last, 0.01));
        }
        o.last = last;
        o.expiry = day.format(DAY);
        o.bid = Math.max(0.01, o.last - 0.05);
        o.ask = o.last + 0.05;
        o.bidSize = 10;
        o.askSize = 10;
        return o;
    }

    /** A quoted option by its symbol (an exit strategy's orders name it so: "ACME 20261218 125.00 C"); null if none. */
    static Prices.Instrument bySymbol(Prices prices, String symbol) {
        Integer conid = null;
        synchronized (QUOTED) {
            for (Prices.Instrument o : QUOTED.getOrDefault(prices, new HashMap<>()).values()) {
                if (o.symbol.equalsIgnoreCase(symbol)) conid = o.conid;
            }
        }
        return conid == null ? null : prices.get(conid); // at its current price
    }

    /**
     * The chain's Break even column (BreakEvenColumn) of an option's quote: BREAK_EVEN_ASK / BREAK_EVEN_BID the strike
     * +/- the premium at the ask / bid, BREAK_EVEN_DETAILS the underlying's move to the ask's break-even ("+2.31%");
     * null for any other field or contract.
     */
    static String breakEven(Prices prices, Prices.Instrument o, Integer field) {
        int rest = o.conid - BASE;
        boolean ask = MarketDataField.BREAK_EVEN_ASK.equals(field) || MarketDataField.BREAK_EVEN_DETAILS.equals(field);
        if (!"OPT".equals(o.secType) || !(ask || MarketDataField.BREAK_EVEN_BID.equals(field))) {
            return null;
        }
        Prices.Instrument u = prices.get(100000 + rest / 1000);
        double premium = ask ? o.ask : o.bid;
        double breakEven = rest % 2 == 1 ? strike(u, rest % 100 / 2) - premium : strike(u, rest % 100 / 2) + premium;
        if (!MarketDataField.BREAK_EVEN_DETAILS.equals(field)) {
            return Prices.format(breakEven);
        }
        double move = 100 * (breakEven / u.last - 1);
        return (move >= 0 ? "+" : "") + String.format(java.util.Locale.ROOT, "%.2f%%", move);
    }

    /**
     * An option's greeks (contract details' greeks section, ImpactOptionGreekView): DELTA, GAMMA, THETA (a day) and
     * VEGA (a volatility point) of the Black-Scholes value (see value); null for any other field or contract.
     */
    static String greek(Prices prices, Prices.Instrument o, Integer field) {
        boolean delta = MarketDataField.DELTA.equals(field), gamma = MarketDataField.GAMMA.equals(field);
        boolean theta = MarketDataField.THETA.equals(field);
        if (!"OPT".equals(o.secType) || !(delta || gamma || theta || MarketDataField.VEGA.equals(field))) {
            return null;
        }
        int rest = o.conid - BASE;
        Prices.Instrument u = prices.get(100000 + rest / 1000);
        double t = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), expiry(rest % 1000 / 100))) / 365.0;
        double v = VOLATILITY * Math.sqrt(t);
        double d1 = (Math.log(u.last / strike(u, rest % 100 / 2)) + v * v / 2) / v;
        double density = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
        double greek = delta ? cdf(d1) - rest % 2 : gamma ? density / (u.last * v)
                : theta ? -u.last * density * VOLATILITY / (2 * Math.sqrt(t)) / 365 : u.last * density * Math.sqrt(t) / 100;
        return String.format(java.util.Locale.ROOT, "%.4f", greek);
    }

    /**
     * "S" (ImpactOptPerfDetailFragment's summary) of buying VALUE contracts (100 shares each) of the option SYMBOL at its
     * ask: MAX_LOSS the premium paid, MAX_RETURN unlimited (call) or strike less premium (put), BREAK_EVEN_VALUES
     * strike +/- premium, PROBABILITY of ending beyond the break-even (the same lognormal model as the quotes).
     */
    private static void summary(Fix.Out reply, Prices prices, String symbol, String value) {
        if (symbol != null && symbol.contains("/") && legs(prices, symbol) != null) {
            comboSummary(reply, prices, legs(prices, symbol), value);
            return;
        }
        Prices.Instrument o = find(prices, symbol);
        if (o == null) {
            reply.put(FieldTags.SUCCESS, false).put(FieldTags.TEXT, "Unknown option " + symbol);
            return;
        }
        int rest = o.conid - BASE;
        Prices.Instrument u = prices.get(100000 + rest / 1000);
        boolean put = rest % 2 == 1;
        double strike = strike(u, rest % 100 / 2);
        double t = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), expiry(rest % 1000 / 100))) / 365.0;
        double size = 100 * (value == null || value.isEmpty() ? 1 : Double.parseDouble(value));
        double breakEven = put ? strike - o.ask : strike + o.ask;
        double v = VOLATILITY * Math.sqrt(t);
        double beyond;
        synchronized (prices) {
            beyond = cdf((Math.log(u.last / breakEven) - v * v / 2) / v); // P(price at expiry > break-even)
        }
        reply.put(FieldTags.MAX_LOSS, Prices.format(o.ask * size));
        reply.put(FieldTags.MAX_RETURN, put ? Prices.format((strike - o.ask) * size) : "Unlimited");
        reply.put(FieldTags.BREAK_EVEN_VALUES, Prices.format(breakEven));
        reply.put(FieldTags.PROBABILITY, Math.round(100 * (put ? 1 - beyond : beyond)) + "%");
    }

    /**
     * "P" (ImpactOptPerfDetailFragment's chart, chart2.PerformanceChartHandler) of buying VALUE contracts of the option
     * SYMBOL at its ask: SERIES_JSON {"series":[{x: the underlying's price at expiry, y: the profit/loss}],
     * "targetExpiration"} over the strike +/- 25%, in 41 steps.
     */
    private static void chart(Fix.Out reply, Prices prices, String symbol, String value) {
        Map<Prices.Instrument, Integer> legs = legs(prices, symbol);
        if (legs == null) {
            reply.put(FieldTags.RESULT_OK, false).put(FieldTags.ERROR_TEXT, "Unknown option " + symbol);
            return;
        }
        int rest = legs.keySet().iterator().next().conid - BASE;
        double strike = strike(prices.get(100000 + rest / 1000), rest % 100 / 2);
        double size = 100 * (value == null || value.isEmpty() ? 1 : Double.parseDouble(value));
        JSONArray series = new JSONArray();
        try {
            for (int k = 0; k <= 40; k++) {
                double x = Math.round(strike * (75 + 1.25 * k)) / 100.0;
                series.put(new JSONObject().put("x", x).put("y", Math.round(payoff(legs, prices, x) * size * 100) / 100.0));
            }
            reply.put(FieldTags.SERIES_JSON, new JSONObject().put("series", series)
                    .put("targetExpiration", expiry(rest % 1000 / 100).format(DAY)).toString());
        } catch (JSONException e) {
            reply.put(FieldTags.RESULT_OK, false).put(FieldTags.ERROR_TEXT, e.getMessage());
        }
    }

    /** The legs {option: ratio} of an option (one, bought) or of a combo's conidex (identify); null if one is unknown. */
    static Map<Prices.Instrument, Integer> legs(Prices prices, String symbol) {
        Map<Prices.Instrument, Integer> legs = new java.util.LinkedHashMap<>();
        if (symbol != null && symbol.contains("/")) {
            String[] parts = symbol.split(";", -1);
            for (String leg : parts[parts.length - 1].split(",")) {
                legs.put(find(prices, leg.split("/")[0]), Integer.parseInt(leg.split("/")[1].replace("+", "")));
            }
        } else {
            legs.put(find(prices, symbol), 1);
        }
        return legs.containsKey(null) ? null : legs;
    }

    /** The profit/loss a share at expiry of the legs at the underlying's price x: bought at the ask, sold at the bid. */
    private static double payoff(Map<Prices.Instrument, Integer> legs, Prices prices, double x) {
        double y = 0;
        for (Map.Entry<Prices.Instrument, Integer> leg : legs.entrySet()) {
            int rest = leg.getKey().conid - BASE;
            double strike = strike(prices.get(100000 + rest / 1000), rest % 100 / 2);
            double pay = Math.max(0, rest % 2 == 1 ? strike - x : x - strike);
            y += leg.getValue() * (pay - (leg.getValue() > 0 ? leg.getKey().ask : leg.getKey().bid));
        }
        return y;
    }

    /**
     * "S" of a combo (its conidex, identify) from its profit/loss at expiry over the first leg's strike +/- 25% (as
     * chart): MAX_LOSS the lowest, MAX_RETURN the highest (unlimited when it still rises at the top), BREAK_EVEN_VALUES
     * where it turns to a profit, PROBABILITY of ending in a profit (the quotes' lognormal model).
     */
    private static void comboSummary(Fix.Out reply, Prices prices, Map<Prices.Instrument, Integer> legs, String value) {
        int rest = legs.keySet().iterator().next().conid - BASE;
        Prices.Instrument u = prices.get(100000 + rest / 1000);
        double strike = strike(u, rest % 100 / 2);
        double v = VOLATILITY * Math.sqrt(Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), expiry(rest % 1000 / 100))) / 365.0);
        double size = 100 * (value == null || value.isEmpty() ? 1 : Double.parseDouble(value));
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, below = 0, profit = 0, last;
        synchronized (prices) {
            last = u.last;
        }
        String breakEven = null;
        double previous = Double.NaN, previousX = 0;
        for (int k = 0; k <= 40; k++) {
            double x = strike * (75 + 1.25 * k) / 100, y = payoff(legs, prices, x);
            double p = cdf((Math.log(x / last) + v * v / 2) / v); // P(price at expiry < x)
            if (k == 0 ? y > 0 : (y + previous) / 2 > 0) profit += p - below;
            if (k > 0 && breakEven == null && previous <= 0 && y > 0) {
                breakEven = Prices.format(Math.round((previousX + (x - previousX) * -previous / (y - previous)) * 100) / 100.0);
            }
            min = Math.min(min, y);
            max = Math.max(max, y);
            previous = y;
            previousX = x;
            below = p;
        }
        if (previous > 0) profit += 1 - below;
        reply.put(FieldTags.MAX_LOSS, Prices.format(Math.max(0, -min) * size));
        reply.put(FieldTags.MAX_RETURN, payoff(legs, prices, strike * 2) > max ? "Unlimited" : Prices.format(max * size));
        reply.put(FieldTags.BREAK_EVEN_VALUES, breakEven == null ? "" : breakEven);
        reply.put(FieldTags.PROBABILITY, Math.round(100 * profit) + "%");
    }

    /** Black-Scholes value (no rates, no dividends) of a call or put: spot s, strike x, t years. */
    static double value(double s, double x, double t, boolean put) {
        double v = VOLATILITY * Math.sqrt(t);
        double d1 = (Math.log(s / x) + v * v / 2) / v;
        double call = s * cdf(d1) - x * cdf(d1 - v);
        return put ? call - s + x : call;
    }

    /** The standard normal distribution function (Abramowitz-Stegun 26.2.17). */
    private static double cdf(double z) {
        double t = 1 / (1 + 0.2316419 * Math.abs(z));
        double p = Math.exp(-z * z / 2) / Math.sqrt(2 * Math.PI)
                * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return z >= 0 ? 1 - p : p;
    }
}
