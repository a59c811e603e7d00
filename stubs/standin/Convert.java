/*
 * Stand-in server part (not the product's server): currency conversion (app.currency, the converter screens),
 * answering the app's cash balances "CP", currency pairs and exchange rates "CU" and order size increments "CI".
 * A conversion itself is an FX order (Session's "d") on a CASH instrument of instruments.txt (BASE.QUOTE, quoted
 * in the account currency): its fill moves the account cash and the position in the pair (Book), which is the
 * balance of the base currency. Closing currency balances ("CL" REQUEST_TYPE C, app.activity.fxconversion): a preview
 * prompt "R" (SUB_TYPE/RESPONSE_TYPE B, CONVERSION_DATA), whose answer "R" (REQUEST_ID the account, OPTIONS the sell
 * currency; the buy currency = the sheet cancelled) closes each balance by a market order on its pair; "CL" RESPONSE_TYPE
 * C tells the app.
 */
package standin;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Convert {

    private Convert() {
    }

    /** The account's balance per currency: its cash in the account currency, each CASH position in its base currency. */
    static Map<String, Double> balances(Book book, Prices prices, String account) {
        Map<String, Double> out = new LinkedHashMap<>();
        Book.Account a = book.account(account);
        synchronized (book) {
            out.put(a.currency, a.cash);
            for (Book.Position p : a.positions.values()) {
                Prices.Instrument i = prices.get(p.conid);
                if (i != null && "CASH".equals(i.secType) && p.quantity != 0) {
                    out.merge(i.symbol.split("\\.")[0], p.quantity, Double::sum);
                }
            }
        }
        return out;
    }

    /** "CP" cash positions (CashBalance.parse): rows SYMBOL, AMOUNT, FLAGGED "B" on the account currency; a full update. */
    static Fix.Out cash(Fix.In m, Book book, Prices prices, String account) {
        Fix.Out reply = Fix.Out.reply("CP", m).put(FieldTags.SUBSCRIPTION_ID, m.requestId());
        String base = book.account(account).currency;
        for (Map.Entry<String, Double> e : balances(book, prices, account).entrySet()) {
            reply.put(FieldTags.SYMBOL, e.getKey()).put(FieldTags.AMOUNT, e.getValue())
                    .put(FieldTags.FLAGGED, e.getKey().equals(base) ? "B" : null);
        }
        return reply;
    }

    /**
     * "CU": with SYMBOL and QUOTE the rate of base in quote (ExchangeRateRequest: RATE, from the pair or its inverse);
     * else the currencies asked for (CURRENCY, comma-joined; none: the account currency) as CURRENCY rows and every
     * pair involving one of them as SYMBOL "BASE.QUOTE" + CONID_EX rows (AvailableCurrenciesRequest).
     */
    static Fix.Out currencies(Fix.In m, Prices prices, String accountCurrency) {
        Fix.Out reply = Fix.Out.reply("CU", m);
        String base = m.get(FieldTags.SYMBOL);
        String quote = m.get(FieldTags.QUOTE);
        if (base != null && quote != null) {
            Prices.Instrument direct = pair(prices, base + "." + quote);
            Prices.Instrument inverse = pair(prices, quote + "." + base);
            if (direct == null && inverse == null) {
                return reply.put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "No pair " + base + "." + quote);
            }
            synchronized (prices) {
                return reply.put(FieldTags.RATE, direct != null ? direct.last : 1.0 / inverse.last);
            }
        }
        List<String> keys = Arrays.asList(m.get(FieldTags.CURRENCY, accountCurrency).split(","));
        for (String key : keys) {
            reply.put(FieldTags.CURRENCY, key);
        }
        for (Prices.Instrument i : pairs(prices)) {
            String[] bq = i.symbol.split("\\.");
            if (keys.contains(bq[0]) || keys.contains(bq[1])) {
                reply.put(FieldTags.SYMBOL, i.symbol).put(FieldTags.CONID_EX, i.conidEx());
            }
        }
        return reply;
    }

    /** "CI" (CurrencyIncrementRequest): the order size increment of a currency some pair trades: whole units. */
    static Fix.Out increment(Fix.In m, Prices prices) {
        Fix.Out reply = Fix.Out.reply("CI", m);
        String currency = m.get(FieldTags.SYMBOL, "");
        for (Prices.Instrument i : pairs(prices)) {
            if (Arrays.asList(i.symbol.split("\\.")).contains(currency)) {
                return reply.put(FieldTags.INCREMENT, 1);
            }
        }
        return reply.put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "Unknown currency " + currency);
    }

    /** A conversion order's size in base currency units from its cash quantity (CASH_QUANTITY_VALUE: an amount of the quote currency); 0 if none. */
    static double quantityOfCash(Fix.In m, Prices prices, Prices.Instrument i) {
        double cash = m.getDouble(FieldTags.CASH_QUANTITY_VALUE, 0);
        if (cash <= 0 || i == null || !"CASH".equals(i.secType)) {
            return 0;
        }
        synchronized (prices) {
            return Math.floor(cash / i.ask);
        }
    }

    /**
     * A conversion's preview ("q" REQUEST_TYPE C, OrderPreviewResponse with CURRENCY_IMPACT): PREVIEW_DATA
     * {"currencies": [from, to]}, each {currency, current, after_trade} from the account's balances, the pair's price
     * and the commission the fill will take (Book); AMOUNT the notices "rate;estimated amount;commission".
     */
    static Fix.Out preview(Fix.In m, Book book, Prices prices, String account, Prices.Instrument i, char side, double qty) {
        Fix.Out reply = Fix.Out.reply("q", m);
        Book.Account a = book.account(account);
        String[] bq = i == null ? null : i.symbol.split("\\.");
        String problem;
        synchronized (book) {
            problem = bq == null || bq.length != 2 ? "Not a currency pair" : book.check(a, i, side, qty, "MKT", 0, 0);
        }
        if (problem != null) {
            return reply.put(FieldTags.SUCCESS, false).put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, problem);
        }
        double price;
        synchronized (prices) {
            price = side == 'B' ? i.ask : i.bid;
        }
        double commission = Math.max(Book.MIN_COMMISSION, qty * Book.COMMISSION_PER_SHARE);
        Map<String, Double> now = balances(book, prices, account);
        Map<String, Double> after = new LinkedHashMap<>(now);
        after.merge(bq[0], side == 'B' ? qty : -qty, Double::sum);
        after.merge(bq[1], side == 'B' ? -qty * price : qty * price, Double::sum);
        after.merge(a.currency, -commission, Double::sum);
        String from = side == 'B' ? bq[1] : bq[0];
        String to = side == 'B' ? bq[0] : bq[1];
        try {
            JSONArray currencies = new JSONArray();
            for (String c : new String[]{from, to}) {
                currencies.put(new JSONObject().put("currency", c).put("current", now.getOrDefault(c, 0.0))
                        .put("after_trade", after.get(c)));
            }
            return reply.put(FieldTags.SUCCESS, true).put(FieldTags.CURRENCY_IMPACT, "1")
                    .put(FieldTags.PREVIEW_DATA, new JSONObject().put("currencies", currencies).toString())
                    .put(FieldTags.AMOUNT, "1 " + bq[0] + " = " + Prices.format(price) + " " + bq[1] + ";"
                            + Prices.format(side == 'B' ? qty : qty * price) + " " + to + ";"
                            + Prices.format(commission) + " " + a.currency);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Close-currencies previews waiting for their answer, by account: {CL request id, sell currency, currencies}. */
    private static final Map<String, String[]> PENDING = new ConcurrentHashMap<>();

    /** Answers a close-currencies "CL" (REQUEST_TYPE C) or its preview's answer "R"; false for another "CL" / "R". */
    static boolean close(Fix.In m, Book book, Prices prices, String account, Consumer<Fix.Out> send) {
        String base = book.account(account).currency;
        if ("R".equals(m.type)) {
            String[] pending = PENDING.remove(m.get(FieldTags.REQUEST_ID, ""));
            if (pending == null) return false;
            if (pending[1].equals(m.get(FieldTags.OPTIONS))) {
                Map<String, Double> balances = balances(book, prices, account);
                for (String currency : pending[2].split(",")) {
                    Prices.Instrument i = pair(prices, currency + "." + base);
                    Double amount = balances.get(currency);
                    if (i != null && amount != null && amount != 0) {
                        book.submit(book.place(account, null, i.conid, amount > 0 ? 'S' : 'B', Math.abs(amount), "MKT", 0, 0, "DAY"));
                    }
                }
                send.accept(new Fix.Out("CL").put(FieldTags.REQUEST_ID, pending[0]).put(FieldTags.RESPONSE_TYPE, "C"));
            }
            return true;
        }
        if (!"C".equals(m.get(FieldTags.REQUEST_TYPE))) return false;
        Map<String, Double> balances = balances(book, prices, account);
        List<String> closing = new ArrayList<>();
        double commission = 0;
        double total = 0;
        JSONArray contracts = new JSONArray();
        try {
            for (String currency : m.get(FieldTags.SYMBOLS, "").split(",")) {
                Prices.Instrument i = pair(prices, currency + "." + base);
                Double amount = balances.get(currency);
                if (i == null || amount == null || amount == 0) continue;
                double to;
                synchronized (prices) {
                    to = amount * (amount > 0 ? i.bid : i.ask);
                }
                closing.add(currency);
                commission += Math.max(Book.MIN_COMMISSION, Math.abs(amount) * Book.COMMISSION_PER_SHARE);
                total += to;
                contracts.put(new JSONObject().put("amount_from", Prices.format(amount)).put("currency_from", currency)
                        .put("amount_to", Prices.format(to)).put("currency_to", base));
            }
            if (closing.isEmpty()) {
                send.accept(Fix.Out.reply("CL", m).put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "No balance to close"));
                return true;
            }
            String data = new JSONObject()
                    .put("account_contracts", new JSONArray().put(new JSONObject().put("account", account).put("contracts", contracts)))
                    .put("commissions", new JSONArray().put(new JSONObject().put("currency", base).put("value", Prices.format(commission))))
                    .put("total", new JSONArray().put(new JSONObject().put("currency", base).put("value", Prices.format(total - commission))))
                    .put("order_type", "MKT").put("routing", "IDEALPRO").toString();
            PENDING.put(account, new String[]{m.requestId(), closing.get(0), String.join(",", closing)});
            send.accept(Fix.Out.reply("R", m).put(FieldTags.SUB_TYPE, "B").put(FieldTags.RESPONSE_TYPE, "B")
                    .put(FieldTags.ACCOUNT, account).put(FieldTags.CURRENCY_PAIR, closing.get(0) + ";" + base)
                    .put(FieldTags.CONVERSION_DATA, data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static List<Prices.Instrument> pairs(Prices prices) {
        List<Prices.Instrument> out = new ArrayList<>();
        for (Prices.Instrument i : prices.all()) {
            if ("CASH".equals(i.secType) && i.symbol.split("\\.").length == 2) {
                out.add(i);
            }
        }
        return out;
    }

    private static Prices.Instrument pair(Prices prices, String symbol) {
        for (Prices.Instrument i : pairs(prices)) {
            if (i.symbol.equals(symbol)) {
                return i;
            }
        }
        return null;
    }
}
