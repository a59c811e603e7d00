/*
 * Empty abstract class with no members, state or behavior.
 */
package control;

public abstract class AbstractMarkerB {
}
