/*
 * Four string accessors: a label, a key, a value and a close text.
 */
package control;

public interface OrderTextSource {

    String getLabel();

    String close();

    String getValue();

    String getKey();

}
