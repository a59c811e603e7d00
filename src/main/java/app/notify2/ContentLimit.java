/*
 * Reads a limit and a limit flag from an 'F' notification's properties. A limit that intOrDefault
 * cannot read becomes -1, and a missing flag reads as false through getFlag.
 */
package app.notify2;

import fix.tag.FieldTags;

import utils.MessageUtils;

import fix.message.ActionContext;

/**
 * Consumes counter limit content based on 'SUBMSG_TYPE=F' message
 */
public class ContentLimit {
    public int limit;
    public final Boolean flag;

    public ContentLimit(final ActionContext context) {
        limit = MessageUtils.intOrDefault(
                FieldTags.LIMIT.get(context.getProperties()), -1);
        flag = FieldTags.LIMIT_FLAG.get(context.getProperties());
    }

    public int getLimit() {
        return limit;
    }

    public boolean getFlag() {
        return flag == null ? false : flag.booleanValue();
    }
}
