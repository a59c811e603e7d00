/*
 * Routes each incoming response. process reads the context's fields and sends failures to
 * onFailure, which by default passes the MESSAGE_FIELD text to failWithMessage; every other
 * response goes to the subclass's dispatch.
 */
package app.command;

import fix.tag.FieldTags;

import fix.message.ActionContext;
import fix.message.SettingsStore;

public abstract class ApiRequest implements ResponseHandler {
    @Override
    public void process(final ActionContext context) {
        final SettingsStore id = context.getFields();
        // A response fails when BOOL_FIELD is set and isDisabled reports false, or when
        // ERROR_FIELD holds any value.
        final boolean success = !FieldTags.BOOL_FIELD.isSet(id) || FieldTags.BOOL_FIELD.isDisabled(id);
        if (!success || FieldTags.ERROR_FIELD.get(id) != null) {
            onFailure(FieldTags.MESSAGE_FIELD.getString(id), context);
        } else {
            dispatch(context);
        }
    }

    public void onFailure(final String msg, final ActionContext context) {
        failWithMessage(msg);
    }

    public abstract void failWithMessage(String s);

    public abstract void dispatch(ActionContext context);

    public void reset() {
    }

}
