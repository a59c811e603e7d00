package app.shared.ui.table;

import app.tablemodel.ListItem;

/**
 * Gives a row's detail value (what the sorting model compares rows by; Column.getDetailValue has the same form).
 */
public interface DetailValueProvider {
    Object getDetailValue(ListItem row);
}
