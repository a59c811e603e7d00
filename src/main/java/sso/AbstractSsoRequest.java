/*
 * An empty abstract base with no members, so subclasses gain no state or behavior from it.
 */
package sso;

public abstract class AbstractSsoRequest {

}
