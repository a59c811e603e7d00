/*
 * Keeps the scanners list table model tied to an activity's state, and registers itself with
 * SubscriptionManager on construction and on startState. Two state objects drive the screen:
 * failureReporter shows failure messages and listRefresher tracks progress. showProgress posts
 * refreshRunnable to a worker thread, where it resets listRefresher and signals a state change;
 * hideProgress hides it. Binding and unbinding a fragment forward to ScannersListFragment's
 * bindTable and unbindTable.
 */
package scanners.quotes;

import android.app.Activity;

import app.client.SubscriptionManager;
import app.scanner2.ScannersListTableModel;
import app.scanner2.SubscriptionView;
import app.tablemodel.ListModelBase;

import app.activity.base.ActivityHost;
import sab.gt.activity.scanners.ScannersListActivity;
import sab.gt.activity.scanners.ScannersListFragment;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.WorkerThreadManager;

import utils.MessageUtils;

public class ScannersListSubscription extends ActivityStateHost implements SubscriptionView {
	public ScannersListTableModel scanners;
	/**
	 * Created once and reused on every showProgress post.
	 */
	public final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			ScannersListSubscription.this.listRefresher.reset();
			ScannersListSubscription.this.notifyStateChanged();
		}
	};

	public ActivityStateHost.ActionMessageState failureReporter = new ActivityStateHost.ActionMessageState();
	public ActivityStateHost.ProgressLinkState listRefresher = new ActivityStateHost.ProgressLinkState();

	public ScannersListSubscription(ScannersListTableModel subscriber, BaseSubscription.SubscriptionKey key) {
		super(key);
		this.scanners = subscriber;
		SubscriptionManager.addSubscription(this);
	}

	@Override
	public void showProgress() {
		// The reset runs on the worker thread, not on the caller's thread.
		WorkerThreadManager.getWorker().post(this.refreshRunnable);
	}

	public void attachScannersList(ScannersListActivity activity) {
		super.onAttachActivity(activity);
		ListModelBase scanners = this.scanners;
		if (scanners != null) {
			// After the base attach hook, the model is refreshed when present.
			scanners.onRefresh();
		}
	}

	@Override
	public void onAttachActivity(Activity activity) {
		this.attachScannersList((ScannersListActivity) activity);
	}

	@Override
	public ScannersListTableModel getSubscriber() {
		return this.scanners;
	}

	@Override
	public void setSubscriber(ScannersListTableModel subscriber) {
		this.scanners = subscriber;
		// A new model is subscribed at once only when the subscription is already active;
		// otherwise it waits for startState.
		if (this.isSubscribed()) {
			this.scanners.subscribe();
		}

	}

	@Override
	public void showMessage(String args) {
		MessageUtils.logError("Failed to receive scanners!" + args);
		// The message is logged and then shown with the inherited finishTask.
		this.failureReporter.showWith(args, this.finishTask);
	}

	@Override
	public void hideProgress() {
		this.listRefresher.hide();
	}

	@Override
	public void onFragmentBinding(ActivityHost activity) {
		((ScannersListFragment) activity).bindTable();
	}

	@Override
	public void onFragmentUnbound(ActivityHost activity) {
		ScannersListFragment fragment = (ScannersListFragment) activity;
		fragment.unbindTable();
	}

	@Override
	public void startState() {
		// A null model is skipped, but the subscription still registers and logs.
		if (this.scanners != null) {
			this.scanners.subscribe();
		}

		SubscriptionManager.addSubscription(this);
		MessageUtils.logWithFlag("Scanners list subscribed", true);
	}

	@Override
	public void stopState() {
		ListModelBase scanners = this.scanners;
		if (scanners != null) {
			// On stop, the model is refreshed when present rather than unsubscribed.
			scanners.onRefresh();
		}

		MessageUtils.logWithFlag("Scanners list unsubscribed", true);
	}
}
