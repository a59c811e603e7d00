/*
 * Order row without an order that carries a label and a visibility listener and hands them out as
 * an image item: the label is the image key and the listener is the image.
 */
package app.orders.ui;

import app.contract.clarification.ContractClarificationUILogic;
import app.shared.ui.table.ImageColumn;

public class FilterRow extends OrderRow implements ImageColumn.ImageItem {
    public final String label4;
    public final ContractClarificationUILogic.VisibilityListener filterSpec;
    public FilterRow(String path, ContractClarificationUILogic.VisibilityListener fs) {
        super(null, null);
        label4 = path;
        this.filterSpec = fs;
    }

    /**
     * Always true, so the adapter disables this row and places it after the sorted rows.
     */
    @Override
    public boolean isSelected() {
        return true;
    }
    @Override
    public String getImageKey() {
        return label4;
    }
    @Override
    public ContractClarificationUILogic.VisibilityListener getImage() {
        return filterSpec;
    }
}
