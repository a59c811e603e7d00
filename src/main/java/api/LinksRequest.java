/*
 * Builds the outgoing message of type "B" that asks the server for links of one or more types.
 */
package api;

import java.util.Set;

import control.Control;
import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class LinksRequest extends ApiMessage {
    public LinksRequest () {
        super("B");
    }

    /**
     * Adds one LINK_TYPE field per type in the set's iteration order, with a "/u" suffix when the
     * type is UAR-applicable ("trade" becomes "trade/u"). It then adds one LINK_FLAGS field: "31"
     * when the snapshot cache is ensured, otherwise "15".
     */
    public static LinksRequest fromTypes(Set<LinkType> types) {
        LinksRequest message = new LinksRequest();
        message.init();
        for (LinkType linkType : types) {
            String type = linkType.getCode();
            if (linkType.isUarApplicable())
                type += "/u";
            message.add(FieldTags.LINK_TYPE.field(type));
        }
        long typesMask = Control.getInstance().getCacheManager().ensureSnapshotCache() ? 31L : 15L;
        String mask = Long.toString(typesMask);
        message.add(FieldTags.LINK_FLAGS.field(mask));
        return message;
    }

    public static LinksRequest fromType(LinkType type) {
        // A null type throws inside UniqueSets before any message is built.
        return fromTypes(SingleSets.singleton(type));
    }
}
