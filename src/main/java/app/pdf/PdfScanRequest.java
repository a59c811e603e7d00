package app.pdf;

import java.util.Iterator;
import java.util.List;

import fix.tag.FieldTags;

/**
 * The Class PdfScanRequest.
 */
public class PdfScanRequest extends PdfRequest {
    /**
     * Join strategies.
     * 
     * @param strategyNames the strategies
     * 
     * @return the string
     */
    public static String joinStrategies(final List strategyNames) {
        // This builds a comma-joined list with no trailing separator. For example, [a,b] gives
        // "a,b" and an empty list gives "".
        final StringBuilder sb = new StringBuilder();
        for (Iterator it = strategyNames.iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * Instantiates a new PDF scan request.
     */

    public PdfScanRequest() {
        super("PP"); //$NON-NLS-1$
    }

    /**
     * For scan.
     * 
     * @param strategyNames the strategies belonging to that scan
     * @param type the type of scan
     * @param resultDetails the result details request
     * 
     * @return a prepared scan request
     */
    public static PdfScanRequest forScan(final List strategyNames, final PdfScannerType type,final String resultDetails) {
        final PdfScanRequest r = new PdfScanRequest();
        // The resultDetails string is sent in the EXPIRY tag.
        r.addField(FieldTags.EXPIRY.toField(resultDetails));
        final String strategies = joinStrategies(strategyNames);
        r.addField(FieldTags.ROW_ID.toField(strategies));
        // The scanner type's code is sent, and replies map it back through forCode.
        r.addField(FieldTags.SCANNER_TYPE.toField(type.getCode()));
        return r;
    }
}
