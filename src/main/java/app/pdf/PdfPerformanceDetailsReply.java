package app.pdf;

import java.util.ArrayList;
import java.util.List;

import fix.message.SettingsStore;
import fix.tag.FieldTags;
import text.StringSplitter;
import utils.FilledPair;

/**
 * The Class PdfPerformanceDetailsReply.
 */
public class PdfPerformanceDetailsReply extends PdfMessage {
    /**
     * Both x and y hold the raw string values split from one "x#y" token.
     */
    public static class PerformancePoint extends FilledPair {
        /**
         * Instantiates a new performance point.
         * 
         * @param x the x
         * @param y the y
         */
        public PerformancePoint(final String x, final String y) {
            super(x, y);
        }

        /**
         * Gets the x.
         * 
         * @return the x
         */
        public String getX() {
            return (String)getFirst();
        }

        /**
         * Gets the y.
         * 
         * @return the y
         */
        public String getY() {
            return (String)getSecond();
        }

        /**
         * To string.
         * 
         * @return the string
         */
        @Override
        public String toString() {
            return "PerformancePoint [y=" + (String)getSecond() + ", x=" + (String)getFirst() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** The m_points. */
    public final List m_points = new ArrayList();

    /** The m_strategies id. */
    public final String m_strategiesId;

    /** The m_scanner type. */
    public final PdfScannerType m_scannerType;

    /**
     * Instantiates a new PDF performance details reply.
     * 
     * @param message from which pdf is created. (tags extracted)
     */
    public PdfPerformanceDetailsReply(final SettingsStore message) {
        super(message);
        m_strategiesId = FieldTags.ROW_ID.get(message);
        m_scannerType = PdfScannerType.forCode(FieldTags.SCANNER_TYPE.get(message));
        // ROW_DATA holds points separated by "|", each written as "x#y". For example, "1#2|3#4"
        // gives two points.
        StringSplitter pointSplitter = new StringSplitter(FieldTags.ROW_DATA.get(message), "|"); //$NON-NLS-1$
        while (pointSplitter.hasMoreTokens()) {
            final String p = pointSplitter.nextToken();
            // break point to PdfPerformancePoint
            final String x = p.substring(0, p.indexOf("#")); //$NON-NLS-1$
            // Everything after the first "#" becomes y, so for "1#2#3" y is "2#3".
            final String y = p.substring(p.indexOf("#") + 1, p.length()); //$NON-NLS-1$
            m_points.add(new PerformancePoint(x, y));

        }
    }

    /**
     * Gets the points.
     * 
     * @return the points
     */

    public List getPoints() {
        return m_points;
    }

    /**
     * Gets the scanner type.
     * 
     * @return the scanner type
     */
    public PdfScannerType getScannerType() {
        return m_scannerType;
    }

    /**
     * Gets the strategies id.
     * 
     * @return the strategies id
     */
    public String getStrategiesId() {
        return m_strategiesId;
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        return "PdfPerformanceDetailsReply [m_scannerType=" + m_scannerType + ", m_strategiesId=" + m_strategiesId //$NON-NLS-1$ //$NON-NLS-2$
                + ", m_points=" + m_points + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
