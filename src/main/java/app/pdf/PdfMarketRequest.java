package app.pdf;

import fix.tag.FieldTags;

/**
 * The Class PdfMarketRequest used for sending pm request.
 */
public class PdfMarketRequest extends PdfRequest {
    /**
     * Instantiates a new PDF market request.
     */
    public PdfMarketRequest() {
        super("PM"); //$NON-NLS-1$
    }

    /**
     * For market.
     * 
     * @param underlying the underlying
     * @param symbol the symbol
     * @param reset reset flag
     * @return the api message
     */
    public static PdfMarketRequest forMarket(final String underlying, final String symbol, final boolean reset) {

        final PdfMarketRequest r = new PdfMarketRequest();
        // The expiry goes in the EXPIRY tag despite the parameter name. Replies must echo it to
        // pass isMismatch.
        r.addField(FieldTags.SYMBOL.toField(underlying));
        r.addField(FieldTags.EXPIRY.toField(symbol));
        // The RESET tag is sent only when it is true. Its absence means no reset.
        if(reset){
            r.addField(FieldTags.RESET.toField(reset));
        }
        return r;
    }
}
