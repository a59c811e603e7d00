/*
 * One-shot message filter that overwrites the notice text in a matching message's response with a
 * fixed crypto-custody notice containing an HTML link. It then has the dispatcher process the
 * edited context again. It unregisters itself on the first message of the matching type, whether
 * or not that message has a notice, so at most one message is rewritten.
 */
package app.activity.base;

import control.Control;

import fix.tag.FieldTags;

import app.misc.Dispatcher;

import fix.message.ActionContext;

public class CryptoNoticeHandler implements Dispatcher.MessageFilter {
    public final DebugMenu debugMenu;

    public CryptoNoticeHandler(DebugMenu debugMenu) {
        this.debugMenu = debugMenu;
    }

    @Override
    public Boolean filterMessage(String messageType, String requestId, ActionContext actionContext) {
        if ("cc".equals(messageType)) {
            // Removed before processMessage runs, so this handler cannot act on the context it
            // re-processes.
            Control.getInstance().getConnection().getDispatcher().removeMessageFilter(this);
            // Only an existing NOTICE field is overwritten. A message without one falls through to
            // return null, and the filter is already gone.
            if (actionContext.response().has(FieldTags.NOTICE.id())) {
                actionContext.response().set(
                        FieldTags.NOTICE.id(),
                        "Paxos is a New York limited trust company. If you place an order in a spot cryptocurrency, " +
                                "that order will be placed with Paxos (not Northwind Trading), and your positions will be held in your name at Paxos (not Northwind Trading). " +
                                "For more information, please <a href=\"https://www.northwind-hu.example/\">check this link</a>."
                );
                Control.getInstance().getConnection().getDispatcher().processMessage(actionContext);
                return true;
            }
        }
        return null;
    }
}
