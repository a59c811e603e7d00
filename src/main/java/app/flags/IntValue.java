package app.flags;

//-------------------------------------------------------------------------------
public abstract class IntValue extends LabeledValue{
    /**
     * A null Integer is accepted and stored as a null value.
     */
    public IntValue( Integer value, String label ) {
        super( value, label );
    }

    /** The value as the id it stands for (a market-data field id). */
    public Integer getId() {
        return (Integer) value;
    }
}
