package app.pdf;

import fix.message.ActionContext;

/**
 * The Class PdfStrategiesReply. holds data received with m_id=PS
 */
public class PdfStrategiesReply extends PdfRowsReply {
    /** The Constant strategiesCommand. */
    public static final String strategiesCommand = PdfStrategiesRequest.strategiesCommand;

    /**
     * Instantiates a new PDF strategies reply.
     * 
     * @param message the message
     * @param header the header
     */
    public PdfStrategiesReply(final ActionContext message, final PdfStrategyRow header) {
        // The header may be null, in which case the constructor learns it from this same message.
        super(message, header);
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        return "PdfStrategiesReply [m_rows=" + getRows() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
