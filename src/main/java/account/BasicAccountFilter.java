/*
 * Builds a request message with action code "b", an id field, and a BASIC_ACCOUNT field carrying
 * the given account id.
 */
package account;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class BasicAccountFilter extends ApiMessage {

    public BasicAccountFilter() { super("b"); }

    public static ApiMessage createBasic(String accountId) {

        final ApiMessage accountsRequest = new BasicAccountFilter();
        accountsRequest.addIdField();
        accountsRequest.addField(FieldTags.BASIC_ACCOUNT.build(accountId));
        return accountsRequest;
    }
}
