package account;

import fix.message.ApiMessage;

import text.CoreUtils;

/**
 * Request for the account groups and profiles; the answer comes back under the request's own code,
 * which the allocation code recognises with isGroupsUpdate / isLimited.
 */
public class AppLimits extends ApiMessage {

    /** Action code of the groups and profiles request, as "am"/"ac" are for the menu lookups. */
    public static final String GROUPS_PROFILES_CODE = "ag";

    public AppLimits() {
        super(GROUPS_PROFILES_CODE);
    }

    /** True for the code under which groups and profiles arrive. */
    public static boolean isGroupsUpdate(String accountName) {
        return CoreUtils.stringsEqual(accountName, GROUPS_PROFILES_CODE);
    }

    /** Groups and profiles are a list of their own, merged like the plain account list. */
    public static boolean isLimited(String accountCode) {
        return isGroupsUpdate(accountCode);
    }
}
