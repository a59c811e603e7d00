/*
 * Stand-in server part (not the product's server): the probability lab's price distributions. An underlying's price at
 * an option expiry (Options' weekly expiries) is lognormal around its last price (Prices) with the chain's volatility;
 * the user's forecast (the chart's changes) shifts its price and scales its volatility.
 */
package standin;

import fix.tag.FieldTags;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One session's lab (app.pdf.PdfManager's requests; replies carry the underlying in SYMBOL and the expiry in EXPIRY,
 * which its isMismatch compares with the request's):
 * "PU" (SYMBOL the typed symbol) -> SYMBOL / USER_SYMBOL the underlying, CONTRACT_INFO, EXPIRY_LIST "yyyyMMdd#dr,..."
 * (d: the default, the first; r: a regular, monthly one) (PdfContractChangeReply; a symbol without options gets
 * ERROR_FIELD and its MESSAGE_FIELD, which the lab shows);
 * "PM" (SYMBOL, EXPIRY, RESET) and "PC" (CHART_VALUE: "vol:x", "shift:x", "vol:x|shift:y", "bar:strike#value",
 * "reset") -> ACTION the bars "strike|market|custom|cumulative" (densities per unit of price and the market's
 * cumulative probability, times 10^SIZE), PRICE the strikes' step, MAX_RETURN a drag step of volatility, SHARPE_RATIO /
 * PROB_PROFIT the market's expected price and volatility, PROB_MAX_LOSS / MAX_LOSS the forecast's (PdfMarketData, read
 * by PdfChartView.loadChartData and PdfChartActivity.update).
 */
final class ProbabilityLab {
    private static final int SIZE = 6;
    /** Strike steps on each side of the expected price. */
    private static final int SIDE = 20;
    private static final double SCALE = Math.pow(10, SIZE);
    /** The volatility that 5 px of the chart's vertical drag add (PdfChartView: its MAX_RETURN). */
    private static final double VOLATILITY_STEP = 0.005;

    private final Prices prices;
    private Prices.Instrument underlying;
    private String expiry;
    private double volatility = Options.VOLATILITY;
    private double shift;
    /** The densities the user set by dragging bars, by strike. */
    private final Map<String, Double> bars = new HashMap<>();

    ProbabilityLab(Prices prices) {
        this.prices = prices;
    }

