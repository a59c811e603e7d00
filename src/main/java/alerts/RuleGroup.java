package alerts;

/**
 * Deletes an alert (the alert editor's "deleter"): the alert delete command, sent for one alert
 * id; the outcome arrives through the callback and a failure's text through getErrorMessage.
 */
public class RuleGroup extends DeleteAlertCommand {

    public void delete(Long alertId, AlertCallback callback) {
        cancelAlert(alertId, callback);
    }
}
