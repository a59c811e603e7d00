/*
 * Empty abstract class with no members to inherit or override.
 */
package app.activity.quotes;

public abstract class QuotesRowListenerBase {
}
