/*
 * Builds the handshake a column chooser page receives: a CLM object with the table alias, the
 * security type, a P&L-percent support flag and the ids of the columns the layout now shows. The
 * layout comes from BaseLayoutManager by layout type and table id. Each column is mapped to its
 * web app id through WebAppColumnsDescriptorWrapper.
 */
package webapp.columns;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.columnchooser.ColumnDefaults;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnLayout;

import text.CoreUtils;

import utils.MessageUtils;

import webdriver.HandshakePayload;
import webdriver.WebAppDescriptorsMetaData;

public class ColumnsHandshakePayload extends HandshakePayload {

    public final String tableId;
    public final String layoutType;
    public final String secType;

    public ColumnsHandshakePayload(String tableId, String layoutType, String secType) {
        // Passes "1" as the argument that CustomExtraPayload names bridgeVersion, and null as the
        // second; fillPayload adds the column data.
        super("1", null);
        this.layoutType = layoutType;
        this.tableId = tableId;
        this.secType = secType;
    }

    @Override
    public void fillPayload(JSONObject payloadObject) throws JSONException {
        final String CLM = "CLM";
        final String TBL = "TBL";
        final String SLC = "SLC";
        final String SEC_TYPE = "secType";
        final String SUPPORTS_PNL_PCT = "supports_pnl_pct";
        JSONObject clmObject = new JSONObject();
        payloadObject.put(CLM, clmObject);

        // TBL is set only when the alias map has a non-empty name for the layout type; otherwise
        // the key is left out.
        String tableName = (String) ColumnDefaults.getAliasMap().get(layoutType);
        if (CoreUtils.isNotEmpty(tableName)) {
            clmObject.put(TBL, tableName);
        }

        if (CoreUtils.isNotEmpty(secType)) {
            clmObject.put(SEC_TYPE, secType);
        }

        // Set to true whatever the layout.
        clmObject.put(SUPPORTS_PNL_PCT, true);
        ColumnLayout layout = BaseLayoutManager.getInstance()
                .getOrCreateLayout(layoutType, tableId);

        // Pinned columns come first, then the layout's columns, each in its order; a column in
        // both lists is sent twice.
        List<Column> pinnedColumns = layout.getPinnedColumns();
        List<Column> allColumns = new ArrayList<>();
        if (!MessageUtils.isEmptyCollection(pinnedColumns)) {
            allColumns.addAll(pinnedColumns);
        }
        allColumns.addAll(layout.getColumns());

        JSONArray slectedColumns = new JSONArray();
        // The array is attached before it is filled; JSONObject keeps the reference, so later puts
        // show up in the payload.
        clmObject.put(SLC, slectedColumns);

        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        for (Column column : allColumns) {
            String columnId = column.getColumnDescription();
            // A column with an empty description is logged and skipped.
            if (!CoreUtils.isNotEmpty(columnId)) {
                MessageUtils.logError(String.format(
                        "WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to provide legacy column \"%s\"(%s) into Web App since not found in \"%s\"",
                        columnId, column.getClass().getName(), WebAppDescriptorsMetaData.COLUMNS.encryptUserFileName()));
                continue;
            }
            WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor =
                    wrapper.getColumnsById()
                            .get(columnId);
            // A description with no id mapping is logged and skipped. Example: pinned [P] and
            // columns [A, B] with B unmapped give SLC [id of P, id of A].
            if (columnDescriptor != null) {
                slectedColumns.put(columnDescriptor.getId());
            } else {
                MessageUtils.logError(String.format(
                        "WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to add selected column \"%s\" since no mapping to ID in \"%s\"",
                        columnId, WebAppDescriptorsMetaData.COLUMNS.encryptUserFileName()));
            }
        }
    }
}
