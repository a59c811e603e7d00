/*
 * Account editor for the order ticket: it keeps the chosen account in an OrderParamValueHolder,
 * offers the rules' primary allocations as choices and shows the account name in a text field. The
 * constructor registers an allocation listener and resolves a default account, and onDismiss
 * unregisters the listener, so those two calls pair up. The default starts from the current value,
 * then falls back to the control's current account. Unless the allocation holder has a single
 * account, that default is then checked against the order rules. An order's allocation arrives
 * either as an Account or as text that is looked up by id or name.
 */
package app.orders.editors;

import account.Account;
import account.AccountAllocationListener;
import account.AllocationDataHolder;

import control.Control;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import orders.OrderDisplayModel;
import orders.OrderRulesResponse;

import editors.CommandSink;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderUtils;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderSubscriptionLogic2;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import dialog2.OrderEditorState;

/**
 * This will show the account to place the order for
 */
public class ImpactOrderParamAccount extends BaseOrderEditor {


    /**
     * Registered in the constructor and unregistered in onDismiss; when allocations are ready it
     * only writes a log line.
     */
    public final AccountAllocationListener allocationListener = new AccountAllocationListener("ImpactOrderParamAccount") {

        @Override
        public void onAllocationReady() {
            MessageUtils.logInfo("ImpactOrderParamAccount.notifyAllAllocationsReceived");
        }
    };


    public ImpactOrderParamAccount(OrderEditorState dataSource, OrderViewBuilder viewBuilder) {
        super(dataSource,viewBuilder);
        allocationListener.register();
        // Passing true makes the default go through the rules-based resolution even when a value
        // is already held.
        initDefaultAccount(true);
    }


    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new TextFieldEditor(Oe2EditorType.ACCOUNT, this, viewBuilder);

    }


    @Override
    public String formatValue(Object value) {
        return formatAccount((OrderParamValueHolder) value);
    }


    @Override
    public void applyOrderValue(final OrderDisplayModel orderModel) {

        // The allocation may already be an Account; any other value is turned to text and looked
        // up as an account id or name.
        Object account = orderModel.getAllocation();
        Account result = null;
        if (account instanceof Account) {
            result = (Account) account;
        } else {
                result = AllocationDataHolder.findAccountByIdOrName(CoreUtils.toText(account));
        }

        // If neither route finds an account, the current value stays as it was.
        if (result != null)
            setValue(new OrderParamValueHolder(result));
    }

    /**
     * A null holder or null account yields an empty string, so the field shows blank.
     */
    public String formatAccount(OrderParamValueHolder value) {
        Account account = value != null ? (Account) value.getValue() : null;
        return account != null ? account.getDisplayName() : "";
    }


    /**
     * With setWhenEquals true, OrderUtils.resolveAccount always decides, using the close flags and
     * order origin; with false, a known account is kept and only a missing one is resolved. In
     * single-account mode no resolution happens and edit mode is switched on instead. The method
     * always ends with setValue, and the holder may wrap null if no account was found.
     */
    public void initDefaultAccount(boolean setWhenEquals) {
        OrderParamValueHolder value = (OrderParamValueHolder) getCurrentValue();
        Account defaultAcct = value != null ? (Account) value.getValue() : null;
        Control control = Control.getInstance();
        if (defaultAcct == null) {
            // fallback to current acct
            defaultAcct = control.getCurrentAccount();
        }

        if (!Control.getInstance().getAllocationHolder().isSingleAccount()) {
            OrderRulesResponse orderRules = getRules();

            Account newDefaultAccount = null;
            if (defaultAcct == null || setWhenEquals) {
                // no value yet or a forced refresh: resolve it from the rules
                newDefaultAccount = OrderUtils.resolveAccount(defaultAcct,
                        orderRules,
                        getDataSource().isClosePosition(),
                        getDataSource().isCloseSide(),
                        getDataSource().orderOrigin());

                // The warning fires whenever resolution changes the candidate, including a null
                // candidate replaced by a resolved account.
                if (!CoreUtils.objectsEqual(defaultAcct, newDefaultAccount)) {
                    MessageUtils.logWarning(String.format("ImpactOrderParamAccount.postInit: ignoring default account %s since is out of range, selecting %s", defaultAcct, newDefaultAccount));
                }
            } else {
                // keep the current value
                newDefaultAccount = defaultAcct;
            }
            defaultAcct = newDefaultAccount;
        } else {
            // single account: leave the field in edit mode
            setEditMode(true);
        }

        setValue(new OrderParamValueHolder(defaultAcct));
    }

    /**
     * Shows getName in the binder, while formatAccount uses getDisplayName.
     */
    public void applyAccount(OrderParamValueHolder value) {
        super.applyToView(value);
        Account order = value != null ? (Account) value.getValue() : null;
        CommandSink binder = getBinder();
        if (binder != null) {
            binder.setDisplayText(order != null ? order.getName() : "");
        }
    }



    @Override
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        // The button view is gone while editing and visible otherwise.
        BaseUIUtil.setVisibleOrGone(getButtonView(), !editMode);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        allocationListener.unregister();
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        super.setRules(rules);
        // Each primary allocation becomes one holder, in the order the rules list them, replacing
        // the earlier choices.
        List<Account> accountsList = OrderSubscriptionLogic2.getPrimaryAllocations(rules);
        List<OrderParamValueHolder> holders = new ArrayList<>();
        for (Account account : accountsList) {
            holders.add(new OrderParamValueHolder(account));
        }
        setDataList(holders);

    }

    @Override
    public void applyToView(Object o) {
            // The value must be an OrderParamValueHolder or null; any other type fails the cast.
            applyAccount((OrderParamValueHolder) o);
    }




}
