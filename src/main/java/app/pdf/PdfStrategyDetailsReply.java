/*
 * A rows reply for strategy details that uses the shared reply code as its type and prints its
 * rows in toString.
 */
package app.pdf;

import fix.message.ActionContext;

public class PdfStrategyDetailsReply extends PdfRowsReply {
    /**
     * PdfManager notifies this key after a details reply, and PdfResultHandler.KEY_DETAILS uses
     * the same key.
     */
    public static final String TYPE = PdfReplyBase.CODE;

    public PdfStrategyDetailsReply(ActionContext actionContext, PdfStrategyRow rules) {
        super(actionContext, rules);
    }

    @Override
    public String toString() {
        return "PdfStrategyDetailsReply [m_rows=" + getRows() + "]";
    }
}
