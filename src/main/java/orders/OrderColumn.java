package orders;

import fix.tag.FieldTags;

import fix.tag.FixTag;

public abstract class OrderColumn {
    /**
     * Every constructed column registers itself, so creating one has a global side effect.
     */
    public OrderColumn( String columndescription,  FieldTags.ActionKey fixtag) {
        this.columnName = columndescription;
        this.columnType = fixtag;
        OrderFieldRegistry.register(this);
    }

    // stored column name
    public final String columnName;
    // fix tag used to store column value
    public final FieldTags.ActionKey columnType;

    public abstract FixTag buildValue(Order originOrder);
}
