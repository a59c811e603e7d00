/*
 * Reply message that StyleHandler.dispatch fills from the parsed fields. Its getters read the
 * foreground and background colors, truncate index, request key and font name that
 * StyleController.applyResult consumes.
 */
package style;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class StyleResult extends ApiMessage {
    public StyleResult() {
        super("?");
    }

    public String getForeground() {
        return FieldTags.FOREGROUND_FIELD.read(this);
    }

    public String getBackground() {
        return FieldTags.BACKGROUND_FIELD.read(this);
    }

    public Integer getTruncateIndex() {
        return FieldTags.TRUNCATE_INDEX.read(this);
    }

    /** The key of the request the reply answers. */
    public String getKey() {
        return FieldTags.REQUEST_KEY.read(this);
    }

    public String getFontName() {
        return FieldTags.FONT_FIELD.read(this);
    }
}
