/*
 * Empty abstract class with no members; it defines no behavior.
 */
package account;

public abstract class AccountSupport
{
}
