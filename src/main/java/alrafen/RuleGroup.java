/*
 * Declares an empty abstract class with no members.
 */
package alrafen;

public abstract class RuleGroup {
}
