/*
 * Screen-level holder for the PDF strategies activity. It owns the result handler that PdfManager
 * calls back, three UI states (action message, reset confirmation and error toast), and the
 * PdfExpandedRowSubscription it creates as its state handler. startState builds a key from three
 * stored settings. Only when that key differs from lastKey does it collapse rows, request
 * probabilities and start the base state, so a repeat start with unchanged settings does nothing.
 * The handler routes by key: chart errors become a toast, while portfolio errors and loads go to
 * the row handler. Chart loads clear loading and tell the activity. The constructor registers the
 * object with SubscriptionManager.
 */
package pdf.chart;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.widget.Toast;

import app.client.SubscriptionManager;

import app.compat.AndroidResources;

import app.dialogs.ConfirmDialog;

import app.pdf.PdfScannerType;

import sab.gt.activity.pdf.PdfStrategiesActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ActivityStateHost.ActionMessageState;
import app.shared.activity.base.ActivityStateHost.ConfirmDialogState;
import app.shared.activity.base.ActivityStateHost.ToastState;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.persistent.AppConfig;

import text.CoreUtils;

import utils.HtmlUtil;
import utils.MessageUtils;

import fix.message.ActionContext;

public class PdfStrategiesSubscription extends StatefulActivityHolder {
	public final ActionMessageState confirmState = new ActionMessageState();
	public final ConfirmResetState confirmBackState = new ConfirmResetState();
	public final ErrorToastState errorState = new ErrorToastState();
	/**
	 * Settings key of the last request; it is null until the first startState, so the first start
	 * always sends a request.
	 */
	public String lastKey;
	/**
	 * The two result keys the strategy listener handles.
	 */
	public static final String[] subscriptionKeys = new String[] {
			PdfResultHandler.KEY_CHART, PdfResultHandler.KEY_PORTFOLIO };
	/**
	 * Becomes false only in closeScreen.
	 */
	public boolean active = true;
	public StrategyTableRow strategy;
	/**
	 * Cleared when the chart key loads; a chart error sets it to true.
	 */
	public boolean loading;
	public final PdfResultHandler strategyListener = new PdfResultHandler(
			subscriptionKeys) {
		@Override
		public void onError(String key, String errorMessage, Integer code,
				boolean isNew, ActionContext context) {
			// For a chart error, the HTML-stripped text goes to the error toast state and the
			// method returns, so no message box is shown.
			if (CoreUtils.stringsEqual(key, PdfResultHandler.KEY_CHART)) {
				errorMessage = HtmlUtil.stripHtml(errorMessage);
				errorState.setText(errorMessage, 11);
				loading = true;
				return;
			}
			if (CoreUtils.stringsEqual(key, PdfResultHandler.KEY_PORTFOLIO)) {
				PdfExpandedRowSubscription stateHandler = (PdfExpandedRowSubscription) PdfStrategiesSubscription.this
						.getStateHandler();
				// When the row handler has drawn the error into the current row, nothing else is
				// shown; otherwise it falls through to the message box.
				if (stateHandler.applyStrategyUpdate(errorMessage, code, isNew,
						context)) {
					return;
				}
			}
			// Reached for any key other than the chart key whose error the row handler did not
			// take.
			confirmState.showMessage(errorMessage);
		}

		@Override
		public void onLoaded(String key) {
			// The activity may be null while detached; the state change is still sent, but the
			// loaded callback is skipped.
			PdfStrategiesActivity activity = (PdfStrategiesActivity) PdfStrategiesSubscription.this
					.activity();
			if (CoreUtils.stringsEqual(key, PdfResultHandler.KEY_CHART)) {
				loading = false;
				PdfStrategiesSubscription.this.notifyStateChanged();
				if (activity != null) {
					activity.onStrategiesLoaded();
				}
			} else if (CoreUtils.stringsEqual(key,
					PdfResultHandler.KEY_PORTFOLIO)) {
				PdfExpandedRowSubscription stateHandler = (PdfExpandedRowSubscription) PdfStrategiesSubscription.this
						.getStateHandler();
				stateHandler.renderChart();
			}
		}
	};

	public PdfStrategiesSubscription(Activity activity) {
		super(activity);
		SubscriptionManager.addSubscription(this);
	}

	/**
	 * Joins the three settings with semicolons; buildKey(true, 3, false) gives "true;3;false".
	 */
	public static String buildKey(boolean deltaNeutral, int maxLegs,
			boolean includeStockLeg) {
		return Boolean.toString(deltaNeutral) + ";" + Integer.toString(maxLegs)
				+ ";" + Boolean.toString(includeStockLeg);
	}

	@Override
	public ActivityStateHandler createStateHandler() {
		return new PdfExpandedRowSubscription(this);
	}

	public SubscriptionCallbacks getRowSubscription() {
		// The handler comes from createStateHandler, a PdfExpandedRowSubscription, which
		// implements SubscriptionCallbacks.
		return (SubscriptionCallbacks) getStateHandler();
	}

	public boolean isActive() {
		return active;
	}

	public StrategyTableRow getStrategy() {
		return strategy;
	}

	public void setStrategy(StrategyTableRow strategy) {
		this.strategy = strategy;
	}

