/*
 * Receives an option chain's exchanges and expirations with the current ones, or an error.
 */
package chart2;

import java.util.List;

public interface ExpirationsListener {
    void onError(String msg);
    void onExpirations(List<String> exchanges, String currentExchange, List<ExpirationData> expirationData, ExpirationData currentExpitation);
}
