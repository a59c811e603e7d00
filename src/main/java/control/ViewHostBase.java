/*
 * Empty abstract base type with no members and no behavior of its own.
 */
package control;

abstract public class ViewHostBase {
}
