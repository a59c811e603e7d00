/*
 * Immutable holder that pairs a numeric column id with its resolved column descriptor, ascending
 * and descending scanner strings, and a boxed useAsc flag that may be null.
 */
package app.scanner;

import column.WebAppColumnsDescriptorWrapper;

public class ColumnDescriptorBase {
    public final String ascScanner;
    public final WebAppColumnsDescriptorWrapper.ColumnDescriptor column;
    public final String descScanner;
    public final int id;
    public final Boolean useAsc;

    public ColumnDescriptorBase(int id, WebAppColumnsDescriptorWrapper.ColumnDescriptor column, String ascScanner, String descScanner, Boolean useAsc) {
        this.id = id;
        this.column = column;
        this.ascScanner = ascScanner;
        this.descScanner = descScanner;
        this.useAsc = useAsc;
    }
}
