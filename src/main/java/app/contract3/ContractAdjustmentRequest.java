/*
 * Builds the outgoing contract-adjustment request: create makes a message of type "ca",
 * initializes it, and adds one contract-id field holding the given id.
 */
package app.contract3;

import fix.tag.FieldTags;

import fix.message.ApiMessage;

public class ContractAdjustmentRequest extends ApiMessage {
    public ContractAdjustmentRequest() {
        super("ca");
    }

    public static ApiMessage create(final String conId) {
        final ApiMessage msg = new ContractAdjustmentRequest();
        msg.init();
        msg.addField(FieldTags.CONTRACT_ID.createField(conId));
        return msg;
    }
}
