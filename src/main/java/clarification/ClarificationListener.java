/*
 * Callback for a clarification reply or a failure message.
 */
package clarification;

public interface ClarificationListener {
    void onSuccess(ClarificationResponse resp);
    void onFailure(String errorMessage);
}
