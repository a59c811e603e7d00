/*
 * Adapts a PrimaryChooser to the AllocationCallbacks interface. The item names come from the
 * chooser owner's order rules. The default account, and whether it needs confirmation, are
 * resolved through the default trade account manager when one is available; otherwise the
 * interface defaults apply. setAccount passes an account to the chooser only when the chooser's
 * adapter contains it.
 */
package app.shared.activity.orders;

import account.Account;

import java.util.List;
import java.util.function.Function;

import app.shared.account.AllocationCallbacks;
import shared.app.DefaultTradeAccountManager;

import utils.BackPressAction;
import utils.MessageUtils;

public class AccountSelectionCallback implements AllocationCallbacks {

    public final PrimaryChooser chooser;

    public AccountSelectionCallback(PrimaryChooser dropDown) {
        chooser = dropDown;
    }

    @Override
    public List getItems() {
        return OrderUtils.getAccountNames(chooser.owner.getRules());
    }

    /**
     * Looks up the default account for the account field's order rules (as OrderUtils does).
     */
    public final DefaultTradeAccountManager.DefaultAccount findDefaultAccount(DefaultTradeAccountManager manager) {
        return manager.resolveAccount(BackPressAction.fromRules(chooser.owner.getRules()));
    }

    public final BackPressAction getDefaultAccountOptional() {
        // Maps the optional manager to the default account for the current rules, so the result
        // stays empty when no manager is available. The two overrides below share this path.
        return DefaultTradeAccountManager.getDefaultAccount().map((Function<DefaultTradeAccountManager, DefaultTradeAccountManager.DefaultAccount>) this::findDefaultAccount);
    }


    @Override
    public Account getDefaultAccount() {
        return (Account) getDefaultAccountOptional().map((Function<DefaultTradeAccountManager.DefaultAccount, Account>) DefaultTradeAccountManager.DefaultAccount::getAccount).orElse(AllocationCallbacks.super.getDefaultAccount());
    }

    @Override
    public boolean isSelectable() {
        // The field is selectable exactly when the resolved default requires confirmation; without
        // a resolved default, the interface default decides.
        return (Boolean) getDefaultAccountOptional().map((Function<DefaultTradeAccountManager.DefaultAccount, Boolean>) DefaultTradeAccountManager.DefaultAccount::isConfirmationRequired).orElse(AllocationCallbacks.super.isSelectable());
    }

    @Override
    public void setAccount(Account account) {
        // A null account, or one whose adapter position is negative (not in the list), is only
        // logged, so the chooser never receives an account outside its model.
        if(account != null && chooser.getAdapter().getPosition(account) >= 0) {
            chooser.onPrimarySelected(account);
        } else {
            MessageUtils.logError(String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", account));
        }
    }

    /**
     * Left empty: getItems and the default lookups read the rules on every call, so there is no
     * cached state to refresh.
     */
    @Override
    public void refresh() {

    }
}
