/*
 * Stand-in server part (not the product's server): the account details that the Impact account screen asks for
 * (sab.gt.impact.account.details.AccountDetailsSubscription: an "n" text element whose LABEL is the account, VALUE
 * "I"), answered as AccountDetailsModel.parseJson reads them, from the account's book values; and the menu's
 * account summary (summary).
 */
package standin;

import fix.tag.FieldTags;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountDetails {
    /** The sections of the screen: title, then per row the book's balance name (Book.balances) and the row's name. */
    private static final String[][] SECTIONS = {
            {"Balances", "NetLiquidation", "Net liquidation value", "TotalCashValue", "Total cash", "GrossPositionValue", "Gross position value"},
            {"Margin", "AvailableFunds", "Available funds", "BuyingPower", "Buying power"},
            {"Summary", "UnrealizedPnL", "Unrealized P&L", "RealizedPnL", "Realized P&L", "Commissions", "Commissions"}};

    private AccountDetails() {
    }

    /** The reply to "n": SECOND_FACTOR the JSON of the account's sections, or ERROR_TEXT for an account not the user's. */
    static Fix.Out answer(Fix.In request, Book book, java.util.List<String> accounts) {
        Fix.Out reply = Fix.Out.reply("n", request);
        String id = request.get(FieldTags.LABEL);
        if (!accounts.contains(id)) {
            return reply.put(FieldTags.ERROR_TEXT, "Unknown account " + id);
        }
        Book.Account a = book.account(id);
        JSONArray sections = new JSONArray();
        try {
            synchronized (book) {
                Map<String, Double> v = book.balances(a);
                for (String[] s : SECTIONS) {
                    JSONArray rows = new JSONArray();
                    for (int i = 1; i < s.length; i += 2) {
                        rows.put(new JSONObject().put("name", s[i + 1]).put("value", Prices.format(v.get(s[i])))
                                .put("styles", new JSONArray().put("AMOUNT").put(s[i].endsWith("PnL") ? "GREEN_RED_FG" : "")));
                    }
                    sections.put(new JSONObject().put("title", s[0]).put("rows", rows));
                }
            }
            return reply.put(FieldTags.secondFactorField, new JSONObject().put("currency", a.currency).put("sections", sections).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e); // only a NaN value would fail; the book holds none
        }
    }
    /**
     * The menu's account summary (app.impact.AccountSummaryItem through account.FundAccountWatcher: market data of the
     * pseudo-contracts "-NN@ACCOUNT", each value the record's DESCRIPTION): -33 the account, -35 its currency, -36 the
     * cost of its positions, -34 their unrealized P&L, -38 their market value, -40 the day's change, -37 the net
     * liquidation value with its currency, -41 (the fund account's field: near zero when unfunded) the net liquidation
     * value. Null when the symbol is none of them.
     */
    static Fix.Out summary(String symbol, String serverId, String fields, Book book, Prices prices, Book.Account a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d+)@ACCOUNT").matcher(symbol == null ? "" : symbol);
        if (!m.matches()) {
            return null;
        }
        Fix.Out i = new Fix.Out("i").put(FieldTags.MARKET_DATA, fields).put(FieldTags.SERVER_ID, serverId);
        synchronized (book) {
            Map<String, Double> v = book.balances(a);
            double cost = 0;
            double atClose = a.cash;
            for (Book.Position p : a.positions.values()) {
                cost += p.quantity * p.averageCost * prices.get(p.conid).multiplier();
                atClose += p.quantity * prices.get(p.conid).close * prices.get(p.conid).multiplier();
            }
            switch (Integer.parseInt(m.group(1))) {
                case 33: return i.put(FieldTags.DESCRIPTION, a.id);
                case 35: return i.put(FieldTags.DESCRIPTION, a.currency);
                case 36: return i.put(FieldTags.DESCRIPTION, Prices.format(cost));
                case 34: return i.put(FieldTags.DESCRIPTION, Prices.format(v.get("UnrealizedPnL")));
                case 38: return i.put(FieldTags.DESCRIPTION, Prices.format(v.get("GrossPositionValue")));
                case 40: return i.put(FieldTags.DESCRIPTION, Prices.format(v.get("NetLiquidation") - atClose));
                case 37: return i.put(FieldTags.DESCRIPTION, Prices.format(v.get("NetLiquidation")) + " " + a.currency);
                case 41: return i.put(FieldTags.DESCRIPTION, Prices.format(v.get("NetLiquidation")));
                default: return i;
            }
        }
    }
}
