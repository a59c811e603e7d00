package app.tablemodel;

import java.util.List;

import app.requests.RequestCallback;
import app.shared.columnchooser.ToggleState;
import app.shared.util.ResultCallback;

import control.AllowedFeatures;

public abstract class ListItem {
    public String label;
    public boolean selected = false;
    public boolean highlighted = false;
    public boolean modified = false;
    public RequestCallback cellStyle;
    public ResultCallback listener;

    public String getColumnText(int column, ToggleState toggleState) {
        return getCellText(column, toggleState);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /** A row that heads a group rather than showing an item; group header rows override it (as app.orders.ui.OrderRow does). */
    public boolean isHeader() {
        return false;
    }

    public Object getDisplayInfo() {
        return null;
    }

    public boolean hasExpander() {
        // Outside internal builds, an item has an expander unless it is a leg item.
        return !AllowedFeatures.isInternalBuild() && !hasLegs();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public RequestCallback getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(RequestCallback cellStyle) {
        this.cellStyle = cellStyle;
    }

    public Object getValue() {
        return null;
    }

    public String getSortKey() {
        return null;
    }

    public List getChildren() {
        return null;
    }

    /** The rows shown under this one while it is expanded: its children, none when it has no children. */
    public List getSubRows() {
        List children = getChildren();
        return children != null ? children : java.util.Collections.emptyList();
    }

    public boolean isFiltered() {
        return false;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String newLabel) {
        label = newLabel;
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setModifiedWithListener(boolean modified) {
        // The flag is set before the listener runs, so the listener sees the new state.
        setModified(modified);

        if (listener != null) {
            listener.onResult(modified);
        }
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public String getCellText(int column, ToggleState toggleState) {
        return null;
    }

    public boolean hasLegs() {
        return false;
    }

}
