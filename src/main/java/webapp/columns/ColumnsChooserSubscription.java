/*
 * Drives the column chooser web page for one table layout. The caller sets tableId, layoutType and
 * secType, which getWebDrivenHandler packs into a ColumnsHandshakePayload for the page.
 * preProcessReceivedData filters each message from the page by its type and passes its payload on.
 * processUrl handles page events: a selection event saves the chosen columns into the layout
 * manager, persists them and closes the chooser activity. enableWebLogging sends a logger command
 * to the page when the country override is on and the device model matches.
 */
package webapp.columns;

import android.widget.Toast;

import app.compat.AndroidResources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import shared.app.DeviceInfo;
import app.shared.columnchooser.ColumnDefaults;
import app.shared.columnchooser.WebAppColumn;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.Column;
import app.shared.ui.table.LayoutType;

import text.CoreUtils;

import app.user.WatchlistUtils;

import utils.DebugSettings;
import utils.MessageUtils;

import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

public class ColumnsChooserSubscription extends WebDrivenSubscription {
    /**
     * These three fields are read when the handshake payload is built, so set them before the
     * handshake.
     */
    public String layoutType;
    public String tableId;
    public String secType;

    public ColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** A response of the server to the page (preProcessReceivedData hands each one here). */
    public void onWebAppResponse(JSONObject jResponse, JSONObject jData) throws JSONException {
        // Web app logging is switched on for specific device models only.
        String model = DebugSettings.getInstance().getDeviceModel();
        // Both conditions must hold: the override is on and the model starts with one of the two
        // listed prefixes.
        if (DeviceInfo.isCountryOverrideEnabled() && (model.startsWith("SM-G960") || model
                .startsWith("SM-G965"))) {
            enableWebLogging();
        }
    }

    public void setTableAndLayout(String tableId, String layoutType) {
        this.tableId = tableId;
        this.layoutType = layoutType;
    }

    /** A table and layout were given (setTableAndLayout): the page has columns to choose for. */
    public boolean isInitialized() {
        // True when either value is set; a table id alone is enough.
        return tableId != null || layoutType != null;
    }

