package fenlemex;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.persistent.QuotePagePersistentItem;
import app.watchlist.QuotePersistentItem;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Cloud watchlist storage request ("SW"), the watchlist counterpart of ScannerStorageRequest ("SS"):
 * a unique "SW.<sequence>" request id, the ACTION (WatchlistStorageAction.action()) and, for each
 * watchlist sent, ID, NAME, DESCRIPTION (the label) and, when the rows go along, CONTENT =
 * {"I": [row, ...]} where each row is the row's own JSON (QuotePersistentItem item key). Replies carry
 * the ACTION back and the watchlists in the same fields (WatchlistToCcpStorageMgr.parseWatchlistResponse).
 */
public class WatchlistStorageMessage extends ApiMessage {

    public static final String TYPE = "SW";

    /** Key of the row array in CONTENT. */
    public static final String ROWS_KEY = "I";

    public enum WatchlistStorageAction {
        INIT_SETUP("I"),
        LIST_WATCHLIST("L"),
        UPGRADE("U"),
        GET_AND_SUBSCRIBE("G"),
        SNAPSHOT("N"),
        SAVE("S"),
        UPDATE("P"),
        REMOVE("R"),
        UNSUBSCRIBE("X");

        private final String action;

        WatchlistStorageAction(String action) {
            this.action = action;
        }

        public String action() {
            return action;
        }

        /** The actions of the session's first watchlist message (createLocalWatchlistMessage). */
        public boolean initialListAction() {
            return this == INIT_SETUP || this == LIST_WATCHLIST || this == UPGRADE;
        }

        /**
         * Whether the reply to this action carries the stored watchlists themselves, so their hash
         * (label) is taken over; a list reply only tells which ones changed.
         */
        public boolean saveHashValue() {
            return this == SAVE || this == UPDATE || this == UPGRADE || this == GET_AND_SUBSCRIBE || this == SNAPSHOT;
        }
    }

    /** Kinds of watchlist rows, each named in the row JSON by its parameter. */
    public enum WatchlistRowType {
        /** A contract row: the parameter holds the contract descriptor (conid and exchange); shown. */
        CONIDEX("C", false);

        private final String jsonParamName;
        /** A row of this type is kept in the watchlist but not shown (QuotesAdapter.isValidRow, QuotesSubscription.isVisibleRow). */
        private final boolean hidden;

        WatchlistRowType(String jsonParamName, boolean hidden) {
            this.jsonParamName = jsonParamName;
            this.hidden = hidden;
        }

        public String jsonParamName() {
            return jsonParamName;
        }

        public boolean isHidden() {
            return hidden;
        }
    }

    public final WatchlistStorageAction action;

    public WatchlistStorageMessage(WatchlistStorageAction action) {
        super(TYPE);
        this.action = action;
        add(FieldTags.REQUEST_ID.of(TYPE + "." + ApiMessage.nextSequence()));
        add(FieldTags.ACTION.of(action.action()));
    }

    public WatchlistStorageAction getAction() {
        return action;
    }

    /** The action with the given code; null when none. */
    public static WatchlistStorageAction findActionById(String id) {
        for (WatchlistStorageAction value : WatchlistStorageAction.values()) {
            if (value.action().equals(id)) {
                return value;
            }
        }
        return null;
    }

    /** Adds the watchlist's ID, NAME and DESCRIPTION and, with withRows, its rows as CONTENT. */
    public final void addWatchlist(ScannerRecord watchlist, boolean withRows) {
        add(FieldTags.ID.of(watchlist.getId()));
        add(FieldTags.NAME.of(watchlist.getName()));
        add(FieldTags.DESCRIPTION.of(watchlist.getLabel()));
        if (withRows) {
            add(FieldTags.CONTENT.of(contentOf(watchlist)));
        }
    }

    public final void addWatchlists(List watchlists, boolean withRows) {
        for (Object watchlist : watchlists) {
            addWatchlist((ScannerRecord) watchlist, withRows);
        }
    }

    /** {"I": [row JSON, ...]} of the watchlist's rows. */
    public static String contentOf(ScannerRecord watchlist) {
        JSONArray rows = new JSONArray();
        for (Object item : watchlist.getFilters()) {
            String key = ((QuotePersistentItem) item).itemKey;
            try {
                rows.put(new JSONObject(key));
            } catch (JSONException e) {
                MessageUtils.logException(e);
            }
        }
        JSONObject content = new JSONObject();
        try {
            content.put(ROWS_KEY, rows);
        } catch (JSONException e) {
            MessageUtils.logException(e);
        }
        return content.toString();
    }

    /** First message of a fresh client: the server answers with its watchlists. */
    public static WatchlistStorageMessage createInitSetupMessage() {
        return new WatchlistStorageMessage(WatchlistStorageAction.INIT_SETUP);
    }

    /** Lists the local watchlists (ids and names) so the server answers with the changed ones. */
    public static WatchlistStorageMessage createListMessage(List watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.LIST_WATCHLIST);
        message.addWatchlists(watchlists, false);
        return message;
    }

    /** Sends the local watchlists, rows included, that were never stored on the server. */
    public static WatchlistStorageMessage createUpgradeMessage(List watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.UPGRADE);
        message.addWatchlists(watchlists, true);
        return message;
    }

    public static WatchlistStorageMessage createSaveMessage(List watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.SAVE);
        message.addWatchlists(watchlists, true);
        return message;
    }

    public static WatchlistStorageMessage createUpdateMessage(ScannerRecord watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.UPDATE);
        message.addWatchlist(watchlist, true);
        return message;
    }

    public static WatchlistStorageMessage createRemoveMessage(List watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.REMOVE);
        message.addWatchlists(watchlists, false);
        return message;
    }

    /** Gets the watchlist once. */
    public static WatchlistStorageMessage createSnapshotMessage(ScannerRecord watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.SNAPSHOT);
        message.addWatchlist(watchlist, false);
        return message;
    }

    /** Gets the watchlist and subscribes to its later changes. */
    public static WatchlistStorageMessage createGetAndSubscribeMessage(ScannerRecord watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.GET_AND_SUBSCRIBE);
        message.addWatchlist(watchlist, false);
        return message;
    }

    /** A page the server sent back without rows or content: it was removed there. */
    public static boolean isRemovedPage(QuotePagePersistentItem page) {
        return MessageUtils.isEmptyCollection(page.getFilters()) && CoreUtils.isEmpty(page.getCode());
    }

    /** The type of a row from its JSON: the first type whose parameter the row has; null when none. */
    public static WatchlistRowType rowTypeFromJson(JSONObject row) {
        for (WatchlistRowType type : WatchlistRowType.values()) {
            if (row.has(type.jsonParamName())) {
                return type;
            }
        }
        return null;
    }

    public static WatchlistRowType rowTypeFromKey(String itemKey) {
        if (CoreUtils.isEmpty(itemKey)) {
            return null;
        }
        try {
            return rowTypeFromJson(new JSONObject(itemKey));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Id of a row: its type and its parameter value ("C:<conidex>"); the key itself for other rows. */
    public static String buildRowId(WatchlistRowType rowType, String itemKey) {
        if (rowType == null) {
            return itemKey;
        }
        try {
            return rowType.jsonParamName() + ":" + new JSONObject(itemKey).optString(rowType.jsonParamName());
        } catch (JSONException e) {
            return itemKey;
        }
    }
}
