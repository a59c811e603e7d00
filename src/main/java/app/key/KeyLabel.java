/*
 * Gives a key one text label, read through getLabel.
 */
package app.key;

public interface KeyLabel {

    String getLabel();

}
