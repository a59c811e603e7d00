/*
 * Stand-in server part (not the product's server): the probability lab's price distributions. An underlying's price at
 * an option expiry (Options' weekly expiries) is lognormal around its last price (Prices) with the chain's volatility;
 * the user's forecast (the chart's changes) shifts its price and scales its volatility.
 */
package standin;

import app.pdf.PdfColumnId;
import app.pdf.PdfStrategyRow;
import fix.tag.FieldTags;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * by PdfChartView.loadChartData and PdfChartActivity.update);
 * "PS" (PdfStrategiesActivity) -> the strategies that the forecast favours, in ROW_ID / ROW_DATA rows (strategies);
 * "PP" (ROW_ID a strategy's row id, SCANNER_TYPE, PdfExpandedRowSubscription's rates request) -> that strategy's
 * return at expiry over the chart's prices, ROW_DATA "return%#price|..." (PdfPerformanceDetailsReply, PdfChartRenderer).
 * With each PU / PM / PC answer goes a "PR" of the underlying's price (PdfRiskReply, the chart's watermark):
 * RISK_LEVEL the last price, RISK_VALUE its change, RISK_LIMIT its change in percent, RISK_UNIT its data's availability.
 */
final class ProbabilityLab {
    private static final int SIZE = 6;
    /** Strike steps on each side of the expected price. */
    private static final int SIDE = 20;
    private static final double SCALE = Math.pow(10, SIZE);
    /** The volatility that 5 px of the chart's vertical drag add (PdfChartView: its MAX_RETURN). */
    private static final double VOLATILITY_STEP = 0.005;
    /** The strategies a PS answer lists, the best first. */
    private static final int STRATEGIES = 10;
    /** The shares one option contract is for. */
    private static final int MULTIPLIER = 100;

