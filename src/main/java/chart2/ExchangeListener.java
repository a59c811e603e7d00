package chart2;

import java.util.List;

/**
 * Receives the price series of a performance chart request (PerformanceChartHandler): its points
 * (null where a point has no value) and the target expiration, or an error.
 */
public interface ExchangeListener {
    void onError(String errorMessage);
    void onExchanges(List<ChartPoint> points, String targetExpiration);
}
