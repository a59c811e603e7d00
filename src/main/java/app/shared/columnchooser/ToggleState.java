/*
 * Mutable checked flag whose setter returns this, so calls can chain.
 */
package app.shared.columnchooser;

public class ToggleState {
    public boolean checked;

    public ToggleState setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }
}
