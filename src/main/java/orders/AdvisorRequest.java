/*
 * Builds an "ad" message with a contract descriptor tag, an optional account list and two boolean
 * flag tags, added after clear() empties any inherited content.
 */
package orders;

import java.util.List;

import utils.MessageUtils;

import app.contract2.ContractDescriptor;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

public class AdvisorRequest extends ApiMessage {
    public AdvisorRequest(ContractDescriptor contractDescriptor, List accounts, boolean isFinancialAdvisorOn, boolean isSedtupOn) {
        super("ad");
        clear();
        add(FieldTags.conIdExTag.of(contractDescriptor.getDescriptor()));
        // An empty account list adds no tag; otherwise accounts are joined with ";", so ["A","B"]
        // is sent as "A;B".
        if (!MessageUtils.isEmptyCollection(accounts)) {
            String accountString = MessageUtils.joinList(accounts, ";");
            add(FieldTags.accountListTag.of(accountString));
        }

        add(FieldTags.enabledFlagTag.of(isFinancialAdvisorOn));
        add(FieldTags.secondFlagTag.of(isSedtupOn));
    }
}
