/*
 * One-shot message filter registered by RedirectSimulationInput. On the first message of the
 * matching type, it unregisters itself and dispatches a FIX string made of a fixed prefix followed
 * by the stored user name. It returns TRUE for that message.
 */
package app.activity.base;

import control.Control;

import app.misc.Dispatcher;

import fix.message.ActionContext;

public class RedirectHandler implements Dispatcher.MessageFilter {
    public final RedirectSimulationInput input;
    public final String userName;

    public RedirectHandler(RedirectSimulationInput input, String userName) {
        this.input = input;
        this.userName = userName;
    }

    @Override
    public Boolean filterMessage(String messageType, String requestId, ActionContext actionContext) {
        if ("".equals(messageType)) {
            // Removed before dispatching, so this handler cannot act on the string it sends.
            Control.getInstance().getConnection().getDispatcher().removeMessageFilter(this);
            Control.getInstance().getConnection().getDispatcher().dispatchFixString(
                    new StringBuilder().append("").append(userName).toString());
            return Boolean.TRUE;
        }
        return null;
    }
}
