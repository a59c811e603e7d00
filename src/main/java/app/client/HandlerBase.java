/*
 * Declares an empty abstract base class with no members or behavior.
 */
package app.client;

public abstract class HandlerBase {
}
