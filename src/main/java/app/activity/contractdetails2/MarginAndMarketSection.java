/*
 * Builds and refreshes the margin and market-data rows on the contract details page. The
 * constructor reads theme colors and binds the margin FAQ link. It wraps six fixed margin views in
 * MarginRow objects and inflates one MarketFieldRow per regular field, spread across up to three
 * column panels. After that, update drives each refresh from a Record: it always refreshes the
 * margin header and rows, and refreshes the market rows and their coloring only for some status
 * codes. marketFieldRows is filled only by addMarketRow, and every coloring and update pass walks
 * that same list, so only rows added by then are touched.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.bratalia.PriceCell;
import sab.gt.app.R;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.PrecisionProvider;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import text.CoreUtils;

//====================================================================
//===Class used to control the display and hiding of certain rows of a contract related to margins and market data
//====================================================================

public class MarginAndMarketSection {

    /**
     * Shown or hidden by updateMarginRows depending on whether the record carries margin data.
     */
    public final ViewGroup marginsPanel;
    /**
     * Fixed, unmodifiable list of the six margin rows in constructor order; the bind, measure and
     * padding loops all walk it in this order.
     */
    public final List marginRows;
    public final TextView marginsTitle;
    /**
     * Filled only by addMarketRow, in the order the rows were inflated across the columns.
     */
    public final List marketFieldRows;

    /**
     * Supplies the precision of the contract's record and looks it up again on every call rather
     * than once at construction. It is passed to applyPips for price-rendering rows.
     */
    public final PrecisionProvider rowHeightSupplier;
    /**
     * These theme colors are resolved once in the constructor, and the coloring methods use the
     * stored values directly.
     */
    public final int delayedBg;
    public final int haltedBg;
    public final int haltedFg;
    public final int primaryText;
    public final int frozenFg;

    public MarginAndMarketSection(ContractDetailsHost host, ContractDescription2 contract,
                                  List<ContractDetailsMarketField> fields,
                                  ViewGroup containerView) {
        rowHeightSupplier = () -> computeRowHeight(contract);
        Activity activity = host.activity();
        haltedBg = BaseUIUtil.getThemeColor(activity, R.attr.halted_bg);
        delayedBg = BaseUIUtil.getThemeColor(activity, R.attr.delayed_bg);
        primaryText = BaseUIUtil.getThemeColor(activity, R.attr.primary_text);
        haltedFg = BaseUIUtil.getThemeColor(activity, R.attr.halted_fg);
        frozenFg = BaseUIUtil.getThemeColor(activity, R.attr.frozen_fg);
        this.marketFieldRows = new ArrayList();

        View infoSign = containerView.findViewById(R.id.infoSign);
        String templateName = "android_margin_info";
        // Ties the info sign to the FAQ template for margin information.
        LinksUtils.bindFaqLink(infoSign, templateName);

        //margin Data
        marginsPanel = containerView.findViewById(R.id.margins_panel);
        marginsTitle = containerView.findViewById(R.id.marginsTitle);
        marginRows = Collections.unmodifiableList(Arrays.asList(
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL, R.id.label_margin_initial, R.id.value_margin_initial),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL_LONG, R.id.label_margin_initial_long, R.id.value_margin_initial_long),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_INITIAL_SHORT, R.id.label_margin_initial_short, R.id.value_margin_initial_short),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE, R.id.label_margin_maintenance, R.id.value_margin_maintenance),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG, R.id.label_margin_maintenance_long, R.id.value_margin_maintenance_long),
                new MarginRow(marginsPanel, ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT, R.id.label_margin_maintenance_short, R.id.value_margin_maintenance_short)
        ));

        // Collects whichever of the three column panels the layout defines. Missing ones are
        // skipped rather than stored as null, so the list size is the real column count, from 0 to
        // 3.
        List fieldsPanels = new ArrayList(3);
        ViewGroup maybePanel = containerView.findViewById(R.id.mktdata_column1);
        if (maybePanel != null) {
            fieldsPanels.add(maybePanel);
        }

        maybePanel = containerView.findViewById(R.id.mktdata_column2);
        if (maybePanel != null) {
            fieldsPanels.add(maybePanel);
        }

        maybePanel = containerView.findViewById(R.id.mktdata_column3);
        if (maybePanel != null) {
            fieldsPanels.add(maybePanel);
        }

        // Clears any old children first, so building the section again does not stack duplicate
        // rows.
        for (Iterator i$ = fieldsPanels.iterator(); i$.hasNext(); ) {
            ViewGroup fieldsPanel = (ViewGroup) i$.next();
            fieldsPanel.removeAllViews();
        }
        int panelCount = fieldsPanels.size();
        // GAP_FILLER is kept only with exactly two columns. Otherwise it is removed from the
        // caller's own list, which this constructor changes.
        if (panelCount != 2) {
            fields.remove(ContractDetailsMarketField.GAP_FILLER);
        }

        List regularFields = new ArrayList();
        ContractDetailsMarketField field;
        // Only REGULAR fields get a market row; fields of any other type are skipped here.
        for (Iterator i$1 = fields.iterator(); i$1.hasNext(); ) {
            field = (ContractDetailsMarketField) i$1.next();
            if (field.fieldType() == ContractDetailsMarketField.FieldType.REGULAR) {
                regularFields.add(field);
            }
        }

        LayoutInflater inflater = host.getLayoutInflater();
        for (int i = 0; i < regularFields.size(); i++) {
            ContractDetailsMarketField field2 = (ContractDetailsMarketField) regularFields.get(i);
            ViewGroup parent;
            // Needs at least one panel whenever a regular field exists, because with fewer than
            // two panels every row goes to get(0).
            if (fieldsPanels.size() < 2)
                parent = (ViewGroup) fieldsPanels.get(0);
            else if (fieldsPanels.size() < 3) {
                // With two columns, the first half goes to the first panel. With 5 fields the cut
                // point is 2.5, so indices 0 to 2 go to column one and 3 to 4 to column two; an
                // odd count puts the extra row in the first column.
                parent = ((double) i) < ((double) regularFields.size()) / 2D ? (ViewGroup) fieldsPanels.get(0) : (ViewGroup) fieldsPanels.get(1);
            } else {
                // With three columns, the cuts are at n/3 and 2n/3. With 7 fields the cuts are
                // 2.33 and 4.67, so indices 0 to 2 go to column one, 3 to 4 to column two, and 5
                // to 6 to column three.
                parent = ((double) i) < ((double) regularFields.size()) / 3D ? (ViewGroup) fieldsPanels.get(0) : ((double) i) < (2D * (double) regularFields.size()) / 3D ? (ViewGroup) fieldsPanels.get(1) : (ViewGroup) fieldsPanels.get(2);
            }
            addMarketRow(inflater, parent, field2);
        }

    }

    /**
     * Returns the precision of the record that Control maps to this contract; no view size is
     * involved.
     */
    public static int computeRowHeight(ContractDescription2 description) {
        return Control.getInstance().getRecordFromOrder(description).getPrecision();
    }

    /**
     * Resolves the color value from resources on each call.
     */
    public final int transparentColor() {
        return AndroidResources.getColor(R.color.transparent_black);
    }

    public final void addMarketRow(LayoutInflater inflater, ViewGroup parent,
                              ContractDetailsMarketField field2) {
        // Inflates with attachToRoot false so the returned view is the row itself, which is then
        // added to the parent explicitly.
        View view = inflater.inflate(R.layout.contract_details_name_value_new, parent, false);
        parent.addView(view);
        MarketFieldRow row = new MarketFieldRow(view, field2);
        marketFieldRows.add(row);
    }

    /**
     * Status 1 picks delayedBg before the halted flag is looked at. Otherwise halted gives
     * haltedBg and anything else gives transparent. Example: status 1 with halted true still gives
     * delayedBg.
     */
    public final int pickBackground(boolean halted, int status) {
        return status == 1 ? delayedBg : halted ? haltedBg : transparentColor();
    }

    /**
     * Takes a resolved color value, not a resource id. Rows whose field does not support
     * background coloring keep their current background.
     */
    public final void applyBackground(int colorRes) {
        for (Iterator i$ = marketFieldRows.iterator(); i$.hasNext(); ) {
            MarketFieldRow row = (MarketFieldRow) i$.next();
            if (row.hasBackgroundColoring()) {
                row.setBackgroundColorValue(colorRes);
            }
        }

    }

    public final void applyColoring(int status) {
        // Halted only when the status is 5 and the cache manager is not set to ignore the halted
        // state.
        boolean isHalted = status == 5 && !Control.getInstance().getCacheManager().ignoreHaltedState();
        applyBackground(pickBackground(isHalted, status));
        int textColor = isHalted ? haltedFg : primaryText;
        // First pass: every row gets haltedFg or primaryText, whatever its field supports.
        for (Iterator i$ = marketFieldRows.iterator(); i$.hasNext(); ) {
            PriceCell row = (PriceCell) i$.next();
            row.setTextColorValue(textColor);
        }

        // When not halted, only rows whose field supports coloring are repainted: status 6 gives
        // frozenFg and any other status gives primaryText. Other rows keep the first-pass color.
        if (!isHalted) {
            textColor = status == 6 ? frozenFg : primaryText;
            MarketFieldRow row;
            for (Iterator i$1 = marketFieldRows.iterator(); i$1.hasNext(); ) {
                row = (MarketFieldRow) i$1.next();
                if (row.hasColoring()) {
                    row.setTextColorValue(textColor);
                }
            }

        }
    }

    //called to update the parts of a page
    public void update(Record record, int status) {
        // Margins are refreshed for every status, before any early return.
        updateMarginHeader(record);
        updateMarginRows(record);
        // Status 4 leaves the market values, backgrounds and text colors as they were.
        if (status == 4) {
            return;
        }
        // Status 2 resets the row backgrounds to transparent but leaves values and text colors
        // untouched.
        if (status == 2) {
            applyBackground(transparentColor());
            return;
        } else {
            // Values are written before coloring, so the colors apply to the new text.
            updateMarketRows(record);
            applyColoring(status);
            return;
        }
    }
