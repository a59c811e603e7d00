/*
 * Declares an empty abstract base class with only a public no-argument constructor.
 */
package shared.app;

public abstract class AbstractBaseC0 {
    public AbstractBaseC0() { }
}
