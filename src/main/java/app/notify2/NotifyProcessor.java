/*
 * Routes notification messages to typed handlers. dispatch reads SUBMSG_TYPE, builds the matching
 * value object (ContentLimit, InboxMessage, Bulletin, SprdIdsEntry, ActionSet or TypeAndId) and
 * calls the subclass's abstract handler. processAsync hands the work to Control's login-callback
 * worker when one exists. process runs dispatch directly on the caller's thread.
 */
package app.notify2;

import app.contract2.PromptRequest;

import control.Control;

import fix.tag.FieldTags;

import utils.MessageUtils;
import utils.WorkerThreadBase;

import fix.message.ActionContext;

public abstract class NotifyProcessor {
    public final void process(final ActionContext context) {
        dispatch(context);
    }

    /**
     * The enqueued task calls process, which is just dispatch, so both branches end in the same
     * routing; only the thread differs.
     */
    public void processAsync(final ActionContext context) {

        WorkerThreadBase loginCallbackWorker = Control.getInstance().getLoginCallback();
        // process in the callback thread when available, otherwise on the current thread
        if (loginCallbackWorker != null)
            loginCallbackWorker.enqueue(() -> process(context));
        else
            dispatch(context);
    }

    public final void dispatch(final ActionContext context) {
        final String submsgtype = FieldTags.SUBMSG_TYPE.get(context.getProperties());

        // A message without a sub-type is logged and dropped, and no handler runs.
        if (submsgtype == null) {
            MessageUtils.logWarning("NotifyProcessor.processInt() SUBMSG_TYPE is null");
            return;
        }

        // Matching is case-sensitive: "T" calls handleSignal with no data, while "t" parses an
        // action set. Unknown sub-types are only logged.
        switch (submsgtype) {
            case "F":
                handleLimit(new ContentLimit(context));
                return;
            case "M":
                handleInbox(InboxMessage.fromMessage(context));
                return;
            case "B":
                handleBulletin(new Bulletin(context));
                return;
            case "U":
                handleUpdate(new SprdIdsEntry(context));
                return;
            case "T":
                handleSignal();
                return;
            case "t":
                // ActionSet.parse returns null on malformed JSON, and that null is passed on to
                // handleActionSet.
                handleActionSet(ActionSet.parse(context));
                return;
            case "w":
                handleTypeId(TypeAndId.parse(context));
                return;
            default:
                MessageUtils.logWarning("NotifyProcessor.processInt() unknown SUBMSG_TYPE: " + submsgtype);
        }
    }

    public abstract void handleLimit(ContentLimit limit);

    public abstract void handleInbox(InboxMessage message);

    public abstract void handleBulletin(Bulletin bulletin);

    public abstract void handleModel(PromptRequest promptRequest);

    public abstract void handleUpdate(SprdIdsEntry sprdIdsEntry);

    public abstract void handleSignal();

    public abstract void handleActionSet(ActionSet actionSet);

    public abstract void handleTypeId(TypeAndId tid);

}
