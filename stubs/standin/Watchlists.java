/*
 * Stand-in server part (not the product's server): the cloud watchlists of one session's user, kept in memory,
 * answering the app's watchlist storage requests "SW" (fenlemex.WatchlistStorageMessage) as the app parses them
 * (app.shared.fenlemex.WatchlistToCcpStorageMgr.parseWatchlistResponse).
 */
package standin;

import fix.tag.FieldTags;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "SW" by ACTION; every reply carries the ACTION back and per watchlist ID, NAME, DESCRIPTION, CONTENT
 * {"I":[{"C":conidEx}, ...]}. I (a new user's initial setup): the stored watchlists; a user without any gets one
 * with a reserved id (1..99) holding the first stocks. S/P/U (save, update, upgrade): the sent watchlists are
 * stored and sent back. L/G/N (list, get, snapshot): the stored ones named (all for L). R (remove): dropped, sent
 * back with their id only (the app reads a page without content as removed). X (unsubscribe): the ACTION only.
 */
final class Watchlists {
    /** id -> {name, description, content}. */
    private final Map<String, String[]> watchlists = new LinkedHashMap<>();
    private final List<Prices.Instrument> instruments;

    Watchlists(List<Prices.Instrument> instruments) {
        this.instruments = instruments;
    }

    synchronized void handle(Fix.In m, Consumer<Fix.Out> send) {
        String action = m.get(FieldTags.ACTION, "");
        Fix.Out reply = Fix.Out.reply(m.type, m).put(FieldTags.ACTION, action);
        List<Fix.In> sent = m.groups(FieldTags.ID.number);
        switch (action) {
            case "I":
                if (watchlists.isEmpty()) {
                    JSONArray rows = new JSONArray();
                    for (Prices.Instrument i : instruments) {
                        if ("STK".equals(i.secType) && rows.length() < 3) {
                            rows.put(new JSONObject(Collections.singletonMap("C", i.conid + "@" + i.exchange)));
                        }
                    }
                    watchlists.put("1", new String[] {"Watchlist", "1", new JSONObject(Collections.singletonMap("I", rows)).toString()});
                }
                watchlists.keySet().forEach(id -> putWatchlist(reply, id));
                break;
            case "S":
            case "P":
            case "U":
                for (Fix.In w : sent) {
                    String id = w.get(FieldTags.ID);
                    watchlists.put(id, new String[] {w.get(FieldTags.NAME), w.get(FieldTags.DESCRIPTION), w.get(FieldTags.CONTENT)});
                    putWatchlist(reply, id);
                }
                break;
            case "L":
                watchlists.keySet().forEach(id -> putWatchlist(reply, id));
                break;
            case "G":
            case "N":
                for (Fix.In w : sent) {
                    putWatchlist(reply, w.get(FieldTags.ID));
                }
                break;
            case "R":
                for (Fix.In w : sent) {
                    watchlists.remove(w.get(FieldTags.ID));
                    reply.put(FieldTags.ID, w.get(FieldTags.ID));
                }
                break;
            default:
                break;
        }
        send.accept(reply);
    }

    private void putWatchlist(Fix.Out reply, String id) {
        String[] w = watchlists.get(id);
        reply.put(FieldTags.ID, id);
        if (w != null) {
            reply.put(FieldTags.NAME, w[0]).put(FieldTags.DESCRIPTION, w[1]).put(FieldTags.CONTENT, w[2]);
        }
    }
}
