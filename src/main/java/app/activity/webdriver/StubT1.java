/*
 * Empty abstract class: no fields, constructors or methods of its own.
 */
package app.activity.webdriver;

public abstract class StubT1 {
}
