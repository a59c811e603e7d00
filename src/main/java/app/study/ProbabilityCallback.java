/*
 * Receives the parsed probability list or an error text.
 */
package app.study;

import java.util.List;

public interface ProbabilityCallback {
    void onError(String error);

    void onResult(List<PriceProbability> prices);
}
