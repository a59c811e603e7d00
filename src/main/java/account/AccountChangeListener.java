/*
 * Abstract adapter over both listener interfaces with no-op selection callbacks; subclasses must
 * supply onRefresh.
 */
package account;

public abstract class AccountChangeListener implements AccountChangeListener2, AccountUpdateListener
{
	@Override
	public void accountSelected (Account account) { }
	@Override
	public void accountUnselected (Account account) { }
}
