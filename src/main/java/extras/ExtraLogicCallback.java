package extras;

/**
 * The actions of the extras panel of a contract screen (option chain, futures spreads, option
 * exercise); the screen showing the panel carries them out.
 */
public interface ExtraLogicCallback {
    void openOptionsChainScreen();

    void openWebAppOptionsChainScreen();

    void openCalteLorScreen();

    void exerciseOption();
}
