/*
 * Declares an empty abstract class with no members.
 */
package app.shared.recurringinvestment;

public abstract class RecurringInvBaseK {

}
