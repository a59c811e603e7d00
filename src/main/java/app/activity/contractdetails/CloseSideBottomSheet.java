/*
 * Bottom sheet asking which side of a combo to close. Tapping the calls or puts layout posts a
 * PLACE_ORDER_REQUEST_ID fragment result whose IS_PUTS flag is false for calls and true for puts,
 * then dismisses the sheet. Every dismissal, including one after a choice, also posts an empty
 * DISMISS_REQUEST_ID result. A listener on the parent fragment manager therefore receives the
 * order request before the dismiss result.
 */
package app.activity.contractdetails;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sab.gt.app.R;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;

public class CloseSideBottomSheet extends TwsBottomSheetDialogFragment
{
    public static final String CLOSE_SIDE_TAG = "close_side";

    public static final String IS_PUTS = "CloseSideBottomSheet.IS_PUTS";

    public static final String CLOSE_COMBO_CALLS = "CLSC";
    public static final String CLOSE_COMBO_PUTS = "CLSP";

    public static final String DISMISS_REQUEST_ID = "CloseSideBottomSheet.DISMISS_REQUEST_ID";
    public static final String PLACE_ORDER_REQUEST_ID = "CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID";

    private void placeOrder(boolean isPuts)
    {
        Bundle result = new Bundle();
        result.putBoolean(IS_PUTS, isPuts);
        getParentFragmentManager().setFragmentResult(PLACE_ORDER_REQUEST_ID, result);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the layout root's own layout attributes are not applied
        // against the container.
        View root = inflater.inflate(R.layout.close_side_bottom_sheet, null);

        BaseUIUtil.withViewById(root, R.id.close_combo_calls_layout, closeSideTextView -> closeSideTextView.setOnClickListener(v ->
        {
            placeOrder(false);
            this.dismiss();
        }));

        BaseUIUtil.withViewById(root, R.id.close_combo_puts_layout, closeSideTextView -> closeSideTextView.setOnClickListener(v ->
        {
            placeOrder(true);
            this.dismiss();
        }));

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        getParentFragmentManager().setFragmentResult(DISMISS_REQUEST_ID, new Bundle());
        super.onDismiss(dialog);
    }
}
