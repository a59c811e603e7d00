/*
 * Empty abstract base with no fields or methods to inherit.
 */
package app.impact2;

public abstract class OptionsSelectionBase {
}
