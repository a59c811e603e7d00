package chart2;

/**
 * Receives the performance summary of an option strategy (Control.sendQuoteRequestWithResult; its
 * only caller is the option chain's performance details).
 */
public interface SummaryListener {
    void onError(String errorMessage);
    void onSummary(ChartSummary data);
}
