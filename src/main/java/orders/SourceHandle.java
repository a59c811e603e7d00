package orders;

import fix.tag.FieldTags;
import fix.tag.FixTag;
import fix.tag.StringTag;

public class SourceHandle {
    public final FieldTags.ActionKey source;
    public final String name;

    /**
     * The constructor registers this handle with OrderFields, so every instance is recorded there
     * as a side effect.
     */
    public SourceHandle(String name, FieldTags.ActionKey main) {
        this.name = name;
        this.source = main;
        OrderFields.registerField(this);
    }

    /** The tag number of the source field (the key its values are parsed under). */
    public int count() {
        return this.source.getCode();
    }

    /**
     * The order's field holding the text as received: the order screens read it by their own type (the order's
     * limit price comes under LIMIT, an int field elsewhere, and keeps its decimals).
     */
    public FixTag lookup(String tagName) {
        return new StringTag(this.source, tagName);
    }
}
