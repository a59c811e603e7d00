/*
 * Empty abstract base for screener request types, declaring no members.
 */
package app.scanner;

public abstract class ScreenerRequestBase {
}
