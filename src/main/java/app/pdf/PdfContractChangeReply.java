package app.pdf;

import java.util.Arrays;

import fix.message.SettingsStore;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * The Class PdfContractChangeReply. holds data received from server with m_id=PU.
 */
public class PdfContractChangeReply extends PdfMessage {
    /** The Constant STOCK_MARKER. */
    private static final String STOCK_MARKER = "stock=false"; //$NON-NLS-1$

    /** The m_user symbol. */
    public final String m_userSymbol;

    /** The m_stock. */
    public final boolean m_stock;

    /** The m_expiry list(name + regular/default info). */
    public final PdfExpiry[] m_expiryList;

    /**
     * Instantiates a new PDF contract change reply.
     * 
     * @param message from which data is extracted
     */
    public PdfContractChangeReply(final SettingsStore message) {
        // Symbol and expiry are read by the superclass. Only the contract-specific fields are
        // parsed here.
        super(message);
        m_userSymbol = FieldTags.USER_SYMBOL.get(message);
        final String buf = FieldTags.CONTRACT_INFO.get(message);
        // A missing contract info field is treated as a stock. Only a literal "stock=false"
        // substring marks a non-stock.
        m_stock = buf == null ? true : !buf.contains(STOCK_MARKER);
        final String expries = FieldTags.EXPIRY_LIST.get(message);
        // An empty expiry list is logged and yields an empty array, never null, so callers can
        // iterate without a check.
        if (CoreUtils.isEmpty(expries)) {
            MessageUtils.logError("PDF expiry string empty !"); //$NON-NLS-1$
            m_expiryList = new PdfExpiry[0];
            return;
        }

        // The expiry list is comma separated and each entry is parsed by PdfExpiry. For example,
        // "A#d,B" gives two entries.
        final String[] exps = expries.split(","); //$NON-NLS-1$
        m_expiryList = new PdfExpiry[exps.length];
        for (int i = 0; i < exps.length; i++) {
            m_expiryList[i] = new PdfExpiry(exps[i]);
        }
    }

    /**
     * Checks if is stock. is stock?
     * 
     * @return true, if is stock
     */
    public boolean isStock() {
        return m_stock;
    }

    /**
     * Gets the expries.
     * 
     * @return the expries
     */
    public PdfExpiry[] getExpries() {
        return m_expiryList;
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        return "PdfContractChangeReplyMessage [m_expryList=" + //$NON-NLS-1$
                ((m_expiryList != null) ? (Arrays.asList(m_expiryList)) : (null)) + ", m_symbol=" + getSymbol() + //$NON-NLS-1$
                ", m_userSymbol=" + m_userSymbol + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
