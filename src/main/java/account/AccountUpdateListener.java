/*
 * Single callback for an account refresh, called with no arguments.
 */
package account;

public interface AccountUpdateListener
{
	void onRefresh ();
}
