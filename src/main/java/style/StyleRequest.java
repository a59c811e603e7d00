/*
 * Builds the outgoing style request message of type "y", carrying the key, index and value that
 * StyleController.requestStyle passes in.
 */
package style;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class StyleRequest extends ApiMessage {
    public StyleRequest() {
        super("y");
    }

    public static ApiMessage buildRequest(String key, Integer index, String value) {
        StyleRequest request = new StyleRequest();
        request.addField(FieldTags.REQUEST_KEY.write(key));
        request.initHeader();
        request.addField(FieldTags.REQUEST_INDEX.write(index));
        request.addField(FieldTags.REQUEST_VALUE.write(value));
        return request;
    }
}
