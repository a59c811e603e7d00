/*
 * Builds "DP" request messages that carry an id field. createFromAccount also adds a
 * DEFAULT_PROFILE field holding the account's allocation id, and createDefault is an alias of
 * createNew.
 */
package account;

import java.util.function.Function;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

import utils.BackPressAction;

public class DefaultProfileFilter extends ApiMessage {

    public DefaultProfileFilter() { super("DP"); }

    public static DefaultProfileFilter createDefault () {
        return createNew();
    }

    public static DefaultProfileFilter createNew() {

        final DefaultProfileFilter request = new DefaultProfileFilter();
        request.addIdField();
        return request;
    }

    public static DefaultProfileFilter createFromAccount(BackPressAction acct) {

        final DefaultProfileFilter request = createNew();
        // acct is mapped to its Account's allocation id. Because of orElse(null), an empty acct
        // still yields a request, with null passed to DEFAULT_PROFILE.build.
        final String allocationId = (String) acct.map((Function<Account, String>) Account::getAllocationId).orElse(null);
        request.addField(FieldTags.DEFAULT_PROFILE.build(allocationId));
        return request;
    }
}
