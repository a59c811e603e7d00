package sab.gt.impact.quotes;

import android.view.View;

import sab.gt.activity.quotes.edit.QuoteEditAdapter;

/**
 * Row of a hidden watchlist instrument in the watchlist editor: shows no contract label, but can
 * still be selected and dragged like the other rows.
 */
public class BlankRowViewHolder extends QuoteEditAdapter.QuoteEditViewHolder {

    public BlankRowViewHolder(View itemView, QuoteEditAdapter.AdapterListener listener) {
        super(itemView, listener);
    }
}
