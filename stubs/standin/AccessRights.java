/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the account menu's data. The
 * statements links ("B" LINK_TYPE statements_and_tax, AccountMenuStatementsTaxFragment): keyed by the
 * links.LinksDescriptor ids the UAR filter knows, each an SSO action (sso://action=KEY) that the
 * SSO server (SsoAuth) signs into its page. And the user access rights service the
 * app asks after each login (app.uar.UarDataManager.fetchUarData: POST tws.proxy/acesws/userHasAccessRights
 * with one rightCode parameter per uar.UserAccessRight). The stand-in's users hold every right asked;
 * the reply is the form UarDataManager.UarResponse reads.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** {"success": true, "payload": {"user": {"userHasAccessRights": [{"rightCode": code}, ...]}}}. */
final class AccessRights {

    static final String STATEMENTS_AND_TAX = "statements_and_tax";
    /** key (LinksDescriptor id = SSO action), text. */
    private static final String[][] STATEMENTS = {{"RM_STATEMENTS", "Activity Statements"},
            {"RM_TRADE_CONFIRMATIONS", "Trade Confirmations"}, {"RM_TAX_FORMS", "Tax Forms"},
            {"VIEW_TRANS_HISTORY", "Transaction History"}};

    static void putStatementLinks(Fix.Out reply) {
        for (String[] link : STATEMENTS) {
            reply.put(fix.tag.FieldTags.LINK_TYPE, STATEMENTS_AND_TAX);
            reply.put(fix.tag.FieldTags.LINK_NAME, link[0]);
            reply.put(fix.tag.FieldTags.TEXT, link[1]);
            reply.put(fix.tag.FieldTags.LINK_URL, "sso://action=" + link[0] + "&service=AM.LOGIN");
        }
    }

    private AccessRights() {
    }

    static JSONObject reply(String rawQuery) {
        JSONArray rights = new JSONArray();
        try {
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                if (pair.startsWith("rightCode=")) {
                    rights.put(new JSONObject().put("rightCode",
                            URLDecoder.decode(pair.substring("rightCode=".length()), StandardCharsets.UTF_8)));
                }
            }
            return new JSONObject().put("success", true)
                    .put("payload", new JSONObject().put("user", new JSONObject().put("userHasAccessRights", rights)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
