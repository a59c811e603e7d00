/*
 * Declares an empty abstract base class that has no members or behavior.
 */
package app.auth.token;

public abstract class TokenHandlerBase {
}
