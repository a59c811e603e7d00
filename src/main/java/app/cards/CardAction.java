/*
 * Base model for debit card operations that starts one asynchronous action per request and hands
 * each outcome to a single listener. Each public request opens a model transaction, then builds an
 * action whose callback stores its result in one of three atomic slots. Later, when the action's
 * notification runs, notifyAuthorizeResult, notifyDisableResult or notifySpendResult delivers the
 * slot's contents. Results that arrive while no listener is attached stay in their slot and are
 * replayed by setListener, so a listener attached after completion still receives them. Subclasses
 * supply the model name and may override onDisableResult to see a disable result before it is
 * handed over.
 */
package app.cards;

import java.util.concurrent.atomic.AtomicReference;

import app.cards.DisableEnableCardAction.DisableEnableCardResult;
import app.cards.HowMuchCanISpendAction.HowMuchCanISpendResult;
import app.cards.PreauthorizeAction.PreauthorizeResult;
import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;

public abstract class CardAction extends LorvaViaModel {

    /**
     * Receives the outcome of each request type; a method may be called with null when setListener
     * replays a slot that holds nothing.
     */
    public interface CardActionListener {
        void onAuthorizeResult(PreauthorizeResult result);

        void onSpendResult(HowMuchCanISpendResult result);

        void onDisableResult(DisableEnableCardResult result);
    }

    public CardAction(ModelRegistry registry, String uuid) {
        super(registry, uuid);
    }

    private CardActionListener listener;
    /**
     * Each slot holds the latest undelivered result of its kind: a newer result replaces an older
     * one not yet delivered, and delivery empties the slot with getAndSet(null).
     */
    private final AtomicReference pendingAuthorizeResult = new AtomicReference();
    private final AtomicReference pendingDisableResult = new AtomicReference();
    private final AtomicReference pendingSpendResult = new AtomicReference();

    /**
     * A non-null listener immediately flushes all three slots, so it gets one call per result
     * type, with null for any type that has nothing pending; passing null only detaches, and later
     * results then wait in their slots.
     */
    public void setListener(final CardActionListener listener) {
        this.listener = listener;
        if (listener != null) {
            notifyAuthorizeResult();
            notifyDisableResult();
            notifySpendResult();
        }
    }

    public void authorizeDebitCard(String gatewayCreateName, PaymentInfo paymentInfo, String amount) {
        // Called first so the model transaction is started before a new action starts.
        startModelTransaction();
        PreauthorizeAction pendingAction = new PreauthorizeAction(getKeyApi(),
                gatewayCreateName, paymentInfo, amount, new PreauthorizeAction.PreauthorizeListener() {
            @Override
            public String getLogPrefix() {
                return getModelName();
            }

            @Override
            public void onResult(PreauthorizeResult result) {
                // Only stores the result; delivery waits for onNotified, so the listener is called
                // from the action's notification rather than from the client callback.
                pendingAuthorizeResult.set(result);
            }

            @Override
            public void onNotified() {
                notifyAuthorizeResult();
            }

            @Override
            public void onMessage(String message) {
                logError(message, logger);
            }

        });
        pendingAction.start();
    }


    public void disableCard(String cardId, String password, boolean disable) {
        startModelTransaction();
        final DisableEnableCardAction pendingAction = new DisableEnableCardAction(
                getKeyApi(),
                cardId,
                password,
                disable,
                new DisableEnableCardAction.DisableEnableCardListener() {
                    @Override
                    public void onResult(DisableEnableCardResult result) {
                        pendingDisableResult.set(result);
                    }

                    @Override
                    public void onMessage(String message) {
                        logError(message, logger);
                    }

                    @Override
                    public String getNotifyText() {
                        return getModelName();
                    }

                    @Override
                    public void onNotified() {
                        // The hook reads the slot without clearing it, so it has to run before
                        // notifyDisableResult empties the slot; swapping the two lines would hand
                        // the hook null.
                        onDisableResult((DisableEnableCardResult) pendingDisableResult.get());
                        notifyDisableResult();
                    }
                }
        );
        pendingAction.start();
    }

    /**
     * Empty by default; a subclass overrides it to react to a lock or unlock result, which may be
     * a failure result whose card id is null.
     */
    protected void onDisableResult(DisableEnableCardResult result) {
    }

    protected final CardActionListener getListener() {
        return listener;
    }

    public void checkSpendBalance(String cardId, String amount) {
        startModelTransaction();
        HowMuchCanISpendAction pendingAction = new HowMuchCanISpendAction(
                getKeyApi(),
                cardId,
                amount,
                new HowMuchCanISpendAction.HowMuchCanISpendListener() {
                    @Override
                    public void onResult(HowMuchCanISpendResult result) {
                        pendingSpendResult.set(result);
                    }

                    @Override
                    public void onMessage(String message) {
                        // Balance messages are logged as information rather than as errors.
                        logger.info(message, false);
                    }

                    @Override
                    public String getCardId() {
                        return getModelName();
                    }

                    @Override
                    public void onNotified() {
                        notifySpendResult();
                    }
                }
        );
        pendingAction.start();
    }

    /**
     * With a listener present the slot is emptied and its contents passed on, possibly null;
     * without one the result stays for setListener, and the skip is logged only when something is
     * actually pending.
     */
    private void notifyAuthorizeResult() {
        if (listener != null) {
            listener.onAuthorizeResult((PreauthorizeResult) pendingAuthorizeResult.getAndSet(null));
        } else if (pendingAuthorizeResult.get() != null) {
            logger.log("notifyAuthorizeDebitCardResult skipped due to missing listener" + getModelState());
        }
    }

    /**
     * Same delivery rule as notifyAuthorizeResult, applied to the disable slot.
     */
    private void notifyDisableResult() {
        if (listener != null) {
            listener.onDisableResult((DisableEnableCardResult) pendingDisableResult.getAndSet(null));
        } else if (pendingDisableResult.get() != null) {
            logger.log("notifyDisableResult skipped due to missing listener" + getModelState());
        }
    }

    /**
     * Same delivery rule as notifyAuthorizeResult, applied to the spend slot.
     */
    private void notifySpendResult() {
        if (listener != null) {
            listener.onSpendResult((HowMuchCanISpendResult) pendingSpendResult.getAndSet(null));
        } else if (pendingSpendResult.get() != null) {
            logger.log("notifyHowMuchCanISpendResult skipped due to missing listener" + getModelState());
        }
    }

}
