package account;

import fix.message.ApiMessage;

import text.CoreUtils;

/**
 * The allocation-list requests for models and sub-accounts, and the list codes their replies carry
 * (the same way AccountMenuLookup asks for managed "am" and client "ac" lists, AppLimits for groups
 * and profiles "ag"). With no account the models request asks for the global models.
 */
public final class AllocationMessages {

	public static final String MODELS_CODE = "mo";
	public static final String SUB_ACCOUNTS_CODE = "sa";

	private AllocationMessages() {
	}

	public static boolean isModelsAccountName(String accountName) {
		return CoreUtils.stringsEqual(accountName, MODELS_CODE);
	}

	public static boolean isSubAccountsAccountName(String accountName) {
		return CoreUtils.stringsEqual(accountName, SUB_ACCOUNTS_CODE);
	}

	public static ApiMessage globalModelsMessage() {
		return new AccountMenuLookup(MODELS_CODE, null);
	}

	public static ApiMessage subModelsMessage(String accountId) {
		return new AccountMenuLookup(MODELS_CODE, accountId);
	}

	public static ApiMessage subAccountsMessage(String accountId) {
		return new AccountMenuLookup(SUB_ACCOUNTS_CODE, accountId);
	}
}
