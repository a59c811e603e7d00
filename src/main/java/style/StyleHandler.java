/*
 * Turns a raw reply into callbacks: process dispatches when PRIMARY_TAG is absent or blank, and
 * otherwise reports SECONDARY_TAG's value as an error. dispatch copies each recognized field into
 * a StyleResult and hands it to the callback.
 */
package style;

import app.command.ApiRequest;
import app.command.CommandFlags;
import fix.message.ActionContext;
import message.FieldIterator;
import fix.message.OrderResponseBuilder;
import fix.message.TagValue;
import fix.tag.FieldTags;

public class StyleHandler extends ApiRequest implements CommandFlags {
    /**
     * StyleController also builds one with null, used only for unsetCommand.
     */
    public StyleCallback handler;

    public StyleHandler(StyleCallback _handler) {
        this.handler = _handler;
    }

    public static boolean isEmptyValue(ActionContext message) {
        final String firstTag = message.getField(FieldTags.PRIMARY_TAG.getTag());
        return firstTag == null || OrderResponseBuilder.isBlankValue(firstTag);
    }

    @Override
    public void process(ActionContext message) {
        if (isEmptyValue(message)) {
            dispatch(message);
        } else {
            failWithMessage(message.getField(FieldTags.SECONDARY_TAG.getTag()));
        }
    }

    @Override
    public void failWithMessage(String message) {
        this.handler.onError(message);
    }

    @Override
    public void dispatch(ActionContext message) {
        StyleResult result = new StyleResult();
        FieldIterator it = new FieldIterator(message.getData());
        while (it.hasNext()) {
            TagValue tagValue = it.next();
            // Tag 35 is skipped, and tags that findKey does not know are dropped.
            if (tagValue.getTag() != 35) {
                FieldTags.ActionKey field = FieldTags.findKey(tagValue.getTag());
                if (field != null) {
                    // Each value is parsed into a typed field by its key before being added.
                    result.addField(field.parseValue(tagValue.getValue()));
                }
            }
        }
        this.handler.onResult(result);
    }
}
