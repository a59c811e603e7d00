/*
 * Stand-in server part (not the product's server): the price/condition alerts of one session's user,
 * kept in memory, answering the app's "t" requests (alerts.AlertRequest2) as the app parses them.
 */
package standin;

import fix.tag.FieldTags;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * "t" by ACTION: l lookup (ACCOUNT_ID; empty = stop) -> SUB_TYPE l, FLAG (snapshot), per alert ORDER_ID /
 * ORDER_KEY / ALERT_ID (the one id: rows, records and updates are keyed by it), ALERT_NAME, SYMBOL, ACTIVE,
 * ALGO_CODE (creation time, the list's sort key); after each change the whole list goes again (a snapshot)
 * under the lookup's request id. d details (ALERT_ID) ->
 * SUB_TYPE d, EXISTS, the alert's fields (its settings as saved), one group per condition from CONDITION_TYPE. s save (ORDER_ID
 * when changed, else new) -> ALERT_ID, SUCCESS. a status (ALERT_ID, PAUSED = the new active flag) ->
 * ORDER_ID, SUCCESS. c delete (ALERT_ID) -> SUCCESS.
 */
final class Alerts {

    static final class Alert {
        long id;
        String name, account, tif, created;
        boolean active = true;
        final List<String[]> conditions = new ArrayList<>(); // type, conidEx, operator, value, logicBind, triggerMethod, timeZone
        final Map<FieldTags.Tag, String> settings = new LinkedHashMap<>(); // SETTINGS as saved, given back in the details
    }

    /** The alert's settings that the save sends and the details give back as they were (alerts.AlertInfo). */
    private static final FieldTags.Tag[] SETTINGS = {FieldTags.EXPIRE_TIME, FieldTags.REPEATABLE, FieldTags.OUTSIDE_RTH,
            FieldTags.SEND_MESSAGE, FieldTags.SEND_MESSAGE_FLAG, FieldTags.MESSAGE, FieldTags.SHOW_POPUP, FieldTags.PLAY_AUDIO,
            FieldTags.NOT_EDITABLE};

    private final Map<Long, Alert> alerts = new LinkedHashMap<>();
    /** The contract description of a condition's conidEx (the details' CONTRACT_DESCRIPTION); null if unknown. */
    private final Function<String, String> contracts;

    Alerts(Function<String, String> contracts) {
        this.contracts = contracts;
    }
    private long nextId = 1;
    private String listRequestId;

