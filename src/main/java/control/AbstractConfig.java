/*
 * Empty abstract base class with no members of its own.
 */
package control;

public abstract class AbstractConfig {

}
