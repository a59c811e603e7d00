package utils;

/**
 * A data class representing three member field with corresponding accessor methods.
 */

public class TripleData extends MarginPair {
    //--- Members ---
    public final Object m_valThree;

    //--- Constructor ---
    public TripleData(Object one, Object two, Object three) {
        // The first two values are kept by MarginPair.
        super(one, two);
        m_valThree = three;
    }

    //--- Accessor Methods ---
    public Object getValueThree() {
        return m_valThree;
    }

    //--- Methods ---
    @Override
    public String toString() {
        // Field names in the text match the member names for debugging output.
        return "TripleData [" +
                "m_valOne=" + m_valOne +
                ", m_valTwo=" + m_valTwo +
                ", m_valThree=" + m_valThree +
                ']';
    }
}
