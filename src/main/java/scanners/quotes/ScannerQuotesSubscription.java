/*
 * Keeps a scanner's quote table model subscribed while its state is active, and registers itself
 * with SubscriptionManager both on construction and on each startState. startState subscribes the
 * model before the base start; stopState runs the base stop before unsubscribing. Activity
 * overrides route through the named helpers: attachActivity binds the table and then runs the base
 * attach, and detachActivity unbinds it first. onAttachActivity runs the base hook and then
 * unsubscribes the quotes. The state handler is an ExpandedRowSubscription, exposed to the adapter
 * as the row subscription.
 */
package scanners.quotes;

import android.app.Activity;

import app.client.SubscriptionManager;
import app.scanner2.ScannerQuoteHost;
import app.scanner2.ScannerQuoteTableModel;

import sab.gt.activity.scanners.ScannerActivity;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;
import app.shared.activity.base.StatefulActivityHolder;

import java.util.Arrays;

import utils.MessageUtils;

public class ScannerQuotesSubscription extends StatefulActivityHolder implements ScannerQuoteHost {
	public ScannerQuoteTableModel quotes;

	public ScannerQuotesSubscription(ScannerQuoteTableModel subscriber, BaseSubscription.SubscriptionKey key) {
		super(key);
		this.quotes = subscriber;
		SubscriptionManager.addSubscription(this);
	}

	@Override
	public ActivityStateHandler createStateHandler() {
		return new ExpandedRowSubscription(this);
	}

	public void attachScannerActivity(ScannerActivity activity) {
		super.onAttachActivity(activity);
		// After the base attach hook, the model is unsubscribed when present.
		if (this.quotes != null) {
			this.quotes.unsubscribe();
		}
	}

	public void detachScannerActivity(ScannerActivity activity) {
		// Reached from attachActivity(): the activity's table is bound before the base attach
		// runs.
		activity.bindTable();
		super.attachActivity(activity);
	}

	@Override
	public ExpandedRowSubscription getRowSubscription() {
		// The cast relies on the handler having come from createStateHandler.
		return (ExpandedRowSubscription) this.getStateHandler();
	}

	public void bindScannerActivity(ScannerActivity activity) {
		// Reached from detachActivity(): the table is unbound before the base detach runs.
		activity.unbindTable();
		super.detachActivity(activity);
	}

	@Override
	public void onAttachActivity(Activity activity) {
		this.attachScannerActivity((ScannerActivity) activity);
	}

	@Override
	public ScannerQuoteTableModel getQuotes() {
		return this.quotes;
	}

	@Override
	public void showQuotes(String[] args) {
		// Reports a failure: the arguments are logged and passed to the attached activity's
		// requestFail; with no activity attached, only the log happens.
		MessageUtils.logError("Failed to receive scanner quotes!" + Arrays.toString(args));
		ScannerActivity activity = (ScannerActivity) this.activity();
		if (activity != null) {
			activity.requestFail(args);
		}

	}

	@Override
	public void refresh() {
		// The base refresh runs before the activity is told it was resubscribed.
		super.refresh();
		ScannerActivity activity = (ScannerActivity) this.activity();
		if (activity != null) {
			activity.resubscribed();
		}

	}

	@Override
	public void attachActivity(Activity activity) {
		this.detachScannerActivity((ScannerActivity) activity);
	}

	@Override
	public void detachActivity(Activity activity) {
		this.bindScannerActivity((ScannerActivity) activity);
	}

	@Override
	public void startState() {
		// The model is subscribed first, then the base state starts, then the registration is
		// repeated.
		this.quotes.subscribe();
		super.startState();
		SubscriptionManager.addSubscription(this);
		MessageUtils.logWithFlag("Scanner quotes subscribed", true);
	}

	@Override
	public void stopState() {
		super.stopState();
		// The base state stops before the model is unsubscribed.
		this.quotes.unsubscribe();
		MessageUtils.logWithFlag("Scanner quotes unsubscribed", true);
	}
}
