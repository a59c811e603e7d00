/*
 * Empty abstract class; it declares nothing for subclasses.
 */
package app.activity.quotes;

public abstract class QuotesViewHolderBase {
}
