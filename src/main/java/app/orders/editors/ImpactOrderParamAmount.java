/*
 * Amount field of the order ticket, built on the quantity editor but with zero precision, no
 * fractional quantities, its own layout id and a fixed label. Numbers are formatted by
 * OrderRulesResponse.formatDisplay in AMOUNT mode, using the contract type, side and the rules'
 * optional accounts. reset shows the field only for crypto contracts whose crypto rule does not
 * hide the amount. It pushes that choice both to the data source and to the binder's root view.
 */
package app.orders.editors;

import java.util.UnknownFormatConversionException;

import orders.OrderRulesResponse;

import sab.gt.app.R;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.CryptoDisplayRule;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;

import app.contract2.SecType;

import dialog2.OrderEditorState;

import app.compat.AndroidResources;

/**
 * Amount editor; behaves like the quantity editor.
 */
public class ImpactOrderParamAmount extends QuantityParam {


    public ImpactOrderParamAmount(OrderEditorState dataSource, OrderViewBuilder viewBuilder) {
            super(dataSource, viewBuilder);
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new OrderParamEditor(Oe2EditorType.AMOUNT, this, viewBuilder);
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester_amount;
    }

    @Override
    public int getPrecision() {
        // Zero decimal places for amounts.
        return 0;
    }


    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.AMOUNT;
    }

    @Override
    public String formatQuantity(Double qty, boolean decimalEnabled) {
        try {


            // A missing quantity shows as an empty field.
            if (qty == null) {
                return "";
            } else {

                OrderEditorState dataSource = getDataSource();

                return OrderRulesResponse.formatDisplay(qty, decimalEnabled,
                        dataSource.getContractType(), dataSource.side(),
                        OrderRulesResponse.QuantityDisplayMode.AMOUNT,
                        "", getRules().getOptAccounts());
            }
        } catch (UnknownFormatConversionException ufe) {
            // If formatting throws, qty is non-null here and the plain Double text is shown, for
            // example 12.5 gives "12.5".
            return qty.toString();
        }
    }

    @Override
    public void reset() {
        boolean crypto = SecType.isCrypto(getDataSource().getContractType());
        // Visible only for a crypto contract type whose amount state is not hidden by
        // CryptoDisplayRule.
        boolean visible = crypto && !CryptoDisplayRule.isHidden(getAmountState());
        getDataSource().configureAmount(visible, getBinder().getRootView());
        getBinder().setRootVisible(visible);

    }

    @Override
    public void updateLabel(boolean titleCase) {
        // titleCase is ignored; the label is always the AMOUNT string.
        getBinder().getButtonView().setTextValue(AndroidResources.getString(R.string.AMOUNT));
    }

    @Override
    public boolean isFractionalQuantity() {
        return false;
    }

    /**
     * Returns null when the data source has no crypto rule.
     */
    public CryptoDisplayRule.ControlState getAmountState() {
        CryptoDisplayRule rule = getDataSource().getCryptoRule();
        return rule != null ? rule.getAmountState() : null;
    }

}
