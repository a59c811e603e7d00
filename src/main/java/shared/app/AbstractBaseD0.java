/*
 * Declares an empty abstract base class with only a public no-argument constructor.
 */
package shared.app;

public abstract class AbstractBaseD0 {
    public AbstractBaseD0() { }
}
