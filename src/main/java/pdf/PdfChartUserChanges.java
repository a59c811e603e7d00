/*
 * Encodes one chart modification as a single string. The Double-based constructor checks its
 * parameters against the modification type and builds text such as "vol:…|shift:…". isReset
 * compares that text with the shared RESET instance's "reset".
 */
package pdf;

import text.CoreUtils;

import utils.MessageUtils;

public class PdfChartUserChanges {

    public static final PdfChartUserChanges RESET = new PdfChartUserChanges("reset");

    public enum PdfModType{
        BAR,
        VOL,
        SHIFT,
        COMBO,
        RESET
    }

    public String value;

    public PdfChartUserChanges(String value) {
        this.value = value;
    }

    public PdfChartUserChanges(Double paramOne, Double paramTwo, PdfModType pdfModType ) {

        // COMBO needs both parameters, and every other type except RESET needs paramOne. If one is
        // missing, the error is logged, the constructor returns and value stays null.
        if (pdfModType == PdfModType.COMBO && (paramOne == null || paramTwo == null)) {
            MessageUtils.logError("Missing paramOne and/or paramTwo for pdf mod type:" + pdfModType);
            return;

        } else if (pdfModType != PdfModType.RESET) {
            if (paramOne == null) {
                MessageUtils.logError("Missing paramOne for pdf mod type:" + pdfModType);
                return;
            }
        }

        switch (pdfModType) {
            case BAR:
                // For example, paramOne 1.5 and paramTwo 2.0 give "bar:1.5#2.0".
                value = "bar:" + paramOne + "#" + paramTwo;
                break;
            case COMBO:
                // For example, 0.2 and 3.0 give "vol:0.2|shift:3.0".
                value = "vol:" + paramOne + "|shift:" + paramTwo;
                break;
            case VOL:
                value = "vol:" + paramOne;
                break;
            case SHIFT:
                value = "shift:" + paramOne;
                break;
            case RESET:
                value = "reset";
                break;
            default:
                value = null;
                MessageUtils.logError("Unknown PDF mod Type");
                break;
        }
    }


    public String getValue() {
        return value;
    }

    public boolean isReset() {
        return CoreUtils.objectsEqual(value, RESET.value);
    }
}
