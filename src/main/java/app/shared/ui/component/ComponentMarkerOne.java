/*
 * An empty abstract class with no fields or methods.
 */
package app.shared.ui.component;

public abstract class ComponentMarkerOne {

}
