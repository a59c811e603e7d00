package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import app.tablemodel.ListItem;
import sab.gt.app.R;

/**
 * The one column of a group header row (the orders list's OCA group row): a single cell over the
 * whole row whose group_header_text shows the row's label, else its children (the group's leg
 * symbols) joined. A tap expands the group; it is not a selectable row.
 */
public class GroupHeaderColumn extends Column {

    public static final String SEPARATOR = " / ";

    @Override
    public ColumnBase createCell(View view) {
        return new GroupHeaderCell(view);
    }

    /** The header text of a group row: its label, else its children's texts joined. */
    public static String headerText(ListItem item) {
        if (item == null) {
            return "";
        }
        String label = item.getLabel();
        if (label != null && !label.isEmpty()) {
            return label;
        }
        List<?> children = item.getChildren();
        StringBuilder text = new StringBuilder();
        if (children != null) {
            for (Object child : children) {
                if (child == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(SEPARATOR);
                }
                text.append(child);
            }
        }
        return text.toString();
    }

    public static class GroupHeaderCell extends ColumnBase {
        public final TextView textView;

        public GroupHeaderCell(View view) {
            super(view);
            textView = view == null ? null : (TextView) view.findViewById(R.id.group_header_text);
        }

        @Override
        public void updateValue(ListItem item) {
            if (textView != null) {
                textView.setText(headerText(item));
            }
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }
}