//updates the margin header
    public final void updateMarginHeader(Record record) {
        String header = ContractDetailsMarketField.getMarginHeader(record);
        // An empty header leaves the previous title text in place instead of clearing it.
        if((marginsTitle != null) && ((CoreUtils.isNotEmpty(header) == true))) {
            String text = AndroidResources.getString(R.string.MARGIN_REQUIREMENTS)+ " "+header;
            marginsTitle.setText(text);
        }
    }
    //Updates the information for the margin rows based on the info from the record
    public final void updateMarginRows(Record record) {
        JSONObject callback = record.getMarginData();
        //the margin panel is shown only when the record has this data
        boolean visible = callback != null;
        BaseUIUtil.setVisibleOrGone(marginsPanel, visible);
        if (callback == null) {
            return;
        }
        //Update the details of a margin row
        for (Iterator i$ = marginRows.iterator(); i$.hasNext(); ) {
            MarginRow row = (MarginRow) i$.next();
            row.bind(record);
        }
        //Variable to hold the maximum width of one of the margin rows
        float maxWidth = 0.0F;
        // Measuring reads lastValue, which bind sets, so this loop must run after the bind loop.
        for (Iterator i$1 = marginRows.iterator(); i$1.hasNext(); ) {
            MarginRow row1 = (MarginRow) i$1.next();
            float width = row1.measureValueWidth();
            if (width > maxWidth)
                maxWidth = width;
        }

        for (Iterator i$2 = marginRows.iterator(); i$2.hasNext(); ) {
            MarginRow row2 = (MarginRow) i$2.next();
            float width1 = row2.measureValueWidth();
            // A row measuring 0 (no value view or an empty value) keeps its padding. Otherwise its
            // start padding is its gap to the widest value: a widest value of 120px and this one
            // at 80px gives 40px.
            if (width1 > 0.0F) {
                int padding = (int) (maxWidth - width1);
                row2.setValuePadding(padding);
            }
        }

    }

    /**
     * Each row reads its own field from the same record.
     */
    public final void updateMarketRows(Record record) {
        for (Iterator i$ = marketFieldRows.iterator(); i$.hasNext(); ) {
            MarketFieldRow row = (MarketFieldRow) i$.next();
            row.updateFromRecord(record);
        }

    }


    //Access to rows of field value pairs
    public class MarginRow {

        public final ContractDetailsMarketField field;
        public final TextView labelView;
        public final TextView valueView;
        /**
         * Text last written by bind, read by measureValueWidth; it is null until the first bind.
         */
        public String lastValue;

        public MarginRow(ViewGroup view, ContractDetailsMarketField f, int labelViewId, int valueViewId) {
            field = f;
            labelView = view.findViewById(labelViewId);
            valueView = view.findViewById(valueViewId);
        }

        public void setValuePadding(int padding) {
            // Changes only the start padding and keeps the current top, end and bottom padding.
            valueView.setPaddingRelative(padding, valueView.getPaddingTop(), valueView.getPaddingEnd(), valueView.getPaddingBottom());
        }

        public float measureValueWidth() {
            // Gives 0 when there is no value view or the last value is empty, so such rows are
            // left out of alignment.
            return valueView != null && CoreUtils.isNotEmpty(lastValue) ? valueView.getPaint().measureText(lastValue) : 0.0F;
        }

        public void bind(Record record) {
            // A null record leaves both the row's visibility and its text unchanged.
            if (record == null) {
                return;
            }
            boolean visible = field.visibleInUI(record);
            BaseUIUtil.setVisibleOrGone(labelView, visible);
            BaseUIUtil.setVisibleOrGone(valueView, visible);
            String value = field.recordValue(record);
            // Stored even when valueView is absent; measureValueWidth still returns 0 in that case
            // because it checks the view.
            lastValue = value;
            if (valueView != null) {
                valueView.setText(value);
            }
        }
    }


    //A market data row
    public class MarketFieldRow extends PriceCell {
        public final ContractDetailsMarketField field;

        public MarketFieldRow(View rowView, ContractDetailsMarketField rowField) {
            // The value cell is the R.id.value view of the inflated row, shown with NORMAL privacy
            // mode.
            super(rowView, R.id.value, PrivacyDisplayMode.NORMAL);
            field = rowField;
            TextView labelView = BaseUIUtil.findTextView(getView(), R.id.label);
            int i18Id = rowField.labelResourceId();
            // A non-positive label id means no caption, and the label text is cleared.
            if (i18Id > 0) {
                labelView.setText(i18Id);
            } else {
                labelView.setText("");
            }
        }

        public String extractValue(Record record1) {
            return field.recordValue(record1);
        }

        /**
         * These three flags come from the field and decide which coloring and rendering passes
         * touch this row.
         */
        public boolean hasBackgroundColoring() {
            return field.supportBackgroundColoring();
        }

        public boolean hasColoring() {
            return field.supportColoring();
        }

        public boolean hasPriceRendering() {
            return field.supportPriceRendering();
        }

        public void updateFromRecord(Record record1) {
            String value = extractValue(record1);
            if (hasPriceRendering()) {
                // Pip decoration is applied to the value view with the precision supplier before
                // setText writes the value.
                CellDecorations.applyPips(rowHeightSupplier, getTextView(), value);
            }
            setText(value);
        }
    }
}
