/*
 * Checks SecType.sharedFlag before anything else on every call, so turning the flag off disables
 * the filter at its next message. For a matching type whose response has no NOTICE field, it
 * inserts a fixed HTML notice with a link built from NOTICE_URL. It then re-processes the context
 * and returns true.
 */
package app.activity.base;

import control.Control;

import fix.tag.FieldTags;

import app.misc.Dispatcher;

import app.contract2.SecType;

import fix.message.ActionContext;

/**
 * Adds the Paxos order notice to a matching message and processes it again.
 * Removes itself once the shared flag is off.
 */
public class PaxosNoticeHandler implements Dispatcher.MessageFilter {
    /**
     * Link target placed in the anchor of the inserted notice.
     */
    private static final String NOTICE_URL = "https://www.northwind.example/en/index.php?f=14186";

    public final DebugMenu debugMenu;

    public PaxosNoticeHandler(DebugMenu debugMenu) {
        this.debugMenu = debugMenu;
    }

    @Override
    public Boolean filterMessage(String msgName, String destination, ActionContext actionContext) {
        // With the flag off, the filter unregisters and returns null without looking at the
        // message.
        if (!SecType.sharedFlag.get()) {
            Control.getInstance().getConnection().getDispatcher().removeMessageFilter(this);
            return null;
        }
        // Unlike CryptoNoticeHandler, this filter stays registered after rewriting. It skips a
        // response that already has a NOTICE, instead of overwriting it.
        if (msgName.equals("") && !actionContext.response().has(FieldTags.NOTICE.id())) {
            actionContext.response().set(
                    FieldTags.NOTICE.id(),
                    "<html><head></head><body>&nbsp;&nbsp;&nbsp;" +
                            "<span style=\"color:blue;font-size:300%;\">By tapping Submit to transmit your order, you are placing an order to trade cryptocurrency with Paxos, a New York limited trust company, and not at Northwind Trading. " +
                            "No order to trade a cryptocurrency is accepted until accepted by Paxos.</span><br><br>" +
                            "&nbsp;&nbsp;&nbsp;<a href=\"" + NOTICE_URL + "\">For more information, please tap here</a>" +
                            "</body></html>");
            // The edited context is processed again here, and true is returned for it.
            Control.getInstance().getConnection().getDispatcher().processMessage(actionContext);
            return true;
        }
        return null;
    }
}
