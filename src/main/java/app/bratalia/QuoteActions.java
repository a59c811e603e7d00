package app.bratalia;

/**
 * Actions of the quote actions panel
 */
public interface QuoteActions {

    /**
     * Open Book Trader screen
     */
    void openAlraFen();

    /**
     * Add ticker to watch list
     */
    void addTickerToWatchlist();

    /**
     * Open options chain screen
     */
    void openOptionsChainScreen();

    /**
     * Open web options chain screen
     */
    void openWebAppOptionsChainScreen();

    /**
     * Open future spread screen
     */
    void openCalteLorScreen();

    /**
     * Open exercise options screen
     */
    void exerciseOption();
}
