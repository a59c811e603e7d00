package app.shared.columnchooser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper.DisplayRules;
import column.WebAppColumnsDescriptorWrapper.FieldDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shared.ui.table.TextRowHolder;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

import res.ColorIds;
import res.ViewIds;

import text.CoreUtils;

/**
 * Cell of a WebAppColumn: shows the row's text for the column's fields. With one text view the
 * field values are joined by the column's combine rule; a holder that builds a view per field
 * (buildRowViews) shows each field in its own view. Columns with the NEG_POS rule colour the
 * text by its sign.
 */
public class WebAppBasedViewHolder extends TextRowHolder {

    /** How the values of a column's fields are put together in one cell. */
    public enum FieldsCombine {
        NONE(null),
        COMBINE(" "),
        SLASH("/"),
        X("x"),
        NEWLINE("\n"),
        TWO_ROWS("\n");

        private final String separator;

        FieldsCombine(String separator) {
            this.separator = separator;
        }

        public String separator() {
            return separator;
        }

        public static FieldsCombine fromRules(List<DisplayRules> rules) {
            if (rules.contains(DisplayRules.COMBINE_OPTION_CHAIN_ROWS)) return TWO_ROWS;
            if (rules.contains(DisplayRules.COMBINE_NEWLINE)) return NEWLINE;
            if (rules.contains(DisplayRules.COMBINE_SLASH)) return SLASH;
            if (rules.contains(DisplayRules.COMBINE_X)) return X;
            if (rules.contains(DisplayRules.COMBINE)) return COMBINE;
            return NONE;
        }

        public static boolean isTwoRowCombine(FieldsCombine combine) {
            return combine == TWO_ROWS;
        }
    }

    public final WebAppColumn webAppColumn;
    public final FieldsCombine fieldsCombine;
    /** The text view of each field, by fix tag, when the cell shows the fields apart. */
    public final Map<Integer, TextView> fieldViews = new HashMap<>();
    /** The field shown when a two-row column is split over two rows. */
    public final int rowIndex;
    public final boolean twoRowCombine;
    private final ImageView imageView;
    public final int positiveColor;
    public final int negativeColor;

    public WebAppBasedViewHolder(WebAppColumn column, View view, int textViewId, int rowIndex, boolean twoRowCombine) {
        super(view, textViewId);
        this.webAppColumn = column;
        this.fieldsCombine = FieldsCombine.fromRules(column.getDisplayRules());
        this.rowIndex = rowIndex;
        this.twoRowCombine = twoRowCombine;
        View image = view.findViewById(ViewIds.icon);
        this.imageView = image instanceof ImageView ? (ImageView) image : null;
        this.positiveColor = BaseUIUtil.getThemeColor(view, ColorIds.positive_color);
        this.negativeColor = BaseUIUtil.getThemeColor(view, ColorIds.negative_color);
    }

    /** One text view per field: the first field keeps the cell's own view; the others get none. */
    public void buildRowViews(View view, List<FieldDescriptor> fields, TextView created, FieldsCombine combine,
                              boolean hasMulti, Map<Integer, TextView> viewsByField) {
        if (!fields.isEmpty() && created != null) {
            viewsByField.put(fields.get(0).getFixTag(), created);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void updateValue(ListItem item) {
        bind(-1, item);
    }

    public void bind(int position, ListItem item) {
        row = item;
        bindItem(position, item);
    }

    public void bindItem(int position, ListItem item) {
        if (fieldViews.size() > 1) {
            boolean colorize = webAppColumn.hasDisplayRule(DisplayRules.NEG_POS);
            List<FieldDescriptor> fields = webAppColumn.getFields();
            for (int i = 0; i < fields.size(); i++) {
                TextView tv = fieldViews.get(fields.get(i).getFixTag());
                if (tv != null) {
                    String value = webAppColumn.getColumnValue(item, fields.get(i).getFixTag(), null);
                    bindText(item, i, tv, value, value, colorize);
                }
            }
        } else {
            updateCell(item, cellValueFor(item));
        }
    }

    /** The cell text: the shown fields' values joined by the combine rule's separator. */
    public String cellValueFor(ListItem item) {
        List<FieldDescriptor> fields = webAppColumn.getFields();
        if (FieldsCombine.isTwoRowCombine(fieldsCombine) && !twoRowCombine) {
            return rowIndex < fields.size() ? webAppColumn.getColumnValue(item, fields.get(rowIndex).getFixTag(), null) : null;
        }
        if (fieldsCombine == FieldsCombine.NONE) {
            return webAppColumn.getColumnText(item, null);
        }
        List<String> values = new ArrayList<>();
        for (FieldDescriptor field : fields) {
            String value = webAppColumn.getColumnValue(item, field.getFixTag(), null);
            if (CoreUtils.isNotEmpty(value)) {
                values.add(value);
            }
        }
        return values.isEmpty() ? null : String.join(fieldsCombine.separator(), values);
    }

    public void updateCell(ListItem item, String text) {
        bindText(item, rowIndex, getTextView(), text, text, webAppColumn.hasDisplayRule(DisplayRules.NEG_POS));
    }

    /** Shows the text; with colorize set the text takes the positive or negative colour of val's sign. */
    public void bindText(ListItem item, int row, TextView tv, CharSequence text, String val, boolean colorize) {
        if (tv == null) {
            return;
        }
        tv.setText(text);
        if (colorize) {
            int sign = signOf(val);
            tv.setTextColor(sign > 0 ? positiveColor : sign < 0 ? negativeColor : cellTextColor);
        }
    }

    private static int signOf(String value) {
        if (CoreUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return (int) Math.signum(Double.parseDouble(value.replace(",", "").replace("%", "").trim()));
        } catch (NumberFormatException e) {
            return value.trim().startsWith("-") ? -1 : 0;
        }
    }

    @Override
    public String getValue(ListItem item) {
        return cellValueFor(item);
    }
}
