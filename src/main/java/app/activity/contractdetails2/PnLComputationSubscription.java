/*
 * Holds the parameters and result of one P&L computation and moves between a loading state and a
 * display state. Subscribing shows loading and sends a DpMessage through the shared Control
 * instance. On success the handler stores the PnlResult and starts the display state. On error it
 * clears the state, logs, and asks the host fragment to report the message. Both states reach the
 * screen only through the host fragment and skip the work when none is attached. A fragment that
 * binds after a result has arrived gets it pushed again.
 */
package app.activity.contractdetails2;

import app.activity.base.ActivityHost;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.compat.AndroidResources;
import control.Control;
import fix.message.ApiMessage;
import app.contract2.DpMessage;
import app.contract2.HolderListener;
import app.contract2.PnlResponseHandler;
import app.contract2.PnlResult;

import utils.MessageUtils;

public class PnLComputationSubscription
    extends ActivityStateHost
{
    public String fieldId;
    public String conidExch;
    public String account;
    public PnlResult pnlResult;

    /**
     * Shows the stored result; onShow assumes pnlResult is set, which the success handler does
     * before starting this state.
     */
    public class DisplayState
        extends AbstractState
    {
        @Override
        public void onShow()
        {
            final PnLComputationBottomSheetFragment fragment = getHostFragment();
            if (fragment != null)
                fragment.displayPnlComputation(pnlResult.getItems());
        }

        @Override
        public void execute()
        {
        }

        @Override
        public void onHide()
        {
        }

        @Override
        public boolean isStale()
        {
            return true;
        }
    } // end DisplayState

    public final AbstractState loadingState = new LoadingState();
    public class LoadingState
        extends AbstractState
    {
        @Override
        public void onShow()
        {
            showLoading(true);
        }

        @Override
        public void execute()
        {
        }

        @Override
        public void onHide()
        {
            // Leaving this state hides the loading indicator again.
            showLoading(false);
        }

        @Override
        public boolean isStale()
        {
            return true;
        }

        public final void showLoading(boolean state)
        {
            final PnLComputationBottomSheetFragment fragment = getHostFragment();
            if (fragment != null)
                fragment.loading(state);
        }
    }
    public final AbstractState displayState = new DisplayState();

    public PnLComputationSubscription(
        BaseSubscription.SubscriptionKey subscriptionKey,
        String fieldId,
        String conidExch,
        String account)
    {
        super(subscriptionKey);

        this.fieldId = fieldId;
        this.conidExch = conidExch;
        this.account = account;
    }

    @Override
    public void onSubscribe()
    {
        requestPnlComputation(fieldId, conidExch, account);
    }

    @Override
    public void onUnsubscribe()
    {
    }

    @Override
    public void onFragmentBinding(
        ActivityHost host)
    {
        // When a result exists but displayState is not current, it is shown on the newly bound
        // fragment anyway.
        if (currentState() != displayState && pnlResult != null)
            displayState.onShow();
    }

    public final void requestPnlComputation(
        String fieldId,
        String conidExch,
        String account)
    {
        // Loading starts before the message is sent, so the indicator is up before any response
        // can arrive.
        loadingState.startAction();
        final ApiMessage message = DpMessage.create(conidExch, fieldId, account);
        final PnlResponseHandler responseHandler = new PnlResponseHandler(new HolderListener()
        {
            @Override
            public void onError(String errorMessage)
            {
                MessageUtils.logError("Pnl computation request fail: " + errorMessage);
                // Clears the current state before the fragment shows the error and dismisses
                // itself.
                clearStateAndNotify(null);
                final PnLComputationBottomSheetFragment fragment = getHostFragment();
                if (fragment != null)
                {
                    // A null error text falls back to the localized no-items string.
                    fragment.pnlComputationDisplayFailed(
                        errorMessage == null
                            ? AndroidResources.getString(R.string.NO_ITEMS_TO_DISPLAY)
                            : errorMessage);
                }
            }

            @Override
            public void onHolder(PnlResult response)
            {
                // The result must be stored before the display state starts, because
                // DisplayState.onShow reads pnlResult.
                setPnlResult(PnLComputationSubscription.this, response);
                PnLComputationSubscription.getDisplayState(PnLComputationSubscription.this).startAction();
            }
        });
        Control.getInstance().sendMessage(message, responseHandler);
    }

    @Override
    public PnLComputationBottomSheetFragment getHostFragment()
    {
        return (PnLComputationBottomSheetFragment) super.getHostFragment();
    }

    /**
     * Static accessor; the handler above uses it together with setPnlResult to reach this
     * instance.
     */
    public static AbstractState getDisplayState(PnLComputationSubscription subscription)
    {
        return subscription.displayState;
    }

    public static PnlResult getPnlResult(PnLComputationSubscription subscription)
    {
        return subscription.pnlResult;
    }

    public static void setPnlResult(PnLComputationSubscription subscription, PnlResult pnlResult)
    {
        subscription.pnlResult = pnlResult;
    }
}
