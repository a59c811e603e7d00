/*
 * Abstract LabeledValue whose value is passed as a long and stored boxed.
 */
package app.flags;

//-------------------------------------------------------------------------------
public abstract class LongValue extends LabeledValue {
    public LongValue( long value, String label ) {
        super( value, label );
    }
}
