package app.optionchain;

import android.view.View;

import java.util.List;

import app.compat.AndroidResources;
import optionchain.OptionChainSelectedLeg;
import sab.gt.app.R;
import app.shared.ui.component.NewButton;
import app.shared.util.BaseUIUtil;

/**
 * Switches the order button between single-leg mode (order label, colored by leg direction) and
 * multi-leg mode (strategy label, buy color).
 */
public class OrderButtonController {
    public final NewButton button;
    public final CharSequence strategyLabel;
    public final CharSequence orderLabel;
    public final int buyColor;
    public final int sellColor;
    /**
     * Set to true by the constructor, which also sets the order label, so the strategy look is
     * applied once a change to multi-leg mode is seen.
     */
    public boolean isSingleSelection;
    public View.OnClickListener primaryClickListener;
    public View.OnClickListener secondaryClickListener;

    public OrderButtonController(NewButton orderButton) {
        this.strategyLabel = AndroidResources.getString(sab.gt.app.R.string.STRATEGY);
        this.orderLabel = AndroidResources.getString(sab.gt.app.R.string.ORDER);
        this.buyColor = BaseUIUtil.getViewThemeColor(orderButton, sab.gt.app.R.attr.buy_blue_100);
        this.sellColor = BaseUIUtil.getViewThemeColor(orderButton, sab.gt.app.R.attr.common_red_100);
        this.button = orderButton;
        this.isSingleSelection = true;
        button.setText(orderLabel);
    }

    /**
     * The button is restyled when the single/multi state flips and on every single selection, so
     * the color always follows the direction of the selected leg.
     */
    public void updateForSelection(List selection) {
        boolean nextIsSingleSelection = selection.size() == 1;
        if (isSingleSelection != nextIsSingleSelection || nextIsSingleSelection) {
            isSingleSelection = nextIsSingleSelection;
            if (isSingleSelection) {
                button.setText(orderLabel);
                // Assumes every element of the list is an OptionChainSelectedLeg.
                int color = ((OptionChainSelectedLeg) selection.get(0)).isLong() ? buyColor : sellColor;
                button.setNormalColor(color);
                button.setOnClickListener(primaryClickListener);
            } else {
                button.setText(strategyLabel);
                button.setNormalColor(buyColor);
                button.setOnClickListener(secondaryClickListener);
            }
        }
    }

    /**
     * The listener is stored either way and is attached to the button right away only if it
     * belongs to the current mode.
     */
    public void setPrimaryClickListener(View.OnClickListener listener) {
        primaryClickListener = listener;
        if (isSingleSelection) {
            button.setOnClickListener(listener);
        }
    }

    public void setSecondaryClickListener(View.OnClickListener listener) {
        secondaryClickListener = listener;
        if (!isSingleSelection) {
            button.setOnClickListener(listener);
        }
    }
}
