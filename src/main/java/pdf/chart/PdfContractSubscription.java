/*
 * Drives contract loading for PdfContractActivity. loadContract shows a cancellable progress
 * dialog, marks the subscription active and asks PdfManager for the instrument's contract with
 * this listener. When the user-portfolio key arrives, which PdfManager sends after storing the
 * expiries, the dialog is dismissed and the activity is told the dates are loaded. Cancelling or
 * markInactive sets the inactive flag, so late replies to a subscription that is never
 * unsubscribed are ignored.
 */
package pdf.chart;

import android.app.Activity;

import fix.message.ActionContext;
import app.client.SubscriptionManager;
import app.pdf.PdfExpiry;
import sab.gt.activity.pdf.PdfContractActivity;
import app.shared.activity.base.ActivityStateHost;
import utils.MessageUtils;

public class PdfContractSubscription extends ActivityStateHost {
	/**
	 * Only the user-portfolio key is handled, so other PdfManager notifications never reach
	 * onLoaded.
	 */
	private static final String[] KEYS = new String[] {
		PdfResultHandler.KEY_USER_PORTFOLIO
	};

    /**
     * The runnable passed to the progress state runs onDatesCancelled.
     */
    private final ProgressDialogState cancelHandler =
        new ProgressDialogState(true, new Runnable() {
		@Override
		public void run() {
			onDatesCancelled();
		}
    });
	
    private final ActionMessageState errorHandler =
        new ActionMessageState();

	private PdfExpiry selectedDate;
	private String selectedContractId;

	/**
	 * False until cancellation or markInactive; loadContract clears it again for the new request.
	 */
	private boolean inactive;
	
	private final PdfResultHandler listener = new PdfResultHandler(KEYS) {
		@Override
		public void onLoaded(String notification) {
			/*
			 * This subscription is not unsubscribed, so it may receive 
			 * this notification after the user already left the PDF feature.
			 * The state is checked first to ignore it then.
			 */
			if (isInactive()) {
			    return;
            }
            cancelHandler.dismiss();

			notifyStateChanged();

			final PdfContractActivity contractActivity = (PdfContractActivity) activity();
			if (contractActivity != null) {
				contractActivity.onDatesLoaded();
			}
		}

		@Override
		public void onError(String command, String errorMessage, Integer errorType, boolean errorWarning, ActionContext context) {
			if (isInactive()) {
				MessageUtils.logWithFlag("onError() comes when inactive. errorMessage=" + errorMessage, true);
			} else {
				errorHandler.showMessage(errorMessage);
			}
		}
	};
	
 
	
	public PdfContractSubscription(Activity activity) {
		super(activity);
		SubscriptionManager.addSubscription(this);
	}
	
	@Override
	public void unsubscribe() {
		// Does nothing. The pdf request would not be released
	}

	
	@Override
	public void subscribe() {
		// Only reattaches the listener; it sends no request.
		PdfManager.getInstance().setListener(listener);
	}
	
	public void loadContract(String instrument) {
		// Clears the earlier date before the new contract's expiries arrive.
		selectedDate = null;
		cancelHandler.show();
		inactive = false;
		PdfManager.getInstance().requestContractWithListener(instrument, listener);
	}

	public void setSelection(String instrument, PdfExpiry expiryInView) {
		selectedContractId = instrument;
		selectedDate = expiryInView;
	}

	public PdfExpiry getSelectedDate() {
		return selectedDate;
	}

	public String getSelectedContractId() {
		return selectedContractId;
	}

	private boolean isInactive() {
		return inactive;
	}

	public void markInactive() {
		inactive = true;
	}

	@Override
	public void onReset() {
		// The base reset runs first, then the error left by the previous request is cleared.
		super.onReset();
		// Clear the error state left from the previous contract request.
		clearStateAndNotify(errorHandler);
	}

	public void onDatesCancelled() {
		// Set before dismissing, so a reply arriving afterwards is dropped by the listener.
		inactive = true;
		cancelHandler.dismiss();
		
		notifyStateChanged();
		
        final PdfContractActivity activity = (PdfContractActivity) activity();
		if (activity != null) {
			activity.onDatesCancelled();
		}
	}
}
