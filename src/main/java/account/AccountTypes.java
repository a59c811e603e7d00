package account;

/**
 * The message types of the allocation lists (the message type names the list, see
 * AllocationDataHolder): groups and profiles "ag", managed "am" and client "ac" accounts, models "mo"
 * and sub-accounts "sa". Such a message without a request id is an update of the account data.
 */
public final class AccountTypes {

	private AccountTypes() {
	}

	public static boolean isAccountMessage(String messageType) {
		return AccountGroupOrProfile.isGroupOrProfileAccount(messageType)
				|| AllocationMessages.isModelsAccountName(messageType)
				|| AllocationMessages.isSubAccountsAccountName(messageType);
	}
}
