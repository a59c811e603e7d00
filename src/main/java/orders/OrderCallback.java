/*
 * Receives an order request's outcome: an error text or an AlgoConfig.
 */
package orders;

public interface OrderCallback {
    void onError(String error);

    void onResult(AlgoConfig msg);
}
