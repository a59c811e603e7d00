/*
 * Identifies a message kind by an integer fix value and a JSON string value.
 */
package app.message;

public interface MessageSubtype {

    int fixValue();

    String jsonValue();

}
