/*
 * An enabled list item with a label and a value; only the label is shown as its text.
 */
package app.rules;

public class ScannerLabel extends TextItem {

    public String label;
    public String value;

    public ScannerLabel(String label, String value) {
        super(true);
        this.label = label;
        this.value = value;
        this.refresh();
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public void refresh() {

        setText(label);
    }
}
