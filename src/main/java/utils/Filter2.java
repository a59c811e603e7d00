package utils;

/**
 * Picks list elements: true for the elements that are kept or looked for.
 */
public interface Filter2<T> {

    boolean accept(T value);
}
