/*
 * Callbacks for a row being added and for a table change.
 */
package app.quotes;

public interface QuotesListener {
    void onRowAdded(QuotesTableRow row);
    void onChanged();
}
