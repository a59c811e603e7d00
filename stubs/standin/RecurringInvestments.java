/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the recurring investments service that
 * RecurringInvestmentManager asks after each login (ImpactRemoteApi.getRecurringInvestments: GET
 * tws.proxy/recinv/recurringInvestment?custacctnumber=a,b). Each asked account of the user is eligible when
 * users.txt gives it the "recurring" kind. The set-up page that the app opens for the SSO action RECURR_INV
 * (/portal/RECURR_INV, RecurringInvestmentManager.getBaseRequest) lists the user's plans and takes a new one (its
 * form's POST: account, symbol, amount, frequency); the service's answer lists each account's plans.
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
                        .put("recurringInvestments", new JSONArray(book.account(id).recurring)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** The set-up page: the user's plans, and a form for a new one on an eligible account. */
    static String page(Book book, Prices prices, Book.User user) {
        StringBuilder sb = new StringBuilder("<html><body><h1>Recurring investments</h1><ul>");
        StringBuilder accounts = new StringBuilder();
        for (String id : user.accounts) {
            for (JSONObject plan : book.account(id).recurring) {
                sb.append("<li>").append(id).append(": ").append(prices.get(plan.optInt("conid")).symbol).append(' ')
                        .append(plan.optString("amount")).append(' ').append(plan.optString("currency")).append(' ')
                        .append(plan.optString("frequency")).append("</li>");
            }
            if (book.account(id).kinds.contains("recurring")) {
                accounts.append("<option>").append(id).append("</option>");
            }
        }
        return sb.append("</ul><form method=post><select name=account>").append(accounts)
                .append("</select><input name=symbol><input name=amount><select name=frequency>")
                .append("<option>WEEKLY</option><option>BIWEEKLY</option><option>MONTHLY</option><option>QUARTERLY</option>")
                .append("</select><button>Set up</button></form></body></html>").toString();
    }

    /** A new plan from the set-up form; null when it is taken, else what is wrong with it. */
    static String create(Book book, Prices prices, Book.User user, java.util.Map<String, String> form) {
        String id = form.get("account");
        Prices.Instrument i = prices.bySymbol(String.valueOf(form.get("symbol")));
        double amount;
        try {
            amount = Double.parseDouble(String.valueOf(form.get("amount")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        String frequency = form.get("frequency");
        if (!user.accounts.contains(id) || !book.account(id).kinds.contains("recurring")) return "Account not eligible";
        if (i == null) return "Unknown symbol " + form.get("symbol");
        if (amount <= 0) return "Amount required";
        if (!java.util.Arrays.asList("WEEKLY", "BIWEEKLY", "MONTHLY", "QUARTERLY").contains(frequency)) return "Frequency required";
        long start = System.currentTimeMillis();
        long period = ("WEEKLY".equals(frequency) ? 7 : "BIWEEKLY".equals(frequency) ? 14 : "MONTHLY".equals(frequency) ? 30 : 91) * 86400000L;
        synchronized (book) {
            java.util.List<JSONObject> plans = book.account(id).recurring;
            try {
                plans.add(new JSONObject().put("recurringInvestmentId", book.nextRecurringId++).put("conid", i.conid)
                        .put("amount", amount).put("currency", i.currency).put("purchaseMethod", "CASH")
                        .put("frequency", frequency).put("startDate", start).put("nextMaturityDate", start + period)
                        .put("isActive", true));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
