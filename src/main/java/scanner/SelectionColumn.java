package scanner;

import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.tablemodel.ListItem;

/**
 * Check box of an editable scanner row: shows the row's selected state and sets it when toggled.
 */
public class SelectionColumn extends Column {

    public SelectionColumn(String id, int weight) {
        super(id, weight, Gravity.CENTER, android.R.id.checkbox, "");
    }

    @Override
    public ColumnBase createCell(View view) {
        final CompoundButton checkBox = view != null ? (CompoundButton) view.findViewById(android.R.id.checkbox) : null;
        return new ColumnBase(view) {
            @Override
            public void updateValue(final ListItem item) {
                if (checkBox == null) {
                    return;
                }
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(item.isSelected());
                checkBox.setOnCheckedChangeListener((button, checked) -> item.setSelected(checked));
            }
        };
    }
}
