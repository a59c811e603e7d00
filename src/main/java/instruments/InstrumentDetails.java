package instruments;

/**
 * The instrument of an order ticket as the ticket's owner fills it in (symbol, exchange, note,
 * region), and, for a ticket's position, its sign ("-" for a short position).
 */
public class InstrumentDetails {
    private String symbol;
    private String exchange;
    private String note;
    private String region;
    private String sign;

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSign() {
        return sign;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public String getNote() {
        return note;
    }

    public String getRegion() {
        return region;
    }

    /** The symbol of the position's instrument: the underlying its details screen opens on. */
    public String getUnderlyingSymbol() {
        return symbol;
    }

    /** The instrument's descriptive line (the security note), shown as the details' category. */
    public String getCategoryName() {
        return note;
    }
}
