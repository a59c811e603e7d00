/*
 * Stand-in server part (not the product's server): the account details that the Impact account screen asks for
 * (sab.gt.impact.account.details.AccountDetailsSubscription: an "n" text element whose LABEL is the account, VALUE
 * "I"), answered as AccountDetailsModel.parseJson reads them, from the account's book values.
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
}
