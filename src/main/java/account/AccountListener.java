/*
 * Single callback that receives the account which was selected.
 */
package account;

public interface AccountListener
{
	void accountSelected (Account account);
}
