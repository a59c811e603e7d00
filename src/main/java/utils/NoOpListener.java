/*
 * An AsyncProcessor whose process ignores its input; EMPTY is a shared instance.
 */
package utils;

public class NoOpListener implements AsyncProcessor {
    public static final NoOpListener EMPTY = new NoOpListener();

    @Override
    public void process(Object result, Comparator2 comparator2) {
    }
}
