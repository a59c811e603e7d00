/*
 * Turns every response into a link map. Both process and dispatch pass the context's data and the
 * subclass's primary and secondary collections to MessageUtil.createLinks, then hand the map to
 * handleLinks. Because process is overridden, the inherited success and failure check never runs
 * here.
 */
package app.command;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import fix.message.ActionContext;
import fix.message.MessageUtil;

public abstract class LinksRequestCommand extends ApiRequest {
    /**
     * A raw, immutable empty set from Collections.emptySet; adding to it throws
     * UnsupportedOperationException.
     */
    public static final Set EMPTY = Collections.emptySet();


    @Override
    public void process(final ActionContext context) {
        handleLinks(buildLinks(context, getPrimary(), getSecondary()), context);
    }


    @Override
    public void failWithMessage(String errorMsg) {
        // failWithMessage is reachable only through onFailure, which the overridden process never calls, so
        // reaching here means a broken call path.
        throw new IllegalStateException("LinksRequestCommand.fail(String) - this should not be called");
    }

    @Override
    public final void dispatch(final ActionContext context) {
        handleLinks(buildLinks(context, getPrimary(), getSecondary()), context);
    }


    public Map buildLinks(final ActionContext fields, final Collection primary, final Collection secondary) {
        return MessageUtil.createLinks(fields.getData(), primary, secondary);
    }

    public abstract void handleLinks(final Map links, final ActionContext context);

    public abstract Collection getPrimary();

    public abstract Collection getSecondary();

}
