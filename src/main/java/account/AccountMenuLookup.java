/*
 * Builds account menu lookup messages whose action code picks the list, "am" for managed or "ac"
 * for client, optionally scoped to a container account. It also offers static tests that match an
 * account code against those action codes.
 */
package account;

import com.connection.connect.ConnectionMarker;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

import text.CoreUtils;

public class AccountMenuLookup extends ApiMessage implements ConnectionMarker {

    public AccountMenuLookup(String actionCode, String accountCode) {

        super(actionCode);
        // ACCOUNT_CODE is added only when CoreUtils.isEmpty rejects the code; otherwise the
        // message carries its action code alone.
        if (!CoreUtils.isEmpty(accountCode)) {
            addField(FieldTags.ACCOUNT_CODE.build(accountCode));
        }
    }

    /**
     * Same as createManaged with a null container code.
     */
    public static AccountMenuLookup createEmpty() {
        return createManaged(null);
    }

    public static AccountMenuLookup createManaged(String containerCode) {

        return new AccountMenuLookup("am", containerCode);
    }

    public static AccountMenuLookup createClient(String containerCode) {

        return new AccountMenuLookup("ac", containerCode);
    }

    public static boolean isManagedCode(String accountCode) {
        return CoreUtils.stringsEqual(accountCode, "am");
    }

    /**
     * Each test compares with CoreUtils.stringsEqual against a fixed action code, so a code read
     * from a message can be checked directly.
     */
    public static boolean isManagedOrClientCode(String accountCode) {

        return isManagedCode(accountCode) || isClientCode(accountCode);
    }

    public static boolean isClientCode(String accountCode) {
        return CoreUtils.stringsEqual(accountCode, "ac");
    }

    /** Lists merged as they come when no parent was asked for: the managed and client lists. */
    public static boolean isExcluded(String accountCode) {
        return isManagedOrClientCode(accountCode);
    }

    /** Lists asked for under a parent account: managed, client, models and sub-accounts. */
    public static boolean isParentRequest(String accountCode) {
        return isManagedOrClientCode(accountCode) || AllocationMessages.isModelsAccountName(accountCode)
                || AllocationMessages.isSubAccountsAccountName(accountCode);
    }
}
