/*
 * An empty abstract type with no members or behavior of its own.
 */
package app.shared.activity.login;

public abstract class LoginScreenBase
{}
