package common;

/**
 * A function of one value, given as an object (used where a lambda cannot be, e.g. with state).
 */
public interface Callback {

    Object apply(Object value);
}
