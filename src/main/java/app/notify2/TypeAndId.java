/*
 * Holds a notification's type and id from a 'w' message. parse reads the type from MESSAGE_TYPE
 * and the id from TEXT, the same field InboxMessage reads its id from. NotifyProcessor passes the
 * result to handleTypeId.
 */
package app.notify2;

import fix.tag.FieldTags;

import fix.message.ActionContext;
import fix.message.SettingsStore;

/**
 * Message Type and ID for the given notification.
 */
public class TypeAndId {
    public String type;
    public String id;

    public static TypeAndId parse(final ActionContext ctx) {
        SettingsStore props = ctx.getProperties();
        final String messageType = FieldTags.MESSAGE_TYPE.get(props);
        final String messageId = FieldTags.TEXT.get(props);
        return new TypeAndId(messageType, messageId);
    }

    public TypeAndId(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

}
