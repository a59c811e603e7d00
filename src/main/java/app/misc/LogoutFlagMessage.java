/*
 * Builds a "z" message with sub type "M", the restart flag and a default id; only create() adds
 * these fields.
 */
package app.misc;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class LogoutFlagMessage extends ApiMessage {

    public static LogoutFlagMessage create(boolean isRestart) {
        LogoutFlagMessage ret = new LogoutFlagMessage();
        ret.add(FieldTags.SUB_TYPE.value("M"));
        ret.add(FieldTags.RESTART.value(isRestart));
        ret.addDefaultId();
        return ret;
    }

    public LogoutFlagMessage() {
        super("z");
    }
}
