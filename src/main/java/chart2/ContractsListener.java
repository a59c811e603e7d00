/*
 * Receives the parsed strike contracts of one expiration, or an error message.
 */
package chart2;

import java.util.List;

public interface ContractsListener {
    void onError(String msg);
    void onContracts(String underlyingPrice, List<StrikeContracts> data);
}
