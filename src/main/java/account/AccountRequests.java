package account;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import messages.PrivateMessageTypes;
import utils.BackPressAction;

/**
 * The default trading account requests (DefaultTradeAccountManager): get and set, message type
 * messages.PrivateMessageTypes.DEFAULT_ACCOUNT; replies go to an AccountCommand.
 */
public final class AccountRequests {

    private AccountRequests() {
    }

    public static ApiMessage createGetDefaultAccount() {
        ApiMessage request = new ApiMessage(PrivateMessageTypes.DEFAULT_ACCOUNT);
        request.addField(FieldTags.SUB_TYPE.of("G"));
        return request;
    }

    /** Sets the account as the default one; an empty account clears the default. */
    public static ApiMessage createSetDefaultAccount(BackPressAction<Account> account) {
        ApiMessage request = new ApiMessage(PrivateMessageTypes.DEFAULT_ACCOUNT);
        request.addField(FieldTags.SUB_TYPE.of("S"));
        Account value = account.orElse(null);
        if (value != null) {
            request.addField(FieldTags.ALLOCATION_ID.of(value.getAllocationId()));
        }
        return request;
    }
}
