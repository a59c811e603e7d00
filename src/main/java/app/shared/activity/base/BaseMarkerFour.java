/*
 * Empty abstract class with no fields or methods; never instantiated directly.
 */
package app.shared.activity.base;

public abstract class BaseMarkerFour {
}
