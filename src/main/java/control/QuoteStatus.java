package control;

/**
 * Reads the market data availability code of a quote.
 */
public final class QuoteStatus {

    private QuoteStatus() {
    }

    /** The quote is frozen or only indicative (not live), by its ContractKey code. */
    public static boolean isFrozenOrIndicative(String keyCode) {
        return ContractKey.FROZEN.origin.equals(keyCode) || ContractKey.INDICATIVE.origin.equals(keyCode);
    }
}