    Fix.Out answer(Fix.In m) {
        Fix.Out reply = Fix.Out.reply(m.type, m);
        if ("PU".equals(m.type)) {
            String symbol = m.get(FieldTags.SYMBOL, "");
            underlying = prices.bySymbol(symbol.trim());
            expiry = null;
            reset();
            if (underlying == null || !Options.hasChain(underlying)) {
                underlying = null;
                return reply.put(FieldTags.SYMBOL, symbol).put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "No options for " + symbol);
            }
            StringBuilder list = new StringBuilder();
            for (int e = 0; e < Options.EXPIRIES; e++) {
                LocalDate day = Options.expiry(e);
                list.append(e == 0 ? "" : ",").append(day.format(Options.DAY)).append(e == 0 || (day.getDayOfMonth() - 1) / 7 == 2 ? "#" : "")
                        .append(e == 0 ? "d" : "").append((day.getDayOfMonth() - 1) / 7 == 2 ? "r" : "");
            }
            return reply.put(FieldTags.SYMBOL, underlying.symbol).put(FieldTags.USER_SYMBOL, underlying.symbol)
                    .put(FieldTags.CONTRACT_INFO, "stock=true").put(FieldTags.EXPIRY_LIST, list.toString());
        }
        if ("PM".equals(m.type)) {
            expiry = m.get(FieldTags.EXPIRY);
            if (m.get(FieldTags.RESET) != null) {
                reset();
            }
        } else {
            change(m.get(FieldTags.CHART_VALUE, ""));
        }
        return underlying == null || expiry == null ? reply : distribution(reply);
    }

    private void reset() {
        volatility = Options.VOLATILITY;
        shift = 0;
        bars.clear();
    }

    /** Applies one of the chart's changes (pdf.PdfChartUserChanges) to the forecast. */
    private void change(String value) {
        if ("reset".equals(value)) {
            reset();
            return;
        }
        for (String part : value.split("\\|")) {
            String[] kv = part.split(":", 2);
            try {
                if ("vol".equals(kv[0])) {
                    volatility = Math.max(0.01, volatility + Double.parseDouble(kv[1]));
                } else if ("shift".equals(kv[0])) {
                    shift += Double.parseDouble(kv[1]);
                } else if ("bar".equals(kv[0])) {
                    String[] bar = kv[1].split("#");
                    bars.put(Prices.format(Double.parseDouble(bar[0])), Double.parseDouble(bar[1]));
                }
            } catch (RuntimeException e) {
                // an unreadable change leaves the forecast as it was
            }
        }
    }

    private Fix.Out distribution(Fix.Out reply) {
        double last;
        synchronized (prices) {
            last = underlying.last;
        }
        LocalDate day = LocalDate.parse(expiry, Options.DAY);
        double t = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), day)) / 365.0;
        double sd = last * Options.VOLATILITY * Math.sqrt(t);
        double step = niceStep(sd / 5);
        double first = Math.max(step, Math.round((last - SIDE * step) / step) * step);
        StringBuilder out = new StringBuilder();
        double cumulative = 0;
        double customMean = 0;
        double customMass = 0;
        for (int k = 0; k <= 2 * SIDE; k++) {
            double strike = first + k * step;
            double market = density(strike, last, Options.VOLATILITY, t);
            Double set = bars.get(Prices.format(strike));
            double custom = set != null ? set : density(strike, last + shift, volatility, t);
            cumulative += market * step;
            customMean += strike * custom * step;
            customMass += custom * step;
            out.append(k == 0 ? "" : " ").append(Prices.format(strike)).append('|').append(Math.round(market * SCALE))
                    .append('|').append(custom(custom)).append('|').append(Math.round(cumulative * SCALE));
        }
        reply.put(FieldTags.SYMBOL, underlying.symbol).put(FieldTags.USER_SYMBOL, underlying.symbol).put(FieldTags.EXPIRY, expiry)
                .put(FieldTags.ACTION, out.toString()).put(FieldTags.SIZE, SIZE).put(FieldTags.PRICE, step)
                .put(FieldTags.MAX_RETURN, VOLATILITY_STEP).put(FieldTags.SHARPE_RATIO, last).put(FieldTags.PROB_PROFIT, Options.VOLATILITY);
        if (changed()) {
            reply.put(FieldTags.PROB_MAX_LOSS, customMass > 0 ? customMean / customMass : last + shift).put(FieldTags.MAX_LOSS, volatility);
        }
        return reply;
    }

    private boolean changed() {
        return shift != 0 || volatility != Options.VOLATILITY || !bars.isEmpty();
    }

    /** The forecast's column: empty while the user has changed nothing. */
    private String custom(double density) {
        return changed() ? String.valueOf(Math.round(density * SCALE)) : "";
    }

    /** The lognormal density at price x of a price now at s (no drift: its mean stays s). */
    static double density(double x, double s, double volatility, double t) {
        double v = volatility * Math.sqrt(t);
        double z = (Math.log(x / s) + v * v / 2) / v;
        return Math.exp(-z * z / 2) / (x * v * Math.sqrt(2 * Math.PI));
    }

    /** 1, 2 or 5 times a power of ten, at least the raw step. */
    private static double niceStep(double raw) {
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double f : new double[] {1, 2, 5, 10}) {
            if (f * power >= raw) {
                return Double.parseDouble(String.format(Locale.ROOT, "%.10f", f * power));
            }
        }
        return 10 * power;
    }
}
