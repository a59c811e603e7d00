package app.pdf;

import java.util.HashMap;

/**
 * The Class PDFColumnId.
 */
public class PdfColumnId {
    /** The Constant registry. */
    public static final HashMap registry = new HashMap();

    /** The Constant strategy. */
    public final static PdfColumnId strategy = new PdfColumnId("PS_STRATEGY"); //$NON-NLS-1$

    /** The Constant expectedProfit. */
    public final static PdfColumnId expectedProfit = new PdfColumnId("PS_EXPECTED_PROFIT"); //$NON-NLS-1$

    /** The Constant sharpeRatio. */
    public final static PdfColumnId sharpeRatio = new PdfColumnId("PS_SHARPE_RATIO"); //$NON-NLS-1$

    /** The Constant price. */
    public final static PdfColumnId price = new PdfColumnId("PS_PRICE"); //$NON-NLS-1$

    /** The Constant probProfit. */
    public final static PdfColumnId probProfit = new PdfColumnId("PS_PROBPROFIT"); //$NON-NLS-1$

    /** The Constant maximumReturn. */
    public final static PdfColumnId maximumReturn = new PdfColumnId("PS_MAXIMUM_RETURN"); //$NON-NLS-1$

    /** The Constant maximumPctReturn. */
    public final static PdfColumnId maximumPctReturn = new PdfColumnId("PS_MAXIMUM_PCT_RETURN"); //$NON-NLS-1$

    /** The Constant probMaxProfit. */
    public final static PdfColumnId probMaxProfit = new PdfColumnId("PS_PROBMAXPROFIT"); //$NON-NLS-1$

    /** The Constant maximumLoss. */
    public final static PdfColumnId maximumLoss = new PdfColumnId("PS_MAXIMUM_LOSS"); //$NON-NLS-1$

    /** The Constant maximumPctLoss. */
    public final static PdfColumnId maximumPctLoss = new PdfColumnId("PS_MAXIMUM_PCT_LOSS"); //$NON-NLS-1$

    /** The Constant probMaxLoss. */
    public final static PdfColumnId probMaxLoss = new PdfColumnId("PS_PROBMAXLOSS"); //$NON-NLS-1$

    /** The Constant marginImpact. */
    public final static PdfColumnId marginImpact = new PdfColumnId("PS_MARGIN_IMPACT"); //$NON-NLS-1$

    /** The Constant psDelta. */
    public final static PdfColumnId psDelta = new PdfColumnId("PS_DELTA"); //$NON-NLS-1$

    /** The Constant returnRisk. */
    public final static PdfColumnId returnRisk = new PdfColumnId("PS_RETURN_RISK"); //$NON-NLS-1$

    /** The Constant breakEven. */
    public final static PdfColumnId breakEven = new PdfColumnId("PS_BREAK_EVEN"); //$NON-NLS-1$

    /** The Constant action. */
    public final static PdfColumnId action = new PdfColumnId("PD_ACTION"); //$NON-NLS-1$

    /** The Constant ratio. */
    public final static PdfColumnId ratio = new PdfColumnId("PD_RATIO"); //$NON-NLS-1$

    /** The Constant expiry. */
    public final static PdfColumnId expiry = new PdfColumnId("PD_EXPIRY"); //$NON-NLS-1$

    /** The Constant strike. */
    public final static PdfColumnId strike = new PdfColumnId("PD_STRIKE"); //$NON-NLS-1$

    /** The Constant type. */
    public final static PdfColumnId type = new PdfColumnId("PD_TYPE"); //$NON-NLS-1$

    /** The Constant optionDelta. */
    public final static PdfColumnId optionDelta = new PdfColumnId("PD_DELTA"); //$NON-NLS-1$

    /** The Constant bidAsk. */
    public final static PdfColumnId bidAsk = new PdfColumnId("PD_BID_ASK"); //$NON-NLS-1$

    /** The Constant size. */
    public final static PdfColumnId size = new PdfColumnId("PD_SIZE"); //$NON-NLS-1$

    /** The Constant dataIndicator. */
    public final static PdfColumnId dataIndicator = new PdfColumnId("PD_DATA_INDICATOR"); //$NON-NLS-1$

    /** The m_key. */
    public final String m_key;

    /**
     * Instantiates a new PDF column id.
     * 
     * @param key the key
     */
    public PdfColumnId(final String key) {
        // Every instance registers itself by key when it is constructed. A later instance with the
        // same key replaces the earlier one in forKey lookups.
        m_key = key;
        registry.put(key, this);
    }

    /**
     * For key.
     * 
     * @param key the key
     * 
     * @return the PDF column id
     */
    public static PdfColumnId forKey(final String key) {
        // Returns null for keys that were never constructed, such as an unknown header token from
        // the server.
        return (PdfColumnId) registry.get(key);
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        // The "PdfColId:" prefix also appears in PdfStrategyCell.toString output.
        return "PdfColId:" + m_key; //$NON-NLS-1$
    }
}
