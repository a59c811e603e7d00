package app.shared.ui;

import android.app.Activity;

import app.quotes.AbstractQuoteTable;
import app.quotes.QuotePage;
import app.quotes.QuotesHost;

/**
 * Supplies the activity, adapters, view holders and index resolution that PageSwiper needs to
 * build and switch pages.
 */
public interface PageHost extends QuotesHost {

    /** The owning Activity. */
    Activity activity();

    /** Creates a new quote adapter for displaying one page's worth of quotes. */
    AbstractQuoteTable createQuotesAdapter(QuotePage page, boolean isSelected);

    /** Creates the view holder for a page showing the given adapter. */
    PageSwiper.PageViewHolder createPageViewHolder(AbstractQuoteTable adapter);

    /** Maps a {@link PageSwiper.PageIndex} (NEXT/PREVIOUS/specific) to a concrete integer index. */
    int resolveIndex(PageSwiper.PageIndex pageIndex);
}
