/*
 * Empty abstract class that declares no members, so it is used only by subclassing.
 */
package control;

public abstract class LoginEventBase {
}
