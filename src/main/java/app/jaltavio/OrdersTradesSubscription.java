package app.jaltavio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicBoolean;

import sab.gt.app.TwsApp;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

/**
 * Subscription for the live orders and trades pages that records an "INVALIDATE_LORVAVIA_PAGES"
 * broadcast received while no host is attached.
 */
public class OrdersTradesSubscription extends ActivityStateHost {

	/**
	 * Set by the receiver and exposed through getInvalidated(); nothing in this class clears it
	 * back to false.
	 */
	public final AtomicBoolean invalidated = new AtomicBoolean(false);

	public final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// don't listen to the notification if host is attached
			if(getHost() == null){
				invalidated.set(true);
			}
		}
	};

	public OrdersTradesSubscription(BaseSubscription.SubscriptionKey key) {
		super(key);

		// Registered once per instance in the constructor and unregistered in release, so each
		// instance listens from creation until it is released, host attached or not.
		LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).registerReceiver(invalidateReceiver,
				new IntentFilter("INVALIDATE_LORVAVIA_PAGES"));

	}

	@Override
	public void release() {
		// Kept past a detach: a broadcast while no host is attached is the one to record.
		LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).unregisterReceiver(invalidateReceiver);
		super.release();
	}

	public AtomicBoolean getInvalidated(){
		return invalidated;
	}

	@Override
	public String loggerName() {
		return "OrdersTradesSubscription";
	}

	/**
	 * Intentionally empty: this subscription does no work on resume or pause.
	 */
	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}
}
