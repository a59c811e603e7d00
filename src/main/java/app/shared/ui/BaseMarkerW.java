/*
 * Declares an empty abstract class that has no members or behavior.
 */
package app.shared.ui;

public abstract class BaseMarkerW
{

}
