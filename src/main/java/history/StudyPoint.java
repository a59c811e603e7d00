/*
 * Pairs a study value, fixed at construction, with an error text that can still be reassigned;
 * copy builds a new point from both fields.
 */
package history;

import utils.WheelView;

/**
 * A study value with an optional error
 */

public class StudyPoint implements WheelView {

    public final long value;
    public String error;

    /**
     * 
     * @param value
     * @param error
     */
    public StudyPoint(long value, String error) {
        this.value = value;
        this.error = error;
    }

    /**
     * The copy gets the same error string, and Java strings cannot change.
     */
    @Override
    public StudyPoint copy() {
        return new StudyPoint(value, error);
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "StudyPoint [v=" + value + ", err=" + error + "]";
    }

}
