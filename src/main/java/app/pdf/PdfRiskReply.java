package app.pdf;

import fix.message.SettingsStore;
import fix.tag.FieldTags;

public class PdfRiskReply extends PdfMessage {
    /** The risk command. */
    public static String riskCommand = "PR"; //$NON-NLS-1$

    /** The m_risk level. */
    public final String riskLevel;

    /** The m_risk limit. */
    public final String riskLimit;

    /** The m_risk value. */
    public final String riskValue;

    /** The m_risk unit. */
    public final String riskUnit;

    /**
     * Instantiates a new pdf risk reply.
     * 
     * @param message the message
     */
    public PdfRiskReply(final SettingsStore message) {
        super(message);
        // All risk values are kept as raw strings exactly as received, with no numeric parsing.
        riskLevel = FieldTags.RISK_LEVEL.get(message);
        riskLimit = FieldTags.RISK_LIMIT.get(message);
        riskValue = FieldTags.RISK_VALUE.get(message);
        riskUnit = FieldTags.RISK_UNIT.get(message);
    }

    /**
     * Gets the risk value.
     * 
     * @return the risk value
     */
    public String getRiskValue() {
        return riskValue;
    }

    /**
     * Gets the risk limit.
     * 
     * @return the risk limit
     */
    public String getRiskLimit() {
        return riskLimit;
    }

    /**
     * Gets the risk level.
     * 
     * @return the risk level
     */
    public String getRiskLevel() {
        return riskLevel;
    }

    /**
     * Gets the risk unit.
     * 
     * @return the risk unit
     */
    public String getRiskUnit() {
        return riskUnit;
    }
}
