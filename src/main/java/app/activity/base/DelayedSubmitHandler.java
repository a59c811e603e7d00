/*
 * Message filter whose delay runs on a separate thread, so the thread that calls filterMessage is
 * not blocked for the five seconds.
 */
package app.activity.base;

import control.Control;

import app.misc.Dispatcher;

import fix.message.ActionContext;

/**
 * Removes itself on the first matching message and dispatches it again from a new thread after a five-second delay.
 */
public class DelayedSubmitHandler implements Dispatcher.MessageFilter {
    public final DebugMenu debugMenu;

    public DelayedSubmitHandler(DebugMenu debugMenu) {
        this.debugMenu = debugMenu;
    }

    /**
     * Blocks the calling thread for five seconds, then dispatches the given text wrapped between
     * two literal pieces as a FIX string. An interrupt only cuts the wait short.
     */
    public static void sendDelayed(String message) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) { }
        Control.getInstance().getConnection().getDispatcher()
                .dispatchFixString(new StringBuilder().append("").append(message).append("").toString());
    }

    @Override
    public Boolean filterMessage(String messageType, String requestId, ActionContext actionContext) {
        if (messageType.equals("")) {
            Control.getInstance().getConnection().getDispatcher().removeMessageFilter(this);
            // What gets resent is the requestId argument, not the raw message. Sleeping on a new
            // thread lets filterMessage return TRUE at once.
            new Thread(() -> sendDelayed(requestId)).start();
            return Boolean.TRUE;
        }
        return null;
    }
}
