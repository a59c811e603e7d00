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

    public int count() {
        return this.source.size();
    }

    public FixTag lookup(String tagName) {
        return this.source.find(tagName);
    }
}
