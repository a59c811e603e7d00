/*
 * Named thread that waits five seconds and then hands its stored ActionContext to processMessage
 * on the shared dispatcher.
 */
package app.activity.base;

import control.Control;

import fix.message.ActionContext;

public class DelayedLogoutThread extends Thread {
    public final DebugMenu debugMenu;
    public final ActionContext actionContext;

    public DelayedLogoutThread(DebugMenu debugMenu, String threadName, ActionContext actionContext) {
        super(threadName);
        this.debugMenu = debugMenu;
        this.actionContext = actionContext;
    }

    @Override
    public void run() {
        try {
            // An interrupt only ends the wait early; the message is still processed afterwards.
            sleep(5000);
        } catch (InterruptedException e) { }
        Control.getInstance().getConnection().getDispatcher().processMessage(actionContext);
    }
}
