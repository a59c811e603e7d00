/*
 * Handles a pending account change message: reads the PENDING_ACCOUNT field, logs it with the flag
 * set, and hands the raw text to Control for parsing and updating.
 */
package account;

import control.Control;

import fix.message.ActionContext;
import fix.tag.FieldTags;

import utils.MessageUtils;

public abstract class PendingAccountChangeHandler
{
    public static void handlePendingChange (ActionContext actionContext) {

        final String pendingAccount = FieldTags.PENDING_ACCOUNT.read(actionContext.getParsed());
        MessageUtils.logWithFlag("PendingAccountChange:" + pendingAccount, true);
        Control.getInstance().parseAndUpdatePendingAccounts(pendingAccount);
    }
}
