/*
 * Receives a ComboIdentifier built from a reply, or an error message.
 */
package chart2;

public interface MessageListener {
    void onMessage(ComboIdentifier message);
    void onError(String errorMessage);
}
