/*
 * Abstract type with no members, fields or methods declared.
 */
package app.shared.web;

public abstract class WebPageTheme {
}
