package app.pdf;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

/**
 * The Class PdfChartRequest used as request for chart ticks.
 */
public class PdfChartRequest extends PdfRequest {
    /** The chart command. */
    public static String chartCommand = "PC"; //$NON-NLS-1$

    /**
     * Instantiates a new PDF chart request.
     */
    public PdfChartRequest() {
        // The chart command code is shared with PdfManager.isChartMessage. Chart replies are
        // handled like market data.
        super(chartCommand);
    }

    /**
     * For chart.
     * 
     * @param value the value
     * 
     * @return the api message
     */
    public static ApiMessage forChart(final String value) {

        final ApiMessage r = new PdfChartRequest();

        // Only the chart value is sent. The manager checks separately that an underlying is set
        // before calling this.
        r.addField(FieldTags.CHART_VALUE.toField(value));
        return r;
    }
}
