/*
 * Receives an alert lookup's result: the parsed response or an error text.
 */
package alerts;

public interface AlertsListener
{
    void onFailure(String error);

    void onSuccess(AlertResponse alertList);
}
