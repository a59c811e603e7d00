/*
 * Declares an abstract class with no members or behavior.
 */
package app.shared.ui.component;

public abstract class EmptyBase
{
}
