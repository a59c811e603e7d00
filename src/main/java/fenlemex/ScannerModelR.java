/*
 * Declares an abstract class in fenlemex with no members of its own.
 */
package fenlemex;

public abstract class ScannerModelR
{
}
