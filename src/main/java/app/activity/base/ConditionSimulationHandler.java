/*
 * Message filter that works on a matching message type whose response lacks the CONDITIONS field.
 * It builds a new FIX string from the raw message plus a CONDITIONS tag carrying a fixed JSON
 * condition list, and sends that through the shared connection's dispatcher. The filter never
 * removes itself, so every later matching message without conditions is rewritten the same way.
 * Messages that already carry the tag are not touched.
 */
package app.activity.base;

import control.Control;

import fix.tag.FieldTags;

import app.misc.Dispatcher;

import utils.MessageUtils;

import fix.message.ActionContext;

/**
 * Appends a simulated condition list to a matching message that has none and dispatches the result.
 */
public class ConditionSimulationHandler implements Dispatcher.MessageFilter {
    public final DebugMenu debugMenu;

    public ConditionSimulationHandler(DebugMenu debugMenu) {
        this.debugMenu = debugMenu;
    }

    @Override
    public Boolean filterMessage(String messageType, String requestId, ActionContext actionContext) {
        // Both tests must pass: the type must match and the response must not already hold
        // CONDITIONS, so a message that has its own conditions is left as it is.
        if ("".equals(messageType) && !actionContext.response().has(FieldTags.CONDITIONS.id())) {
            String rawMessage = actionContext.rawMessage();
            try {
                // The simulated text is the raw message followed by the tag id, '=' and a JSON
                // block of six conditions. The first condition has no logic_op; the rest are
                // joined by AND, except DATETIME, which uses OR.
                String simulatedMessage = new StringBuilder().append(rawMessage).append("").append(FieldTags.CONDITIONS.id()).append("=")
                        .append("{\"condition_list\": {\n" +
                                "  \"cancel_order\": false,\n" +
                                "  \"allow_orth\": true,\n" +
                                "  \"list\": [\n" +
                                "    {\"c\": \"LAST\", \"param\": {\"conid_ex\": \"141513582@SMART\", \"value_op\":\">=\", \"price\": \"200\"}},\n" +
                                "    {\"c\": \"MARGIN_C\", \"param\": {\"margin_cushion_pct\": \"15\", \"value_op\":\"<=\"}, \"logic_op\": \"AND\"},\n" +
                                "    {\"c\": \"DAILY_PNL\", \"param\": {\"pnl\": \"2500\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"},\n" +
                                "    {\"c\": \"DATETIME\", \"param\": {\"datetime\": \"1732074117151\", \"value_op\":\"<=\"},\"logic_op\": \"OR\"},\n" +
                                "    {\"c\": \"VOL\", \"param\": {\"volume\": \"150000\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"},\n" +
                                "    {\"c\": \"FR\", \"param\": {\"fee_rate_pct\": \"15\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"}\n" +
                                "  ]\n" +
                                "}}")
                        .toString();
                // A new FIX string is dispatched; actionContext itself is not changed.
                Control.getInstance().getConnection().getDispatcher().dispatchFixString(simulatedMessage);
            } catch (Exception e) {
                // A failure while building or dispatching is only logged, and the method still
                // returns true below.
                MessageUtils.logErrorWithCause("Simulation failed", e);
            }
            return true;
        }
        // null for every message the check above does not take; true only for the one handled
        // there.
        return null;
    }
}
