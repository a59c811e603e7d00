/*
 * Callback for quote results, quote errors and the expected quote count.
 */
package app.flags;

//-------------------------------------------------------------------------------
public interface QuoteListener {
    void onQuotes( final QuoteRequest quotes );
    void onQuoteError( final String msg );
    int getQuoteCount();
}
