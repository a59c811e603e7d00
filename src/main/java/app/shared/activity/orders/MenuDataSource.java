/*
 * Declares an abstract type with no members, so it can only be used through subclasses.
 */
package app.shared.activity.orders;

public abstract class MenuDataSource {
}
