/*
 * Empty abstract class that declares no fields or methods of its own.
 */
package app.shared.columnchooser;

public abstract class AbstractColumnGroupOne {
}
