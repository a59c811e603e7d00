/*
 * List row for the scanner list: kind 0 wraps a scanner entry and shows its text, while kinds 1 to
 * 4 are header rows with a fixed label and no entry. Header rows are marked selected at
 * construction, which the list controller uses to ignore taps and removal on them.
 */
package app.scanner2;

import app.tablemodel.BaseListItem;
import app.compat.AndroidResources;
import app.rules.TextItem;
import res.StringIds;

public class ScannerRow extends BaseListItem {

    public final int kind;
    public final TextItem entry;

    public ScannerRow(TextItem entry, int kind) {
        this.entry = entry;
        this.kind = kind;
        if (kind!=0) {
            setSelected(true);
        }
    }

    public boolean isBlob() {
        return entry!=null && entry.isEnabled();
    }

    public TextItem getEntry() {
        return entry;
    }

    public String getDisplayText() {
        switch (kind) {
            case 0:
                return entry.getText();
            case 1:
                return AndroidResources.getString(StringIds.rowHeaderKindOne);
            case 2:
                return AndroidResources.getString(StringIds.rowHeaderKindTwo);
            case 3:
                return AndroidResources.getString(StringIds.rowHeaderKindThree);
            case 4:
                return AndroidResources.getString(StringIds.rowHeaderKindFour);
        }
        // Any kind outside 0 to 4 shows an empty label.
        return "";
    }

    public int getKind() {
        return kind;
    }
}