    private final Prices prices;
    private Prices.Instrument underlying;
    private String expiry;
    private double volatility = Options.VOLATILITY;
    private double shift;
    /** The densities the user set by dragging bars, by strike. */
    private final Map<String, Double> bars = new HashMap<>();
    /** The last PS answer's strategies by their row id: {side, right, strike, cost} (strategy's arguments). */
    private final Map<String, double[]> listed = new HashMap<>();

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
        if ("PS".equals(m.type)) {
            return underlying == null || expiry == null ? reply : strategies(reply);
        }
        if ("PP".equals(m.type)) {
            return underlying == null || expiry == null ? reply : performance(reply, m.get(FieldTags.ROW_ID, ""), m.get(FieldTags.SCANNER_TYPE));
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

    /** The chart's prices: {the underlying's last price, the years to the expiry, the strikes' step, the first strike}. */
    private double[] grid() {
        double last;
        synchronized (prices) {
            last = underlying.last;
        }
        double t = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry, Options.DAY))) / 365.0;
        double step = niceStep(last * Options.VOLATILITY * Math.sqrt(t) / 5);
        return new double[] {last, t, step, Math.max(step, Math.round((last - SIDE * step) / step) * step)};
    }

    private Fix.Out distribution(Fix.Out reply) {
        double[] grid = grid();
        double last = grid[0], t = grid[1], step = grid[2], first = grid[3];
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

    /**
     * "PS": the single-leg strategies at the chart's strikes (and the stock), each priced at its mean payoff under the
     * market's distribution and ranked by its mean profit under the user's forecast (one contract of 100 shares): rows
     * in ROW_ID / ROW_DATA groups, the header row (id -1) naming the columns (PdfRowsReply.collectRows).
     */
    private Fix.Out strategies(Fix.Out reply) {
        double[] grid = grid();
        double last = grid[0], t = grid[1], step = grid[2], first = grid[3];
        double[] price = new double[2 * SIDE + 1], market = new double[price.length], custom = new double[price.length];
        double marketMass = 0, customMass = 0;
        for (int k = 0; k < price.length; k++) {
            price[k] = first + k * step;
            market[k] = density(price[k], last, Options.VOLATILITY, t);
            Double set = bars.get(Prices.format(price[k]));
            custom[k] = set != null ? set : density(price[k], last + shift, volatility, t);
            marketMass += market[k];
            customMass += custom[k];
        }
        List<Object[]> rows = new ArrayList<>();
        for (int side = 1; side >= -1; side -= 2) {
            rows.add(strategy((side > 0 ? "Buy " : "Sell ") + underlying.symbol, side, 0, 0, price, market, marketMass, custom, customMass));
            for (int k = SIDE / 2; k <= 3 * SIDE / 2; k++) {
                for (int right = 1; right >= -1; right -= 2) {
                    String name = (side > 0 ? "Buy " : "Sell ") + underlying.symbol + " " + Prices.format(price[k]) + (right > 0 ? " Call" : " Put");
                    rows.add(strategy(name, side, right, price[k], price, market, marketMass, custom, customMass));
                }
            }
        }
        rows.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        reply.put(FieldTags.SYMBOL, underlying.symbol).put(FieldTags.USER_SYMBOL, underlying.symbol).put(FieldTags.EXPIRY, expiry)
                .put(FieldTags.ROW_ID, PdfStrategyRow.headerId).put(FieldTags.ROW_DATA, String.join("|", PdfColumnId.strategy.m_key,
                        PdfColumnId.expectedProfit.m_key, PdfColumnId.sharpeRatio.m_key, PdfColumnId.price.m_key,
                        PdfColumnId.maximumReturn.m_key, PdfColumnId.maximumLoss.m_key));
        listed.clear();
        for (int r = 0; r < Math.min(STRATEGIES, rows.size()); r++) {
            Object[] row = rows.get(r);
            listed.put(String.valueOf(r + 1), (double[]) row[6]);
            reply.put(FieldTags.ROW_ID, r + 1).put(FieldTags.ROW_DATA, row[0] + "|" + Prices.format((Double) row[1]) + "|"
                    + Prices.format((Double) row[2]) + "|" + Prices.format((Double) row[3]) + "|" + row[4] + "|" + row[5]);
        }
        return reply;
    }

    /**
     * One strategy: side 1 buys, -1 sells; right 1 a call, -1 a put at the strike, 0 the stock. Its price is the payoff's
     * mean under the market's distribution; {name, the forecast's mean profit, that over its deviation (Sharpe ratio),
     * price, maximum return, maximum loss} per 100 shares, "inf" where the payoff has no bound.
     */
    private static Object[] strategy(String name, int side, int right, double strike, double[] at, double[] market,
            double marketMass, double[] custom, double customMass) {
        double cost = 0, mean = 0, square = 0;
        for (int k = 0; k < at.length; k++) {
            cost += payoff(side, right, strike, at[k]) * market[k] / marketMass;
        }
        double best = payoff(side, right, strike, 0) - cost, worst = best;
        for (int k = 0; k < at.length; k++) {
            double profit = payoff(side, right, strike, at[k]) - cost;
            mean += profit * custom[k] / customMass;
            square += profit * profit * custom[k] / customMass;
            best = Math.max(best, profit);
            worst = Math.min(worst, profit);
        }
        double deviation = Math.sqrt(Math.max(0, square - mean * mean));
        boolean rising = right >= 0; // a call's or the stock's payoff keeps its slope above the last strike
        return new Object[] {name, MULTIPLIER * mean, deviation > 0 ? mean / deviation : 0.0, MULTIPLIER * Math.abs(cost),
                rising && side > 0 ? "inf" : Prices.format(MULTIPLIER * best), rising && side < 0 ? "-inf" : Prices.format(MULTIPLIER * worst),
                new double[] {side, right, strike, cost}};
    }

    /** "PP": a listed strategy's profit at expiry, in percent of its price, at each of the chart's prices. */
    private Fix.Out performance(Fix.Out reply, String id, String scannerType) {
        double[] s = listed.get(id);
        if (s == null) {
            return reply.put(FieldTags.ERROR_TEXT, "No strategy " + id);
        }
        double[] grid = grid();
        StringBuilder points = new StringBuilder();
        for (int k = 0; k <= 2 * SIDE; k++) {
            double at = grid[3] + k * grid[2];
            double profit = payoff((int) s[0], (int) s[1], s[2], at) - s[3];
            points.append(k == 0 ? "" : "|").append(Prices.format(100 * profit / Math.abs(s[3]))).append('#').append(Prices.format(at));
        }
        return reply.put(FieldTags.SYMBOL, underlying.symbol).put(FieldTags.USER_SYMBOL, underlying.symbol).put(FieldTags.EXPIRY, expiry)
                .put(FieldTags.ROW_ID, id).put(FieldTags.SCANNER_TYPE, scannerType).put(FieldTags.ROW_DATA, points.toString());
    }

    /** "PR": the underlying's price now, for the chart's watermark; null while the lab has no underlying. */
    Fix.Out underlyingPrice() {
        if (underlying == null) {
            return null;
        }
        synchronized (prices) {
            return new Fix.Out("PR").put(FieldTags.SYMBOL, underlying.symbol).put(FieldTags.USER_SYMBOL, underlying.symbol)
                    .put(FieldTags.RISK_LEVEL, underlying.last).put(FieldTags.RISK_VALUE, underlying.change())
                    .put(FieldTags.RISK_LIMIT, Prices.format(underlying.changePercent()) + "%").put(FieldTags.RISK_UNIT, "PB");
        }
    }

    /** The payoff at the price x of one share's worth of the strategy (the stock's own price for right 0). */
    private static double payoff(int side, int right, double strike, double x) {
        return side * (right == 0 ? x : Math.max(0, right * (x - strike)));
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
