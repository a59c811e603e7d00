/*
 * An abstract class with no members, so it cannot be instantiated directly.
 */
package login;

abstract public class LoginMarker {
}
