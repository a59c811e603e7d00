/*
 * Empty abstract base type declaring no fields, constructors or methods.
 */
package webdriver;

public abstract class WebAppViewBase {
}
