/*
 * Single no-argument callback that signals a change without carrying any data.
 */
package account;

public interface RecurringInvestmentListener {

	void onChanged ();
	
}
