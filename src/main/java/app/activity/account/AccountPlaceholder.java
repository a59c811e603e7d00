/*
 * Declares an empty final class that has no members and cannot be subclassed.
 */
package app.activity.account;

public final class AccountPlaceholder {
}
