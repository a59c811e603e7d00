/*
 * Builds the studies request: create makes a new message, initializes it, sets the request type
 * and appends one study-config field per string in the list, keeping list order.
 */
package history;

import java.util.Iterator;
import java.util.List;

import fix.tag.FieldTags;
import fix.message.ApiMessage;

/**
 * Request message carrying a list of study configs
 */

public class SymbolStudiesRequest extends ApiMessage {

    public SymbolStudiesRequest() {
        super("tv");
    }

    public static SymbolStudiesRequest create(List list) {
        SymbolStudiesRequest req = new SymbolStudiesRequest();
        req.init();
        req.addField(FieldTags.REQUEST_TYPE.withValue("studies"));

        // A null list gives a request with the type field only.
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                String config = (String) it.next();
                req.addField(FieldTags.STUDY_CONFIG.withValue(config));
            }
        }

        return req;
    }
}
