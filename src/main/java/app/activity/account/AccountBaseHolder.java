/*
 * Declares an empty abstract type with no fields or methods of its own.
 */
package app.activity.account;

public abstract class AccountBaseHolder {

}
