/*
 * Drives a currency-conversion bottom sheet through preview, confirmation and submission. On
 * subscribe it picks a screen mode and then either sends a preview request or loads base
 * currencies; the base-currency path ends by showing the initial warning. OrderResponseHandler
 * receives the replies: a preview becomes a ConversionOrder pushed to the fragment, and a prompt
 * reply opens a confirmation dialog. Choosing an option in that dialog sends a follow-up request
 * on a worker thread, and a submission reply is reported back to the fragment. Fields shared by
 * the handler, the loaders and the dialog are reset in onUnsubscribe, and the image-loader
 * listener is tied to fragment binding.
 */
package app.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

import app.activity.base.ActivityHost;
import app.callbacks.ErrorListener;
import app.command.ApiRequest;
import app.contract2.PromptRequest;
import app.currency.AvailableCurrenciesManager;
import app.dialogs.BaseInfoDialog;
import app.dialogs.SelectionDialog;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.OrderDialogBuilder;
import shared.app.WorkerThreadManager;

import control.Control;

import flags.FlagImageLoader;

import fix.tag.FieldTags;

import ixrivik.IxriVik;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ActionContext;
import fix.message.ApiMessage;

public class FxConversionSubscription extends ActivityStateHost {

    /**
     * Set only when a prompt reply arrives and read by dialogLoader; cleared on dialog selection
     * and on unsubscribe.
     */
    public ConversionOrderRequest activeOrderRequest;
    /**
     * Null until a preview reply is parsed; while null, sendOrderRequest sends nothing.
     */
    public ConversionOrder conversionOrder;
    public List contractList;
    public String accountNumber;
    public long rangeStart;
    public long rangeEnd;
    /**
     * Request id of the most recent preview, handed to forwardToDispatcher on unsubscribe.
     */
    public String orderReference;
    public OrderResponseHandler orderResponseHandler = new OrderResponseHandler();
    /**
     * NULL means not yet resolved; resolveScreenMode only chooses a mode while it is NULL, so a
     * chosen mode sticks until onUnsubscribe resets it.
     */
    public BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode screenMode =
            BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;

    /**
     * Returns no dialog when there is no activity or no pending request, for example after a
     * selection has cleared activeOrderRequest.
     */
    public DialogState dialogLoader = new DialogState() {
        @Override
        public Dialog createDialog() {
            Activity currentActivity = activity();
            ConversionOrderRequest orderRequest = activeOrderRequest;
            if (currentActivity != null && orderRequest != null)
                return new ConversionDialog(orderRequest).createDialog(currentActivity, 146, false);
            return null;
        }
    };

    /**
     * Resolves the screen mode immediately via initParams, before any subscription happens.
     */
    public FxConversionSubscription(BaseSubscription.SubscriptionKey key, List list, String accountNumber, long rangeStart, long rangeEnd) {
        super(key);
        initParams(list, accountNumber, rangeStart, rangeEnd);
    }

    @Override
    public BaseCloseCurrencyBottomSheetFragment getFragment() {
        return (BaseCloseCurrencyBottomSheetFragment) super.getFragment();
    }

    public ImmediateState baseCurrencyLoader = new ImmediateState(false) {
        @Override
        public void runAction() {
            loadBaseCurrency();
        }
    };

    /**
     * Both outcomes clear the loader state and show the initial warning; the loaded list itself is
     * not used here, and failure also logs the error.
     */
    public void loadBaseCurrency() {
        AvailableCurrenciesManager.instance.requestBaseCurrencyPairs(new AvailableCurrenciesManager.AvailableCurrenciesListener() {
            @Override
            public void onFailure(String error) {
                clearStateAndNotify(baseCurrencyLoader);
                showInitialWarning();
                MessageUtils.logError("Could not get base currency: " + error);
            }

            @Override
            public void onResult(Object result) {
                onCurrenciesLoaded((List)result);
            }


            public void onCurrenciesLoaded(List list) {
                clearStateAndNotify(baseCurrencyLoader);
                showInitialWarning();
            }
        });
    }

