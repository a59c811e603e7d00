package app.portfolio.view;

/**
 * The portfolio table as the portfolio logic updates it: redraw, and run work once the table is
 * shown (queued while it is not).
 */
public interface PortfolioView {
    void refresh();

    void postDelayed(Runnable runnable);
}
