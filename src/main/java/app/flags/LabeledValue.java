/*
 * Abstract base pairing a numeric value with a text label, both fixed at construction; toString
 * prints the runtime class name, then the label in brackets, then the value.
 */
package app.flags;

//-------------------------------------------------------------------------------
public abstract class LabeledValue {
    public final Number value;
    public final String label;

    // ------------------------------------------------------------------------- 
    public LabeledValue( Number value, String label ) {
        this.value = value;
        this.label = label;
    }

    public Number getValue() {
        return( value );
    }

    @Override
    public String toString() {
        return(  String.format("%s, [%s]: %s", getClass().getName(), label, value)  );
    }

}
