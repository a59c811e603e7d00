/*
 * Declares an empty abstract type; ReadOnlyCallback's three-argument constructor takes one and
 * ignores it.
 */
package shared.app;

public abstract class AbstractMarkerXX {}
