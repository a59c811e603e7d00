/*
 * The single entry point through which a response context reaches its handler.
 */
package app.command;

import fix.message.ActionContext;

public interface ResponseHandler {
    void process(ActionContext data);
}
