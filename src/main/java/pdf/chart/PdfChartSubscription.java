/*
 * Connects PdfChartActivity to the shared PdfManager. On subscribe it requests market data for the
 * activity's expiry when a refresh is flagged, when another expiry is selected, or when no
 * strategy is cached, and it always installs its own listener. That listener handles contract and
 * price-change keys: it forwards them to the activity and shows a reconnect toast once after a
 * reset that found an unsaved strategy. onReset and refreshFlags set the two public flags, and the
 * next subscribe consumes them. unsubscribe does nothing, so the manager keeps delivering to this
 * listener.
 */
package pdf.chart;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import fix.message.ActionContext;
import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.dialogs.ConfirmDialog;
import pdf.PdfChartUserChanges;
import app.pdf.PdfMarketData;
import sab.gt.activity.pdf.PdfChartActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * Subscription of PdfChartActivity. Responsible for loading chart related data. 
 *
 */

public class PdfChartSubscription extends ActivityStateHost {
	/**
	 * Only these keys reach onLoaded; PdfManager filters out other keys through handlesKey.
	 */
	private static final String[] KEYS = new String[] {
		PdfResultHandler.KEY_CONTRACT,
		PdfResultHandler.KEY_PRICE_CHANGE
	};

	/**
	 * Set by onReset and refreshFlags and cleared at the end of subscribe, so one flagged refresh
	 * forces one requestPdf with reset.
	 */
	public boolean needsRefresh;

	/**
	 * Records that a strategy existed when the reset happened; the next price-change notification
	 * shows the toast and clears it.
	 */
	public boolean pdfChanged;

	public final String expiry;
	
	private final ToastState resetOnReconnect =
		new ToastState(R.string.PDF_CHART_RESET_ON_RECONNECT, Toast.LENGTH_LONG);

    private final ActionMessageState errorSink = new ActionMessageState();

    private final ConfirmBackState confirmBackState = new ConfirmBackState();

    /**
     * PDF result handling is coded as part of the subscription
     */
	private final PdfResultHandler listener = new PdfResultHandler(KEYS) {

		@Override
		public void onError(String command, String errorId, Integer errorType,
				boolean errorWarning, ActionContext context) {
			// The error message is shown even when no activity is attached; the activity callback
			// runs only when one is.
			errorSink.showMessage(errorId);
			final PdfChartActivity activity = ((PdfChartActivity)activity());
			if (activity != null) {
				activity.onError();
			}
		}

		@Override
		public void onLoaded(String notification) {
			final PdfChartActivity activity = ((PdfChartActivity) activity());
			if (CoreUtils.stringsEqual(notification,
					KEY_CONTRACT)) {
				if (activity != null) {
					activity.onMktData();
				}
			} else if (CoreUtils.stringsEqual(notification, KEY_PRICE_CHANGE)) {
			    if (pdfChanged) {
                    pdfChanged = false;
                    resetOnReconnect.show();
                }
				notifyStateChanged();
				if (activity != null) {
					activity.update();
				}
            }
		}

	};
	
	public PdfChartSubscription(PdfChartActivity activity, BaseSubscription.SubscriptionKey key) {
		super(key);
		expiry = activity.expiry();
		// Add to subscriptions for rebuilding
		SubscriptionManager.addSubscription(this);
	}
	@Override
	public void onReset() {
		// Captured before super.onReset, while the cached strategy is still the one from before
		// the reset.
		this.pdfChanged = hasUnsavedPdf();
		this.needsRefresh = true;

		super.onReset();
	}

	public static boolean hasUnsavedPdf() {
		PdfMarketData marketData = PdfManager.getInstance().getStrategy();
		// A strategy counts as unsaved when either loss figure is non-null; no cached strategy
		// counts as none.
		return marketData != null && (marketData.getProbMaxLoss() != null || marketData.getMaximumLoss() != null);
	}

	public boolean checkStrategy() {
		final boolean hasData = hasUnsavedPdf();
		if (!hasData) {
			errorSink.showMessage(
					AndroidResources.getString(R.string.TO_BUILD_STRATEGY_MSG));
		}
		return hasData;
	}

	@Override
	public void unsubscribe() {
		// Does nothing. The pdf request would not be released
	}


	@Override
	public void subscribe() {
		MessageUtils.logWithFlag("PdfChartSubscription subscribe() queryPdfChart... ", true);
		PdfManager pdfManager = PdfManager.getInstance();
		// For example, with the same expiry selected, a strategy cached and no refresh flagged, no
		// request is sent and only the listener is installed.
		if (needsRefresh || 
			!CoreUtils.stringsEqual(expiry, pdfManager.getSelectedName()) || pdfManager.getStrategy() == null) {
			pdfManager.requestPdf(listener, expiry, needsRefresh);
		}
		if (needsRefresh && !pdfChanged) {
			this.pdfChanged = hasUnsavedPdf();
		}
		// Installed even when no request was sent, so notifications from earlier requests still
		// reach this subscription.
		pdfManager.setListener(listener);
		this.needsRefresh = false;
	}

	public void refreshFlags() {
		this.pdfChanged = hasUnsavedPdf();
		this.needsRefresh = true;
	}

	public void applyChanges(PdfChartUserChanges changes) {
		PdfManager.getInstance().applyChanges(changes, listener);
	}

	public boolean showConfirmBackDlgIfNeeded() {
		// Reads the manager's current strategy rather than the pdfChanged field.
		final boolean pdfChanged = hasUnsavedPdf();
		MessageUtils.logInfo("showConfirmBackDlgIfNeeded() pdfChanged=" + pdfChanged);
		if(pdfChanged) {
			// Returns true so the caller holds back navigation until the user answers the dialog.
			confirmBackState.showConfirmMessage();
			return true;
		}
		return false;
	}

	/**
	 * Confirm dialog for pdf back.
	 */
	private final class ConfirmBackState extends ConfirmDialogState {

		private ConfirmBackState() {
			super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
		}

		@Override
		public void onConfirmed() {
			MessageUtils.logInfo("PdfChartSubscription.ConfirmBackState.onOk()");
			((PdfChartActivity) activity()).backConfirmed();
		}

		@Override
		public void onPositiveAction() {
		}

		public void showConfirmMessage() {
			MessageUtils.logInfo("PdfChartSubscription.ConfirmBackState.showConfirmMessage()");
			final String message = AndroidResources.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST);
			show(message);
		}

		@Override
		public Dialog createDialog(Activity activity, String message, int title, int negative, int positive, Runnable positiveHandler, Runnable negativeHandler, Runnable cancelHandler) {
			return new ConfirmDialog(
					activity, 79, positiveHandler, negativeHandler, message);
		}
	}
}
