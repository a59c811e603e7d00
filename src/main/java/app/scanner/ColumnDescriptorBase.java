package app.scanner;

import column.WebAppColumnsDescriptorWrapper;

/**
 * Pairs a column id and its descriptor with the scanner codes for ascending and descending
 * sorting, and with whether ascending is used.
 */
public class ColumnDescriptorBase {
    public final String ascScanner;
    public final WebAppColumnsDescriptorWrapper.ColumnDescriptor column;
    public final String descScanner;
    public final int id;
    public final Boolean useAsc;

    public ColumnDescriptorBase(int i, WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor, String str, String str2, Boolean bool) {
        this.id = i;
        this.column = columnDescriptor;
        this.ascScanner = str;
        this.descScanner = str2;
        this.useAsc = bool;
    }
}
