/*
 * A concrete NetworkState subclass that adds no members.
 */
package utils;

public class DefaultBase extends NetworkState {
}
