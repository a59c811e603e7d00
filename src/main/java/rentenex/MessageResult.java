/*
 * Snapshot of a reply: whether its store holds a reject field, and the trade records that
 * TradeConverter builds from its data, copied into a list this object owns.
 */
package rentenex;

import java.util.ArrayList;
import java.util.List;

import fix.message.ActionContext;
import fix.tag.FieldTags;

public class MessageResult {
    public final boolean rejected;
    public final List fields = new ArrayList();

    public MessageResult(ActionContext result) {
        rejected = FieldTags.REJECT.find(result.getStore()) != null;
        fields.addAll(TradeConverter.toTradeList(result));
    }

    public boolean isRejected() {
        return rejected;
    }

    public List getFields() {
        return fields;
    }
}
