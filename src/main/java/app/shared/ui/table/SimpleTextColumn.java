package app.shared.ui.table;

/**
 * A record column that shows one formatted text value of the row's record (formatValue) under a
 * caption its owner may replace (setValues: the scanner adapter labels its secondary column with
 * the scanner's filter text).
 */
public abstract class SimpleTextColumn extends RecordColumn2 {

    public SimpleTextColumn(int header, int weight, int gravity, String... captions) {
        super(header, weight, gravity, captions);
    }

    public SimpleTextColumn(String id, int header, int weight, int gravity, String... captions) {
        super(id, header, weight, gravity, captions);
    }
}
