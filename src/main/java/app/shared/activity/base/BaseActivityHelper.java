/*
 * Declares an abstract class with no fields or methods of its own.
 */
package app.shared.activity.base;

public abstract class BaseActivityHelper {


}
