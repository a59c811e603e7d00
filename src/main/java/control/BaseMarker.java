/*
 * Empty abstract base type with no members of its own.
 */
package control;

public abstract class BaseMarker {

}