    /**
     * Changing parameters does not change an already resolved screen mode, because
     * resolveScreenMode returns early unless the mode is NULL.
     */
    public void initParams(List list, String accountNumber, long rangeStart, long rangeEnd) {
        this.contractList = list;
        this.accountNumber = accountNumber;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        resolveScreenMode();
    }

    /**
     * The checks run in order, so with flag 144 set and the cache manager inactive the preview is
     * loaded even if a base currency is known; otherwise a known base currency shows the warning,
     * and no base currency triggers loading one.
     */
    public final void resolveScreenMode() {
        if (BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.isNull(screenMode)) {
            if (BaseInfoDialog.isFlagged(144) && !
                    Control.getInstance().getCacheManager().isActive())
                screenMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_PREVIEW;
            else if (AvailableCurrenciesManager.instance.hasBaseCurrency())
                screenMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.SHOW_WARNING;
             else
                screenMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_BASE_CURRENCY;
        }
    }

    /**
     * Builds the preview request from the contract list, account and range stored by initParams,
     * so those must be set first.
     */
    public ImmediateState previewLoader = new ImmediateState(false){
        @Override
        public void runAction() {

            ApiMessage request = CloseCurrencyRequest.create(contractList, accountNumber, rangeStart, rangeEnd);
            submitPreviewRequest(request);

        }
    };

    public void reloadPreview() {
        previewLoader.startAction();
    }

    public BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode getScreenMode() {
        return screenMode;
    }

    public void setScreenMode(BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode screenMode) {
        this.screenMode = screenMode;
    }


    public void sendBuyOrderRequest() {
        sendOrderRequest(false);
    }

    /**
     * True picks the sell currency and false the buy currency; no handler is passed, so no reply
     * to this message reaches OrderResponseHandler.
     */
    public final void sendOrderRequest(final boolean isSellerOrder) {
        if (conversionOrder != null) {
            ConversionOrderRequest request = new ConversionOrderRequest(conversionOrder.getAccountId(), isSellerOrder ? conversionOrder.getSellCurrency() : conversionOrder.getBuyCurrency());
            Control.getInstance().sendMessage(request, null);
        }
    }

    public void sendSellOrderRequest() {
        sendOrderRequest(true);
    }

    /**
     * The fragment may not be bound yet, in which case the warning is simply not shown.
     */
    public final void showInitialWarning() {
        if (getFragment() != null)
            getFragment().showInitialWarning();
    }


    /**
     * The id is stored before sending so onUnsubscribe can forward it even if no reply ever
     * arrives.
     */
    public void submitPreviewRequest(ApiMessage request) {
        this.orderReference = request.getRequestId();
        Control.getInstance().sendMessage(request, orderResponseHandler);
    }


    /**
     * coerce is true only right after a new preview is parsed; binding and image arrivals pass
     * false.
     */
    public final void notifyPreviewUpdated(boolean coerce) {
        if (getFragment() != null)
            getFragment().updateFromPreviewResponse(conversionOrder, coerce);
    }

    @Override
    public void onFragmentUnbound(ActivityHost activityHost) {
        FlagImageLoader.getInstance().removeListener(rateUpdateListener);
    }

    /**
     * Pushing the current order on binding lets a re-bound fragment show a preview that arrived
     * while it was detached.
     */
    @Override
    public void onFragmentBinding(ActivityHost bottomSheetFragment) {

        FlagImageLoader.getInstance().addListener(rateUpdateListener);

        notifyPreviewUpdated(false);

    }

    /**
     * Every finished image triggers a refresh, so the fragment redraws once per flag image that
     * arrives.
     */
    public final IxriVik.LoaderListener rateUpdateListener = new IxriVik.LoaderListener() {
        @Override
        public void onFileReady(String url, String name) {
                    notifyPreviewUpdated(false);
        }

    };

    @Override
    public void onSubscribe() {
        resolveScreenMode();

        // SHOW_WARNING starts no loader here; it needs no request before display.
        if (screenMode == BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_PREVIEW)
            previewLoader.startAction();
         else if (screenMode == BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.LOAD_BASE_CURRENCY)
            baseCurrencyLoader.startAction();

    }

