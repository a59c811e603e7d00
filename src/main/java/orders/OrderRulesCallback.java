/*
 * Receives a request's OrderRulesResponse, or an error text instead.
 */
package orders;

public interface OrderRulesCallback {

    public void onRulesReceived(OrderRulesResponse response);

    public void onError(String error);
}
