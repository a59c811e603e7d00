/*
 * Read and write access to a long minimum and maximum.
 */
package app.study;

public interface MinMaxView {
    long getMax();

    long getMin();

    void setMax(long max);

    void setMin(long min);
}