    /**
     * The parameters shadow the fields; processUrl passes the fields themselves.
     */
    public void saveSelectedColumns(String tableId, String layoutType, JSONArray selectedColumns) {
        List<Column> columns = new ArrayList<>();

        // A null array skips the loop and leaves an empty list, which still goes through the steps
        // below.
        for (int i = 0; selectedColumns != null && i < selectedColumns.length(); i++) {
            try {
                String columnId = selectedColumns.getString(i);
                WebAppColumn column = new WebAppColumn(columnId, LayoutType.fromKey(layoutType));
                // Ids the descriptor no longer knows are dropped and logged, and an entry that
                // throws is logged while the loop goes on. Example: ids [A, B] with B unknown save
                // only [A].
                if (column.getDescriptor() != null) {
                    columns.add(column);
                } else {
                    logger().err(String.format(
                            ".saveSelectedColumns: failed to save \"%s\" since already gone from column descriptor.",
                            columnId));
                }
            } catch (Exception e) {
                logger().err(e);
            }
        }

        logger().log(String.format(".saveSelectedColumns: \"%s->%s\"-> %s", tableId, layoutType,
                columns), true);

        // Required columns may be added before this list replaces the layout's columns.
        ColumnDefaults.injectRequiredColumnIfNeeded(columns, layoutType,
                loggerName() + ".saveSelectedColumns");
        BaseLayoutManager.getInstance().getOrCreateLayout(layoutType, tableId)
                .setColumns(columns);

        // Persists the layouts through the user config after the in-memory update.
        WatchlistUtils.getUserConfig().saveLayouts();
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public String webAppPage() {
        return "columns.html";
    }

    /**
     * Sends a command shaped {action: logger, data: {logLevel: …}}; when no host view is attached,
     * nothing is sent.
     */
    public final void enableWebLogging() throws JSONException {
        String EVENT_ACTION = "action";
        String EVENT_ACTION_LOG = "logger";
        String EVENT_DATA = "data";
        String KEY_LOGLEVEL = "logLevel";
        String LOGLEVEL_INFO = "S9";
        JSONObject enableLoggerCommand = new JSONObject();
        JSONObject data = new JSONObject();
        enableLoggerCommand.put(EVENT_ACTION, EVENT_ACTION_LOG);
        data.put(KEY_LOGLEVEL, LOGLEVEL_INFO);
        enableLoggerCommand.put(EVENT_DATA, data);
        WebDrivenHostView webDriven = hostView();
        if (webDriven != null) {
            webDriven.sendToWebApp(enableLoggerCommand.toString());
        }
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        // A new payload on each call, built from the field values at that moment.
        ColumnsHandshakePayload payload = new ColumnsHandshakePayload(tableId, layoutType,
                secType);
        if (MessageUtils.hasExtLog()) {
            logger().log(".handshakePayload: " + payload.toString());
        }

        return payload;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COLUMN;
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserSubscription";
    }

    @Override
    public String processUrl(JSONObject jResponse, String eventType) throws JSONException {
        if (MessageUtils.hasExtLog()) {
            logger().log(String.format(".preProcessCustomSentData: %s ", jResponse), true);
        }
        JSONObject jData = jResponse.optJSONObject("data");
        if (CoreUtils.stringsEqual(eventType, "selection")) {
            // activity() must be a WebAppColumnsChooserActivity or null; any other type throws
            // ClassCastException here.
            WebAppColumnsChooserActivity activity = (WebAppColumnsChooserActivity) activity();
            JSONArray jColumns = jData != null ? jData.optJSONArray("selected_columns") : null;
            // && binds tighter than ||. A non-empty list is saved, and the MARKET_DATA_PANEL
            // layout is saved even with a null or empty list, leaving only what
            // injectRequiredColumnIfNeeded adds.
            if (jColumns != null && jColumns.length() > 0 || "MARKET_DATA_PANEL"
                    .equals(layoutType)) {
                saveSelectedColumns(tableId, layoutType, jColumns);
            } else {
                logger().err(String.format(
                        ".saveSelectedColumns failed: empty structure \"%s->%s\"-> %s", tableId,
                        layoutType, jResponse));
                // The toast needs an activity; without one the failure is only logged.
                if (activity != null) {
                    Toast.makeText(activity, AndroidResources
                            .getString(R.string.FAILED_TO_SAVE_COLUMNS), Toast.LENGTH_LONG).show();
                }
            }
            // Runs after both branches, so the chooser closes even when nothing was saved.
            if (activity != null) {
                activity.finishWebAppActivity();
            }
        } else if (!CoreUtils.stringsEqual(eventType, "beep")) {
            if (eventType.equals("logEntry")) {
                // getString throws JSONException when the message is missing, and this method
                // passes it on to its caller.
                logger().log(".preProcessCustomSentData " + jData.getString("message"), true);
            } else if (!CoreUtils.isEmpty(eventType)) {
                logger().err(String.format(".preProcessCustomSentData: ignoring \"%s\"",
                        jResponse));
            }
        }
        // Each path that returns gives null.
        return null;
    }


    @Override
    public String preProcessReceivedData(JSONObject jResponse) {
        try {
            // A missing P or T throws JSONException, which is caught below, and the method then
            // returns null.
            JSONObject jData = jResponse.getJSONObject("P");
            String responseType = jResponse.getString("T");
            if (MessageUtils.hasExtLog()) {
                logger().log(String.format(".preProcessReceivedData: %s)", jResponse));
            }
            // Runs for every parsed message, before its type is checked.
            onWebAppResponse(jResponse, jData);
            // Only a T equal to BT, in any case, keeps the payload; HS is dropped without a log,
            // and any other type is logged first. Example: T=bt with P={x:1} returns the text
            // {"x":1}.
            if (!MessageUtils.equalsIgnoreCaseSafe(responseType, "BT")) {
                if (!CoreUtils.stringsEqual(responseType, "HS")) {
                    logger().err(String.format(
                            ".preProcessReceivedData: unexpected message type=\"%s\", %s",
                            responseType, jResponse));
                }
                jData = null;
            }
            return jData != null ? jData.toString() : null;
        } catch (JSONException e) {
            // Also catches a JSONException thrown while onWebAppResponse builds the logging
            // command.
            logger().log(e.getMessage(), true);
        }
        return null;
    }
}
