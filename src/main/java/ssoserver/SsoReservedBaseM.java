/*
 * Empty abstract base class that declares no fields or methods.
 */
package ssoserver;

public abstract class SsoReservedBaseM {
}
