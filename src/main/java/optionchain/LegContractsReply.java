/*
 * Collects the leg contracts of one reply into a list of LegContractDescription. Groups keyed by
 * the strike tag are used first. A reply without them yields contracts only when its security type
 * is the stock code: either from groups keyed by leg conidex or, lacking those, from the top-level
 * fields as a single entry.
 */
package optionchain;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.ObjectVector;

import app.contract2.SecType;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

public class LegContractsReply {
    /**
     * One-element tag id arrays naming the tag that MessageUtil.findGroups keys on.
     */
    public static final int[] strikeTags = {FieldTags.STRIKE.getId()};
    public static final int[] legConidexTags = {FieldTags.LEG_CONIDEX.getId()};
    public final ObjectVector contracts = new ObjectVector();

    public LegContractsReply(ActionContext ctx) {
        ObjectVector underlyings = MessageUtil.findGroups(strikeTags, ctx.getTokens());

        if (underlyings.size() == 0) {
            SettingsStore fields = ctx.getFields();
            String secType = FieldTags.SEC_TYPE.get(fields);
            // An empty or non-stock security type leaves the list empty, which sends
            // ContractReplyHandler to its other branches.
            if (CoreUtils.isNotEmpty(secType)) {
                if (SecType.STOCK.matchesCode(secType)) {
                    ObjectVector options = MessageUtil.findGroups(legConidexTags, ctx.getTokens());
                    if (options.size() > 0) {
                        addContracts(options);
                    } else {
                        contracts.add(new LegContractDescription(fields));
                    }
                }
            }
        } else {
            addContracts(underlyings);
        }
    }

    public ObjectVector getContracts() {
        return contracts;
    }

    public final void addContracts(ObjectVector v) {
        for (int i = 0; i < v.size(); i++) {
            SettingsStore fields = (SettingsStore) v.get(i);
            LegContractDescription descr = new LegContractDescription(fields);
            contracts.add(descr);
        }
    }

    public boolean isEmpty() {
        return contracts.isEmpty();
    }

    @Override
    public String toString() {
        return "LegContractsReply[" + "contracts=" + contracts + ']';
    }
}
