package app.pdf;

/**
 * The Class PdfExpiry.data container holding expiry string
 */
public class PdfExpiry {
    /** The m_exp. expiry string */
    public final String m_expiry;

    /** The m_default exp. */
    public final boolean m_defaultExpiry;

    /** The m_regular. */
    public final boolean m_regular;

    /**
     * Instantiates a new PDF expiry.
     * 
     * @param expiryString received from server
     */
    public PdfExpiry(final String expiryString) {
        // The format is "name#flags". For example, "X#dr" gives name X with both default and
        // regular set, while "X" alone gives both false.
        final String[] buf = expiryString.split("#"); //$NON-NLS-1$
        m_expiry = buf[0];

        // Flags are matched by letter containment anywhere in the suffix, so their order does not
        // matter.
        m_defaultExpiry = (buf.length > 1) && (buf[1].indexOf("d") > -1); //$NON-NLS-1$
        m_regular = (buf.length > 1) && (buf[1].indexOf("r") > -1); //$NON-NLS-1$
    }

    /**
     * Checks if is default expiry.
     * 
     * @return true, if is default expiry
     */
    public boolean isDefaultExpiry() {
        return m_defaultExpiry;
    }

    /**
     * Gets the expiry.
     * 
     * @return the expiry
     */
    public String getExpiry() {
        return m_expiry;
    }

    /**
     * Checks if is regular.
     * 
     * @return true, if is regular
     */
    public boolean isRegular() {
        return m_regular;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        return "PdfExpiry [m_regular=" + m_regular + ", m_defaultExp=" + m_defaultExpiry + ", m_exp=" + m_expiry //$NON-NLS-1$ //$NON-NLS-2$
                + "]"; //$NON-NLS-1$
    }
}
