/*
 * Builds a message of type "p". createWithFlag calls init before it adds the content-flag tag with
 * the given boolean.
 */
package app.rules;

import fix.tag.FieldTags;
import fix.message.ApiMessage;

public class ParamRequest extends ApiMessage {

    public ParamRequest() {
        super("p");
    }

    public static ParamRequest createWithFlag(boolean flag) {
        ParamRequest request = new ParamRequest();
        request.init();
        request.addTag(FieldTags.CONTENT_FLAG.withFlag(flag));
        return request;
    }
}
