/*
 * Declares an empty abstract base type with no members or behavior.
 */
package app.client;

public abstract class SubscriptionBase {

}
