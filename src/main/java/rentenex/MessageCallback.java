/*
 * Receives the outcome of a request: a parsed result or an error text.
 */
package rentenex;

public interface MessageCallback {
    void onMessage(MessageResult tradeList);
    void onFail(String error);
}
