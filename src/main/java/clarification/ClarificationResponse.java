/*
 * Reads the clarification text from a reply's settings once, at construction, and keeps it for
 * getText.
 */
package clarification;

import fix.tag.FieldTags;
import fix.message.ActionContext;
import fix.message.SettingsStore;

public class ClarificationResponse {

    public final String text;

    public  ClarificationResponse(ActionContext reply) {
        SettingsStore settings = reply.getSettings();
        text = FieldTags.CLARIFICATION_TEXT.readString(settings);
    }

    public String getText() {
        return text;
    }
}
