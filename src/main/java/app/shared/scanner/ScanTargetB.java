/*
 * Empty abstract class in the scanner package; it declares no members.
 */
package app.shared.scanner;

public abstract class ScanTargetB {
}