    /** Answers one "t" request; replies and list updates go out through send. */
    synchronized void handle(Fix.In m, Consumer<Fix.Out> send) {
        String action = m.get(FieldTags.ACTION, "");
        switch (action) {
            case "l": {
                String account = m.get(FieldTags.ACCOUNT_ID, "");
                Fix.Out reply = Fix.Out.reply("t", m).put(FieldTags.SUB_TYPE, "l");
                if (account.isEmpty()) {
                    listRequestId = null;
                } else {
                    listRequestId = m.requestId();
                    reply.put(FieldTags.FLAG, true);
                    for (Alert a : alerts.values()) {
                        putRow(reply, a);
                    }
                }
                send.accept(reply);
                break;
            }
            case "d": {
                Alert a = alerts.get(m.getLong(FieldTags.ALERT_ID, -1));
                Fix.Out reply = Fix.Out.reply("t", m).put(FieldTags.SUB_TYPE, "d");
                if (a == null) {
                    reply.put(FieldTags.ERROR_FIELD, "1").put(FieldTags.MESSAGE_FIELD, "No such alert");
                } else {
                    reply.put(FieldTags.EXISTS, "1").put(FieldTags.ORDER_ID, a.id).put(FieldTags.ALERT_NAME, a.name)
                            .put(FieldTags.ACCOUNT, a.account).put(FieldTags.TIF, a.tif).put(FieldTags.ACTIVATED, a.active)
                            .put(FieldTags.CONDITION_SIZE, a.conditions.size());
                    for (Map.Entry<FieldTags.Tag, String> e : a.settings.entrySet()) {
                        reply.put(e.getKey(), e.getValue());
                    }
                    for (String[] c : a.conditions) {
                        reply.put(FieldTags.CONDITION_TYPE, c[0]).put(FieldTags.CONID_EX, c[1])
                                .put(FieldTags.CONTRACT_DESCRIPTION, contracts.apply(c[1])).put(FieldTags.OPERATOR, c[2])
                                .put(FieldTags.VALUE, c[3]).put(FieldTags.LOGIC_BIND, c[4]).put(FieldTags.TRIGGER_METHOD, c[5])
                                .put(FieldTags.TIME_ZONE, c[6]);
                    }
                }
                send.accept(reply);
                break;
            }
            case "s": {
                long id = m.getLong(FieldTags.ORDER_ID, -1);
                Alert a = alerts.get(id);
                if (a == null) {
                    a = new Alert();
                    a.id = nextId++;
                    SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
                    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    a.created = utc.format(new Date());
                    alerts.put(a.id, a);
                }
                a.name = m.get(FieldTags.ALERT_NAME, "Alert " + a.id);
                a.account = m.get(FieldTags.ACCOUNT);
                a.tif = m.get(FieldTags.TIF, "GTC");
                a.settings.clear();
                for (FieldTags.Tag tag : SETTINGS) {
                    a.settings.put(tag, m.get(tag));
                }
                a.conditions.clear();
                for (Fix.In c : m.groups(FieldTags.CONDITION_TYPE.number)) {
                    a.conditions.add(new String[]{c.get(FieldTags.CONDITION_TYPE), c.get(FieldTags.CONID_EX),
                            c.get(FieldTags.OPERATOR), c.get(FieldTags.VALUE), c.get(FieldTags.LOGIC_BIND),
                            c.get(FieldTags.TRIGGER_METHOD), c.get(FieldTags.TIME_ZONE)});
                }
                send.accept(Fix.Out.reply("t", m).put(FieldTags.ALERT_ID, a.id).put(FieldTags.SUCCESS, true));
                update(send);
                break;
            }
            case "a": {
                Alert a = alerts.get(m.getLong(FieldTags.ALERT_ID, -1));
                if (a != null) {
                    a.active = m.getBool(FieldTags.PAUSED);
                }
                send.accept(Fix.Out.reply("t", m).put(FieldTags.ORDER_ID, m.get(FieldTags.ALERT_ID))
                        .put(FieldTags.SUCCESS, a != null).put(FieldTags.TEXT, a != null ? null : "No such alert"));
                if (a != null) {
                    update(send);
                }
                break;
            }
            case "c": {
                long id = m.getLong(FieldTags.ALERT_ID, -1);
                boolean removed = alerts.remove(id) != null;
                send.accept(Fix.Out.reply("t", m).put(FieldTags.ALERT_ID, id).put(FieldTags.SUCCESS, removed));
                if (removed) {
                    update(send);
                }
                break;
            }
            default:
                send.accept(Fix.Out.reply("t", m).put(FieldTags.ERROR_FIELD, "1")
                        .put(FieldTags.MESSAGE_FIELD, "Unknown alert action " + action));
        }
    }

    /** The whole list again to the running lookup (a snapshot replaces the app's alert records). */
    private void update(Consumer<Fix.Out> send) {
        if (listRequestId != null) {
            Fix.Out list = new Fix.Out("t").put(FieldTags.REQUEST_ID, listRequestId).put(FieldTags.SUB_TYPE, "l")
                    .put(FieldTags.FLAG, true);
            for (Alert a : alerts.values()) {
                putRow(list, a);
            }
            send.accept(list);
        }
    }

    private static Fix.Out putRow(Fix.Out o, Alert a) {
        String symbol = a.conditions.isEmpty() || a.conditions.get(0)[1] == null ? "" : a.conditions.get(0)[1];
        return o.put(FieldTags.ORDER_ID, a.id).put(FieldTags.ORDER_KEY, a.id).put(FieldTags.ALERT_ID, a.id)
                .put(FieldTags.ALERT_NAME, a.name).put(FieldTags.SYMBOL, a.name).put(FieldTags.ACCOUNT, a.account)
                .put(FieldTags.DESCRIPTION, symbol).put(FieldTags.ACTIVE, a.active).put(FieldTags.ALGO_CODE, a.created);
    }
}
