package app.command;

import action.ActionContext;

/**
 * Callback for one incoming response, keyed by the context id.
 */
public interface ResponseHandler {
    void process(ActionContext data);
}
