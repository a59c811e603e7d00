/*
 * Receives the outcome of an account list request: an error text or the parsed
 * AccountSummaryResponse.
 */
package account;

public interface AccountListCallback {
    void onError(String error);

    void onAccounts(AccountSummaryResponse list);
}
