/*
 * Declares an empty abstract class that carries no state or behavior.
 */
package shared.app;

public abstract class AbstractSharedMarker {
}
