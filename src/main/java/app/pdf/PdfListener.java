package app.pdf;

import fix.message.ActionContext;

/**
 * Receives every reply the PdfManager routes. Calls can arrive on whatever thread dispatches
 * replies, and each callback may be handed a fresh object per message.
 */
public interface PdfListener{
    /**
     * Called when new market data is received.
     *
     * @param data the data
     */
    void onMarketData(PdfMarketData data);

    /**
     * Called when contract change data is received.
     *
     * @param message the message
     */
    void onContractChange(PdfContractChangeReply message);

    /**
     * Called when a risk reply is received.
     *
     * @param message the message
     */
    void onRiskReply(PdfRiskReply message);

    /**
     * Called when strategy details are received.
     *
     * @param details the details
     */
    void onDetails(PdfStrategyDetailsReply details);

    /**
     * Called when strategies updates are received.
     *
     * @param message the msg
     */
    void onStrategies(PdfStrategiesReply message);

    /**
     * Called when an error is reported.
     *
     * @param symbol       symbol which describes underlying the error applies to
     * @param errorMessage the error message
     * @param code         the code
     * @param major        whether the error is a major one
     * @param context      the inner context
     */
    void onError(String symbol, String errorMessage, Integer code, boolean major, ActionContext context);

    /**
     * Called when performance message is received.
     *
     * @param mesage pdf performance details message
     */
    void onPerformance(PdfPerformanceDetailsReply mesage);
}
