/*
 * Abstract reply base that passes null to PdfRequest and exposes the reply code PD.
 */
package app.pdf;

public abstract class PdfReplyBase extends PdfRequest {
    public static String CODE = "PD";

    protected PdfReplyBase() {
        super(null);
    }
}
