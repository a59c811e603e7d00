/*
 * Turns a response message into ContractAdjustment objects. process splits the raw message into
 * repeating groups keyed on the contract-adjustment tag, and each group's field list builds one
 * adjustment. The whole list then goes to the callback given at construction, in a single call per
 * response.
 */
package app.contract3;

import dividends.ContractAdjustment;

import java.util.ArrayList;
import java.util.List;

import app.command.ResponseHandler;

import fix.tag.FieldTags;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.TagValue;

public class ContractAdjustmentHandler implements ResponseHandler {
    public final ContractAdjustmentCallback callback;

    public ContractAdjustmentHandler(ContractAdjustmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void process(final ActionContext context) {
        final List<List<TagValue>> tags = MessageUtil.splitGroups(
                new int[]{FieldTags.CONTRACT_ADJUSTMENT.getTag()}, context.getRawMessage(), false);
        final List<ContractAdjustment> adjustments = new ArrayList<ContractAdjustment>();
        for(List<TagValue> fields : tags) {
            adjustments.add(new ContractAdjustment(fields));
        }
        // The callback runs even when no group was found, and then receives an empty list.
        callback.onAdjustments(adjustments);
    }
}
