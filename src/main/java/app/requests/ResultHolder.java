/*
 * Wraps one PdfScannerType, readable through the public final field or getValue.
 */
package app.requests;

import app.pdf.PdfScannerType;

public class ResultHolder {
    public final PdfScannerType value;

    public ResultHolder(String text, PdfScannerType value) {
        this.value = value;
    }

    public PdfScannerType getValue() {
        return value;
    }
}
