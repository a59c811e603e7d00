package app.pdf;

import java.util.HashMap;
import java.util.Map;

import app.strings.UiStrings;

/**
 * The Class PdfScannerType.
 */
public class PdfScannerType {
    /** The Constant registry. */
    public static final Map registry = new HashMap();

    /** The Constant scannerStock. */
    public final static PdfScannerType scannerStock = new PdfScannerType(UiStrings.get(UiStrings.PDF_SCANNER_STOCK), "1"); //$NON-NLS-1$

    /** The Constant scannerOption. */
    public final static PdfScannerType scannerOption = new PdfScannerType(UiStrings.get(UiStrings.PDF_SCANNER_OPTION), "2"); //$NON-NLS-1$

    /** The Constant scannerFuture. */
    public final static PdfScannerType scannerFuture = new PdfScannerType(UiStrings.get(UiStrings.PDF_SCANNER_FUTURE), "3"); //$NON-NLS-1$

    /** The Constant scannerIndex. */
    public final static PdfScannerType scannerIndex = new PdfScannerType(UiStrings.get(UiStrings.PDF_SCANNER_INDEX), "4"); //$NON-NLS-1$

    /** The Constant scannerBond. */
    public final static PdfScannerType scannerBond = new PdfScannerType(UiStrings.get(UiStrings.PDF_SCANNER_BOND), "5"); //$NON-NLS-1$

    /** The Constant scannerForex. */
    public final static PdfScannerType scannerForex = new PdfScannerType(UiStrings.get(UiStrings.PDF_SCANNER_FOREX), "6"); //$NON-NLS-1$

    /** The m_label. */
    public final String m_label;

    /** The m_code. */
    public final String m_code;

    /**
     * Instantiates a new PDF scanner type.
     * 
     * @param caption the caption
     * @param code the code
     */
    public PdfScannerType(final String caption, final String code) {
        // The label is a localized caption and only the code goes on the wire.
        m_code = code;
        m_label = caption;
        // Instances register by code. forCode returns null for any code not among the constants
        // here.
        registry.put(code, this);
    }

    /**
     * For code.
     * 
     * @param code the code
     * 
     * @return the PDF scanner type
     */
    public static PdfScannerType forCode(final String code) {
        return (PdfScannerType)registry.get(code);
    }

    /**
     * Gets the label.
     * 
     * @return the label
     */
    public String getLabel() {
        return m_label;
    }

    /**
     * Gets the code.
     * 
     * @return the code
     */
    public String getCode() {
        return m_code;
    }
}
