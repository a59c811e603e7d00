/*
 * Declares an empty final class with no fields or methods.
 */
package app.activity.account;

public final class AccountStateMarker {

}
