/*
 * Lets callers get an adapter's quote page and ask it to refresh its view.
 */
package app.quotes;

public interface QuotesAdapter {
    QuotePage getPage();
    void refreshView();
}
