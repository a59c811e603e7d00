/*
 * Abstract class with no members; it holds no state or behavior.
 */
package shared.app;

public abstract class ReservedBaseThree {
}
