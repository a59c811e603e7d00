/*
 * Stand-in server part (not the product's server): the trading assistant (MTA) alert of one session's user,
 * kept in memory, answering the app's "t" requests for it (app.mta2.MtaAlertDetails, MtaSubscriptionLogic) as
 * the app parses them (alerts.AlertInfo).
 */
package standin;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The account's trading assistant alert: one per session, made on the first request. "t" d with TID (the
 * assistant's tool id, app.flags.MtaAlertTool) -> SUB_TYPE d, EXISTS, ORDER_ID (the alert id), ALERT_NAME,
 * ACCOUNT, TIF, ACTIVATED, TOLL_ID (the tool id), CONDITION_SIZE and one group per condition. "t" s carrying
 * TOLL_ID (AlertInfo.appendTo writes it for this alert) -> the conditions replace the stored ones; ALERT_ID,
 * SUCCESS. Other "t" requests are not the assistant's (handle returns false).
 */
final class Mta {
    private final String account;
    private final long id;
    private String tool;
    private final List<String[]> conditions = new ArrayList<>(); // type, conidEx, operator, value, logicBind, triggerMethod, timeZone

    Mta(String account, long id) {
        this.account = account;
        this.id = id;
    }

    /** Answers a "t" request of the trading assistant; false when the request is not one. */
    synchronized boolean handle(Fix.In m, Consumer<Fix.Out> send) {
        String action = m.get(FieldTags.ACTION, "");
        if ("d".equals(action) && m.get(FieldTags.TID) != null && m.get(FieldTags.ALERT_ID) == null) {
            tool = m.get(FieldTags.TID);
            Fix.Out reply = Fix.Out.reply("t", m).put(FieldTags.SUB_TYPE, "d").put(FieldTags.EXISTS, "1")
                    .put(FieldTags.ORDER_ID, id).put(FieldTags.ALERT_NAME, "Trading assistant")
                    .put(FieldTags.ACCOUNT, account).put(FieldTags.TIF, "GTC").put(FieldTags.ACTIVATED, true)
                    .put(FieldTags.TOLL_ID, tool).put(FieldTags.CONDITION_SIZE, conditions.size());
            for (String[] c : conditions) {
                reply.put(FieldTags.CONDITION_TYPE, c[0]).put(FieldTags.CONID_EX, c[1]).put(FieldTags.OPERATOR, c[2])
                        .put(FieldTags.VALUE, c[3]).put(FieldTags.LOGIC_BIND, c[4]).put(FieldTags.TRIGGER_METHOD, c[5])
                        .put(FieldTags.TIME_ZONE, c[6]);
            }
            send.accept(reply);
            return true;
        }
        if ("s".equals(action) && m.get(FieldTags.TOLL_ID) != null && m.getLong(FieldTags.ORDER_ID, -1) == id) {
            conditions.clear();
            for (Fix.In c : m.groups(FieldTags.CONDITION_TYPE.number)) {
                conditions.add(new String[]{c.get(FieldTags.CONDITION_TYPE), c.get(FieldTags.CONID_EX),
                        c.get(FieldTags.OPERATOR), c.get(FieldTags.VALUE), c.get(FieldTags.LOGIC_BIND),
                        c.get(FieldTags.TRIGGER_METHOD), c.get(FieldTags.TIME_ZONE)});
            }
            send.accept(Fix.Out.reply("t", m).put(FieldTags.ALERT_ID, id).put(FieldTags.SUCCESS, true));
            return true;
        }
        return false;
    }

    /** The stored conditions (type, conidEx, operator, value, ...). */
    synchronized List<String[]> conditions() {
        return new ArrayList<>(conditions);
    }
}
