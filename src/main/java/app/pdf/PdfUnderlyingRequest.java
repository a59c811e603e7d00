package app.pdf;

import fix.tag.FieldTags;

/**
 * The Class PdfUnderlyingRequest.used for sending 'pu' to server, notifying underlying change 
 */
public class PdfUnderlyingRequest extends PdfRequest {
    /**
     * Instantiates a new PDF underlying request.
     */
    public PdfUnderlyingRequest() {
        // "PU" must match PdfManager.isUnderlyingMessage so the reply is routed to
        // handleContractChange.
        super("PU"); //$NON-NLS-1$
    }

    /**
     * For underlying.
     * 
     * @param underlying the underlying
     */
    public static PdfUnderlyingRequest forUnderlying(final String underlying) {
        final PdfUnderlyingRequest r = new PdfUnderlyingRequest();
        // The underlying is sent in the SYMBOL tag. The reply's SYMBOL then becomes the manager's
        // current symbol.
        r.addField(FieldTags.SYMBOL.toField(underlying));
        return r;
    }
}
