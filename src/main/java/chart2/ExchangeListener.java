package chart2;

import java.util.List;

/**
 * Receives the list of exchanges.
 */
public interface ExchangeListener {
    void onError(String errorMessage);
    void onExchanges(List<String> exchanges, String currentExchange);
}
