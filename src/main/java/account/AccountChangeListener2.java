/*
 * Adds a deselection callback to the single selection callback of AccountListener.
 */
package account;

public interface AccountChangeListener2 extends AccountListener
{
	void accountUnselected (Account account);
}
