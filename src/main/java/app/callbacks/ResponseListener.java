/*
 * Callback contract with one method, process, that takes an ActionContext; it also inherits
 * everything declared in CommandFlags.
 */
package app.callbacks;

import app.command.CommandFlags;

import fix.message.ActionContext;

public interface ResponseListener extends CommandFlags {
    void process(ActionContext context);
}
