/*
 * Stand-in server part (not the product's server): the FYI (notifications) service of one session, answering
 * the app's FYI engine (feature.fyi.lib.model.FYIEngine through app.fyi.FYIManager) in the "JP" messages it
 * builds (app.misc.BaseMessage) and parses (app.command.FyiCommand, FYIMessageHandler). The notifications are
 * the session's own events: a fill of one of the user's orders becomes an "order filled" notification.
 */
package standin;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "JP" with TYPE / PAYLOAD (the engine's message JSON {type, version, data}; its subtype in data.q): start -> an OK reply and the
 * notification list (type "notification", data.items) on the start's request id, which stays the
 * subscription: each later fill of the user goes there as one more item. meta_config / user_config -> the
 * configuration lists (type "subscribe", data.subtype, data.items: one config per notification kind; the user's
 * configuration says whether the user has the kind on); set_config_list (data.items: a kind's key "l" and its
 * "enabled" flag) -> the user's choice, kept for the user's later sessions too, and an OK reply;
 * more (data.y the app's last notification, data.s how many) -> the older ones as a page of the list (data.more set);
 * "disclaimer" request (data.subtype 201; data.items: the kinds' codes, disclaimer_code) -> the kinds' disclaimers
 * (subtype "response", each item's code with its text in disclaimer_id, as FYIManager.findDisclaimer reads it);
 * "html" (data.id a notification) -> its extended page ("htmlr", data.id and data.html; an error for an unknown id);
 * other requests -> an OK reply.
 * A "JP" without PAYLOAD is not the engine's (handle returns false).
 */
final class Fyi implements Book.Listener {
    private static final Map<Object, Fyi> SESSIONS = new WeakHashMap<>();
    /** Each user's choice of the kind (Settings > Notifications), by the user's accounts: it outlives the session. */
    private static final Map<List<String>, Boolean> CHOSEN = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The one kind of notification: the fills of the user's orders (FYIFields subscription key/type/label). Its key is
     * its type's name: the settings find a kind's configuration by that name (FYIManager.findConfig) and its section
     * by its key (FyiSettingsAdapter), and the name is the row's title, the label its description.
     */
    static final String KEY = "Order fills", LABEL = "A notification each time an order of yours fills";
    /** The kind's disclaimer (the notification's Disclaimer button shows it). */
    static final String DISCLAIMER = "Fill notifications are for your information only: they may come late or out of "
            + "order. Your trade confirmations and statements are the record of your trades.";

    private final Prices prices;
    private final List<String> accounts;
    private final Consumer<Fix.Out> send;
    private final List<JSONObject> notifications = new ArrayList<>();
    /** Each notification's extended page (its help line opens it), by the notification's id. */
    private final Map<String, String> pages = new java.util.HashMap<>();
    private Fix.In subscription;

    /** The FYI service of a session (made, and listening to the book's fills, on its first "JP"). */
    static synchronized Fyi of(Object session, Book book, Prices prices, List<String> accounts, Consumer<Fix.Out> send) {
        return SESSIONS.computeIfAbsent(session, s -> {
            Fyi fyi = new Fyi(prices, accounts, send);
            for (Book.Trade t : book.tradesOf(accounts)) fyi.add(t);
            book.listeners.add(fyi);
            return fyi;
        });
    }

    private Fyi(Prices prices, List<String> accounts, Consumer<Fix.Out> send) {
        this.prices = prices;
        this.accounts = accounts;
        this.send = send;
    }

    /** Answers a message of the app's FYI engine; false when the "JP" is not one. */
    synchronized boolean handle(Fix.In m) {
        String payload = m.get(FieldTags.PAYLOAD);
        if (payload == null) return false;
        JSONObject request;
        try {
            request = new JSONObject(payload);
        } catch (JSONException e) {
            return false;
        }
        JSONObject data = request.optJSONObject("data");
        String subtype = data != null ? data.optString("q", data.optString("subtype", "")) : "";
        String type = request.optString("type", m.get(FieldTags.TYPE, "subscribe").toLowerCase());
        if ("disclaimer".equals(type) && ("201".equals(subtype) || "request".equals(subtype))) {
            JSONArray asked = data != null ? data.optJSONArray("items") : null, items = new JSONArray();
            for (int k = 0; asked != null && k < asked.length(); k++) {
                String code = asked.optJSONObject(k) != null ? asked.optJSONObject(k).optString("disclaimer_code") : "";
                items.put(KEY.equals(code) ? json("disclaimer_code", code, "disclaimer_id", DISCLAIMER) : json("disclaimer_code", code));
            }
            send(m, message(type, "data", json("subtype", "response", "items", items)));
            return true;
        }
        if ("html".equals(type)) {
            String id = data != null ? data.optString("id") : "";
            String page = pages.get(id);
            send(m, page != null ? message("htmlr", "data", json("id", id, "html", page))
                    : message("htmlr", "error", "No notification " + id, "data", json("id", id)));
            return true;
        }
        switch (subtype) {
            case "start":
                subscription = m;
                send(m, message("notification", "reply", "ok", "data", new JSONObject()));
                send(m, list(notifications, false));
                break;
            case "more":
                // a page of the list (more set: the engine's MORE update, which ends the inbox's "Loading more"): the
                // notifications older than the app's last one (y), newest first, at most s; none left: an empty page
                List<JSONObject> page = new ArrayList<>();
                int end = notifications.size();
                for (int i = 0; i < notifications.size(); i++) if (notifications.get(i).optString("id").equals(data.optString("y"))) end = i;
                for (int i = end - 1; i >= 0 && page.size() < data.optInt("s"); i--) page.add(notifications.get(i));
                send(m, list(page, true));
                break;
            case "meta_config":
            case "user_config":
                // no message_text: the engine takes it for a kind's own web page of settings (FyiSettingConf's sso),
                // which the settings screen opens instead of turning the kind's switch; more_available: the engine
                // takes it for the kind's state (FyiSettingConf's defaultEnabled): off unless the user turned it on
                send(m, message("subscribe", "data", json("subtype", subtype, "items", new JSONArray().put(
                        json("subscription_key", KEY, "subscription_type", KEY, "subscription_label", LABEL,
                                "subscribed", true,
                                "more_available", "user_config".equals(subtype) && CHOSEN.getOrDefault(accounts, false))))));
                break;
            case "set_config_list":
                JSONArray items = data.optJSONArray("items");
                for (int k = 0; items != null && k < items.length(); k++) {
                    JSONObject item = items.optJSONObject(k);
                    if (item != null && KEY.equals(item.optString("l")) && item.has("enabled")) {
                        CHOSEN.put(accounts, item.optInt("enabled") == 1);
                    }
                }
                send(m, message(type, "reply", "ok", "data", json("subtype", subtype)));
                break;
            default:
                send(m, message(type, "reply", "ok", "data", json("subtype", subtype)));
        }
        return true;
    }

    /** Book.Listener: a fill of this user -> a notification, pushed on the subscription if it runs. */
    @Override
    public void onTrade(Book.Trade t) {
        if (!accounts.contains(t.account)) return;
        JSONObject n;
        synchronized (this) {
            n = add(t);
            if (subscription == null) return;
        }
        List<JSONObject> one = new ArrayList<>();
        one.add(n);
        send(subscription, list(one, false));
    }

    @Override
    public void onOrder(Book.Order order) {
    }

    private JSONObject add(Book.Trade t) {
        Prices.Instrument i = prices.get(t.conid);
        String symbol = i != null ? i.symbol : String.valueOf(t.conid);
        String text = String.format(java.util.Locale.US, "%s %s %s @ %.2f (order %d, %s)",
                t.side == 'B' ? "Bought" : "Sold", fmt(t.quantity), symbol, t.price, t.orderId, t.account);
        JSONObject n = json("id", t.execId, "timestamp", (int) (t.time / 1000), "subscription_key", KEY,
                "subscription_type", KEY, "subscription_label", LABEL, "message", "Order filled: " + symbol,
                "info", text, "extra", text, "read", false, "allow_dismiss", true);
        notifications.add(n);
        String at = new java.text.SimpleDateFormat("MMM d, yyyy HH:mm:ss", java.util.Locale.US).format(t.time);
        pages.put(t.execId, "<html><body><h3>Order filled: " + symbol + "</h3><p>" + text + "</p><p>Filled at " + at
                + ". The trade is listed in the Trades tab of your transaction history.</p></body></html>");
        return n;
    }

    private JSONObject list(List<JSONObject> items, boolean more) {
        int unread = notifications.size();
        return message("notification", "data", json("items", new JSONArray(items), "badge_count", unread, "more", more));
    }

    private void send(Fix.In request, JSONObject json) {
        send.accept(Fix.Out.reply("JP", request).put(FieldTags.JSON_FIELD, json.toString()));
    }

    private static JSONObject message(String type, Object... pairs) {
        JSONObject o = json(pairs);
        try {
            o.put("type", type).put("version", 1);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static String fmt(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int k = 0; k < pairs.length; k += 2) o.put((String) pairs[k], pairs[k + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
