/*
 * Routes each contract response to a ContractListener. A message with a group or section tag
 * becomes a TypeGroupSection passed to onContract. Otherwise an error tag goes to onError, and
 * anything else is logged as unrecognised.
 */
package app.contract2;

import contract.TypeGroupSection;
import app.command.ResponseHandler;
import utils.MessageUtils;
import utils.StringHelper;
import fix.message.ActionContext;
import fix.tag.FieldTags;

public class ContractResponseHandler implements ResponseHandler {

    public final ContractListener listener;

    public ContractResponseHandler(ContractListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ActionContext response) {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo(StringHelper.concat2("MassContractCommand: ", response));
        }
        // Group and section are checked first, so a message that also carries ERROR reaches only
        // onContract.
        if (FieldTags.CONTRACT_GROUP.containedIn(response.getMessage()) || FieldTags.CONTRACT_SECTION.containedIn(response.getMessage())) {
            TypeGroupSection section = new TypeGroupSection(response);
            listener.onContract(section);
            return;
        }
        if (FieldTags.ERROR.containedIn(response.getMessage())) {
            listener.onError(FieldTags.ERROR.read(response.getMessage()));
            return;
        }
        MessageUtils.logWarning("can't recognize response [" + response + "]");
    }
}
