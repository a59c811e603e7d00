package orders;

import fix.tag.FieldTags;
import fix.tag.FixTag;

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

    public FixTag lookup(String tagName) {
        return this.source.findItem(tagName);
    }
}
