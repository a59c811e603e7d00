/*
 * Contract for an item whose checked flag can be set and read.
 */
package app.shared.ui.table;

public interface Checkable2 {

    void setChecked(boolean checked);

    boolean isChecked();

}
