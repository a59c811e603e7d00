package alerts;

import app.command.ApiRequest;

/**
 * The command of the alerts list subscription: the dispatcher routes the alerts messages to the
 * registered one (see {@link AlertListenerWrapper}, the one AlertsModel sends).
 */
public abstract class AlertsCommand extends ApiRequest {
}
