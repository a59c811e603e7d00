package app.pdf;

import pdf.PdfProbabilityBasis;
import fix.tag.FieldTags;

public class PdfStrategiesRequest extends PdfRequest {
    /** The strategies command. */
    public static String strategiesCommand = "PS"; //$NON-NLS-1$

    /**
     * Instantiates a new pdf strategies request.
     */
    public PdfStrategiesRequest() {
        // The code is shared with PdfStrategiesReply.strategiesCommand and
        // PdfManager.isStrategiesMessage, so changing it changes the routing of replies.
        super(strategiesCommand);
    }

    /**
     * For strategies.
     * 
     * @param resultDetails result details
     * @param resultType result type
     * @param probabilityBasis probability measure basis
     * @param includeFees include or exclude fees
     * @param scannerType scanner type
     * @return the request
     */

    public static PdfStrategiesRequest forStrategies(final boolean resultDetails, final int resultType,
            final PdfProbabilityBasis probabilityBasis, final boolean includeFees, final PdfScannerType scannerType) {
        final PdfStrategiesRequest r = new PdfStrategiesRequest();
        // All options are always sent. The boolean and int values are encoded by the FieldTags
        // helpers.
        r.addField(FieldTags.RESULT_DETAILS.toField(resultDetails));
        r.addField(FieldTags.RESULT_TYPE.toField(resultType));
        // probabilityBasis and scannerType must not be null, because their id and code are read
        // here.
        r.addField(FieldTags.PROBABILITY_BASIS.toField(probabilityBasis.id()));
        r.addField(FieldTags.INCLUDE_FEES.toField(includeFees));
        r.addField(FieldTags.SCANNER_TYPE.toField(scannerType.getCode()));
        return r;
    }
}