	public void showError() {
		clearStateAndNotify(errorState);
	}

	public PdfResultHandler getStrategyListener() {
		return strategyListener;
	}

	public void showConfirmReset() {
		MessageUtils.logInfo("PdfStrategiesSubscription.showConfirmResetDlg()");
		confirmBackState.showConfirmMessage();
	}

	public boolean isLoading() {
		return loading;
	}

	public void closeScreen() {
		// The flag is cleared and listeners are told before the activity is finished; with no
		// attached activity, only the flag changes.
		active = false;
		notifyStateChanged();
		Activity activity = activity();
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public void stopState() {
	}

	@Override
	public void startState() {
		final boolean deltaNeutral = AppConfig.instance.getPdfDeltaNeutral();
		// The max-legs setting is stored as a string and must parse as an int, or Integer.parseInt
		// throws NumberFormatException.
		final int numberOfLegs = Integer.parseInt(AppConfig.instance
				.getPdfMaxLegs());
		final boolean includeStockLeg = AppConfig.instance
				.getPdfIncludeStockLeg();

		MessageUtils.logWithFlag(
				"PdfStrategiesSubscription subscribe() deltaNeutral="
						+ deltaNeutral + "; numberOfLegs=" + numberOfLegs
						+ ", includeStockLeg=" + includeStockLeg, true);

		String strategyParams = buildKey(deltaNeutral, numberOfLegs,
				includeStockLeg);
		if (!CoreUtils.stringsEqual(strategyParams, lastKey)) {
			MessageUtils
					.logWithFlag(" subscribe key changed - subscribing: queryStrategies("
							+ strategyParams + ")...", true);

			lastKey = strategyParams;
			// Assumes an attached PdfStrategiesActivity, because it is used without a null check.
			PdfStrategiesActivity activity = (PdfStrategiesActivity) activity();
			activity.collapseAllRows();

			PdfManager pdfManager = PdfManager.getInstance();
			pdfManager.requestProbability(strategyListener, deltaNeutral,
					numberOfLegs, includeStockLeg, PdfScannerType.scannerStock);

			// The base state starts only on a key change, together with the new request.
			super.startState();
			MessageUtils.logWithFlag("PdfStrategiesSubscription subscribed ",
					true);
		} else {
			MessageUtils
					.logWithFlag(" subscribe key was not changed - do nothing",
							true);
		}
	}

	/**
	 * Yes/No confirmation; Yes calls resetConfirmed on the activity, and the second cancel does
	 * nothing.
	 */
	public final class ConfirmResetState extends ConfirmDialogState {
		public ConfirmResetState() {
			super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
		}

		@Override
		public void onCancel2() {
		}

		@Override
		public void onOk() {
			MessageUtils.logInfo("PdfStrategiesSubscription.ConfirmBackState.onOk()");
			((PdfStrategiesActivity) PdfStrategiesSubscription.this.activity())
					.resetConfirmed();
		}

		public void showConfirmMessage() {
			MessageUtils
					.logInfo("PdfStrategiesSubscription.ConfirmBackState.showConfirmMessage()");
			show(AndroidResources
					.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
		}

		@Override
		public Dialog createDialog(Activity activity,
				String message, int title, int prompt, int okButton,
				Runnable onOk, Runnable onCancel, Runnable onCancel2) {
			// The title, prompt, button and second-cancel arguments are ignored; only ok, cancel
			// and the message reach the dialog.
			return new ConfirmDialog(activity, 79, onOk, onCancel, message);
		}
	}

	/**
	 * Keeps the error toast visible by showing it again on each one-second tick of a countdown,
	 * then clears the state when the countdown ends.
	 */
	public class ErrorToastState extends ToastState {
		public CountDownTimer timer;
		public Toast toast;

		@Override
		public void onShown() {
		}

		@Override
		public Toast createToast() {
			toast = super.createToast();
			return toast;
		}

		@Override
		public void onActivityAttached(Activity activity) {
			showErrorToast((PdfStrategiesActivity) activity);
		}

		/**
		 * Cancels the countdown and the toast, then removes this state from the holder.
		 */
		@Override
		public void dismiss() {
			super.dismiss();
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			if (toast != null) {
				toast.cancel();
			}
			PdfStrategiesSubscription.this.clearStateAndNotify(this);
		}

		public void showErrorToast(final PdfStrategiesActivity activity) {
			// The toast field must be set through createToast before its duration is read below.
			super.onActivityAttached(activity);
			activity.onError();
			// The countdown length is the toast duration less two, multiplied by 1000 to give
			// milliseconds.
			long millisInFuture = (toast.getDuration() - 2) * 1000;
			// Any countdown still running is cancelled first, so only one timer re-shows the
			// toast.
			if (timer != null) {
				timer.cancel();
			}
			timer = new CountDownTimer(millisInFuture, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// dismiss sets the timer to null, so a late tick does not show the toast
					// again.
					if (timer != null) {
						toast.show();
					}
				}

				@Override
				public void onFinish() {
					// When the countdown ends, the timer is dropped and the state is cleared.
					timer = null;
					PdfStrategiesSubscription.this
							.clearStateAndNotify(ErrorToastState.this);
				}
			};
			timer.start();
		}
	}

}
