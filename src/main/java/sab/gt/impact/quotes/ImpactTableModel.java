package sab.gt.impact.quotes;

import app.quotes.FakeQuoteRow;

/**
 * The watchlist notification row the Impact quotes table puts first until the user dismisses the
 * notification: a row without a quote (as the summary placeholder), told apart by its type so the
 * adapter gives it the notification layout.
 */
public class ImpactTableModel extends FakeQuoteRow {
}
