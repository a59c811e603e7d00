package app.optionchain2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.compat.AndroidResources;
import app.contract2.SecType;
import app.shared.util.SelectContractIntents;
import com.raltara.ContractStateHost;
import control.SecurityEventType;
import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import sab.gt.shared.selectcontract.RedirectTarget;

/**
 * Entry points of the option chain and the shading of its side cells.
 */
public final class OptionChainHelper {

    private OptionChainHelper() {
    }

    /** The contract search that opens the option chain of the chosen underlying. */
    public static Intent createComboIntent(Context context) {
        return SelectContractIntents.requiredDerivativeIntent(context, RedirectTarget.OPTIONS, SecType.OPTIONS);
    }

    /** The same search under the given title. */
    public static Intent createComboIntentForKey(Context context, String title) {
        Intent intent = createComboIntent(context);
        intent.putExtra("sab.gt.selectcontract.title", title);
        return intent;
    }

    /**
     * Shades a call or put cell by the side selected on that leg: blue for a buy, red for a sell,
     * none otherwise (the strike column shades the strike cell by both legs the same way).
     */
    public static void colorRow(OptionChainRow row, boolean call, View view, ContractStateHost host) {
        final SecurityEventType side = row.sideFor(call).getSelectedSide();
        final int color;
        if (side == SecurityEventType.BUY) {
            color = host.flagFor(R.attr.buy_blue_5);
        } else if (side == SecurityEventType.SELL) {
            color = host.flagFor(R.attr.common_red_5);
        } else {
            color = AndroidResources.getColor(android.R.color.transparent);
        }
        view.setBackgroundColor(color);
    }
}