    @Override
    public void onUnsubscribe() {
        // Uses the id recorded by submitPreviewRequest before clearing it.
        Control.getInstance().forwardToDispatcher(orderReference);
        orderReference = null;

        Control.getInstance().unsetCommand(orderResponseHandler);

        // Resetting screenMode to NULL makes the next subscribe resolve the mode again from
        // current conditions.
        conversionOrder = null;
        activeOrderRequest = null;
        screenMode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;
    }


    /**
     * Routes replies to the preview request by the value of field 35 together with the response
     * type; combinations other than those checked below are ignored.
     */
    public class OrderResponseHandler extends ApiRequest implements ErrorListener {

        @Override
        public void failWithMessage(String reason) {
            if (getFragment() != null)
                getFragment().onOrderSubmittedResponse(reason);
        }

        @Override
        public void dispatch(ActionContext context) {

            String value = context.getFieldValue(35);
            String responseType = FieldTags.RESPONSE_TYPE.getValue(context.getStore());

            // For example field 35 "CL" with response type "C" reports success to the fragment
            // with a null reason, while failWithMessage passes the failure reason instead.
            boolean isSubmitted = CoreUtils.stringsEqual("CL", value) && CoreUtils.stringsEqual("C", responseType);

            if (isSubmitted) {
                if (getFragment() != null)
                    getFragment().onOrderSubmittedResponse(null);
            } else if ("R".equals(value)) {
                // "B" carries the preview payload that ConversionOrder parses, and "T" carries a
                // prompt that becomes the confirmation dialog's request.
                if ("B".equals(responseType)) {
                    conversionOrder = new ConversionOrder(context);
                    clearStateAndNotify(previewLoader);
                    // fetch the flag images of both currencies of every contract
                    for (ConversionOrder.ConversionContract c : (List<ConversionOrder.ConversionContract>) conversionOrder.getContracts()) {
                        FlagImageLoader.getInstance().requestImage(c.getCurrencyFromSymbol());
                        FlagImageLoader.getInstance().requestImage(c.getCurrencyToSymbol());
                    }
                    // The refresh runs after the image requests are issued; images that finish
                    // later refresh again through rateUpdateListener.
                    notifyPreviewUpdated(true);
                } else if ("T".equals(responseType)) {
                    activeOrderRequest = new ConversionOrderRequest(context);

                    // The request is stored first, then the dialog is started from a posted
                    // runnable rather than inside dispatch itself.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoader.startAction();
                        }
                    });
                }
            }
        }

    }

    /**
     * Its three constructors serve three callers: the prompt reply, the dialog selection, and the
     * account and currency pair sent by sendOrderRequest.
     */
    public static class ConversionOrderRequest extends PromptRequest {
        public ConversionOrderRequest(ActionContext actionContext) {
            super(actionContext);
        }

        public ConversionOrderRequest(String title, String message, int action) {
            super(title, message, action);
        }

        public ConversionOrderRequest(String tag, String value) {
            super(tag, value);
        }

        public boolean isFxConversion() {
            return true;
        }

    }

    public class ConversionDialog extends OrderDialogBuilder {

        public ConversionDialog(ConversionOrderRequest request) {

            super(request);

        }

        @Override
        public SelectionDialog.SelectionListener createCallback(final SelectionDialog dialog) {
            return new SelectionDialog.SelectionListener() {
                @Override
                public void onSelected(final String reference) {
                    // Clearing the dialog state and the pending request before sending keeps
                    // dialogLoader from rebuilding the same dialog.
                    clearStateAndNotify(dialogLoader);
                    activeOrderRequest = null;

                    // The message is sent from a worker thread using the chosen reference and the
                    // flags taken from the dialog.
                    WorkerThreadManager.getWorker().post(new Runnable() {
                        @Override
                        public void run() {
                            Control.getInstance().sendMessage(new ConversionOrderRequest(getTitle(), reference, flagsFor(dialog)), null);

                        }
                    });

                }

            };
        }


    }

}
