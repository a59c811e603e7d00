/*
 * Abstract base type with no members or behavior of its own.
 */
package app.shared.activity.base;

public abstract class AbstractStateHolder {
}
