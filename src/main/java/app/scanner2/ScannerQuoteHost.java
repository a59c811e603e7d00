/*
 * Lets callers refresh quotes, read the table model and row subscription, and show values.
 */
package app.scanner2;

import app.shared.activity.base.ExpandedRowSubscription;

public interface ScannerQuoteHost {

    void refresh();

    ScannerQuoteTableModel getQuotes();

    ExpandedRowSubscription getRowSubscription();

    void showQuotes(String[] values);
}
