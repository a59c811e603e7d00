package chart2;

/**
 * The server's identification of an option combo (reply handled by MessageResponseHandler): the
 * underlying symbol, strike, expiration and right, and the combo's contract id (conid@exchange)
 * in the reply's MESSAGE field.
 */
public class ComboIdentifier {
    private final String symbol;
    private final String strike;
    private final String expiration;
    private final String right;
    private final String conidex;

    public ComboIdentifier(String symbol, String strike, String expiration, String right, String conidex) {
        this.symbol = symbol;
        this.strike = strike;
        this.expiration = expiration;
        this.right = right;
        this.conidex = conidex;
    }

    public String symbol() {
        return symbol;
    }

    public String strike() {
        return strike;
    }

    public String expiration() {
        return expiration;
    }

    public String right() {
        return right;
    }

    /** The combo's contract id. */
    public String conidex() {
        return conidex;
    }

    @Override
    public String toString() {
        return "ComboIdentifier[" + symbol + " " + expiration + " " + strike + " " + right + " " + conidex + "]";
    }
}
