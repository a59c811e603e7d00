package contract;

/**
 * The currencies offered for a card pre-authorization amount; toString gives the ISO code shown
 * in the spinner.
 */
public enum Currency {
    USD, EUR, AUD, CAD, CHF, CNH, CZK, DKK, GBP, ILS, INR, JPY, HKD, HUF, MXN, NOK, NZD, RUB, SEK, SGD;

    /** The marker the portfolio partitions send instead of a currency on their total row. */
    public static final String TOTAL = "Total";

    public static boolean isTotalValue(String currency) {
        return TOTAL.equalsIgnoreCase(currency);
    }
}
