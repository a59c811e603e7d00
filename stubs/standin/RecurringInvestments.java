/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the recurring investments service that
 * RecurringInvestmentManager asks after each login (ImpactRemoteApi.getRecurringInvestments: GET
 * tws.proxy/recinv/recurringInvestment?custacctnumber=a,b). Each asked account of the user is eligible when
 * users.txt gives it the "recurring" kind; the stand-in keeps no recurring investments of its own.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** [{"user", "custAcctNumber", "isAcctEligible", "recurringInvestments": []}, ...] (RecurringInvAccount). */
final class RecurringInvestments {

    private RecurringInvestments() {
    }

    /** The asked accounts that belong to the user, each with its eligibility. */
    static JSONArray accounts(Book book, Book.User user, String asked) {
        JSONArray list = new JSONArray();
        for (String id : asked == null ? new String[0] : asked.split(",")) {
            if (!user.accounts.contains(id)) continue;
            try {
                list.put(new JSONObject().put("user", user.login).put("custAcctNumber", id)
                        .put("isAcctEligible", book.account(id).kinds.contains("recurring"))
                        .put("recurringInvestments", new JSONArray()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }
}
