/*
 * Builds a "JP" message with a default id and sub type FEATURES; only create() adds those fields,
 * the bare constructor does not.
 */
package app.misc;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class FeaturesMessage extends ApiMessage {

    public static FeaturesMessage create() {
        FeaturesMessage ret = new FeaturesMessage();
        ret.addDefaultId();
        ret.add(FieldTags.SUB_TYPE.value("FEATURES"));
        return ret;
    }

    public FeaturesMessage() {
        super("JP");
    }
}
