package app.shared.activity.base;

import android.app.Activity;

import text.CoreUtils;
import text.Logger;


import utils.BaseLogger;
import utils.MessageUtils;

/**
 * Base class for activity state (subscription handlers) and
 * the relative methods for start/stop/subscribe/unsubscribe etc.
 */
public abstract class  ActivityStateHandler<K, D> {
	/**
	 * A subscription is active only when started is true; a key set before starting is kept and
	 * subscribed to on start.
	 */
	public boolean started;
	public boolean subscribed;
	//for delayed activation
	public Object key;
	public Object data;
	
	public abstract String getLogName();
	/**
	 * Calls the abstract getLogName while the object is still being built, so subclass fields are
	 * not set yet. The hash code keeps log names of different instances apart.
	 */
	public final Logger logger = new BaseLogger(getLogName()+"@"+hashCode());

	public final Logger getLogger() {
		return logger;
	}

	
	public void unsubscribe(Object key) {
		unsubscribe(key, false);
	}

	/**
	 * Unsubscribes from the given key.
	 * @param reset if true, the stored key and data are cleared and the key is not checked
	 */
	public void unsubscribe(Object key, boolean reset) {
		// Reset clears the stored key first, so a later start will not subscribe again, even when
		// the handler was not subscribed.
		if (reset) {
			this.key = null;
			this.data = null;
		}
		if (!subscribed) return;
		// A key mismatch is only logged; onUnsubscribe is still called with the key passed in.
		if (!reset && !CoreUtils.objectsEqual(key,this.key)) {
			MessageUtils.logError("Attempt to unsubscribe with wrong key! Curr:" + this.key + " uns:" +key );
		}
		onUnsubscribe(key);
		subscribed = false;
	}

	public void subscribeWith(Object key, Object data) {
		if (key == null) return;
		// Subscribing again to the same key does nothing; a different key replaces the stored one,
		// without unsubscribing from the old one first.
		if (CoreUtils.objectsEqual(key, this.key) && subscribed) return;
		this.key= key;
		this.data = data;
		// While stopped, the key and data are only stored, and startAndSubscribe subscribes to them later.
		if (started) {
			subscribed = true;
			onSubscribe();
		}
		
		
	}

	public void unsubscribeWithFlag(Object key, boolean reset) {
		unsubscribe(key, reset);
	}

	public void setKeyData(Object key, Object data) {
		setKeyAndData(key, data);
	}

	/**
	 * Stores key and data without subscribing.
	 */
	public void setKeyAndData(Object key, Object data) {
		this.key = key;
		this.data = data;
	}

	
	/**
	 * Common base method to start state handler and subscribe to supplied key.
	 */
	public void startAndSubscribe() {
		started = true;
		// A null key is ignored by subscribeWith, so starting before any key is set only marks the
		// handler as started.
		subscribeWith(key, data);
	}
	
	
	/**
	 * Common base method to stop state handler and unsubscribe from current key.
	 */
	public void stop() {
		started = false;
		// The key is kept after stopping, so the next startAndSubscribe subscribes to the same key again.
		unsubscribe(key);
	}


	/**
	 * You have to override these to run subscribe/unsubscribe logic
	 * @param key
	 */
	public abstract void onUnsubscribe(Object key);
	
	public abstract void onSubscribe();

	// The holder passes attach as onActivityResumed / onAttachTo and detach as onActivityCreated /
	// onAttachHost; handlers override either those or the bound/unbound names below.

	public void onActivityCreated(Activity activity) {
		onActivityUnbound(activity);
	}

	public void onAttachTo(app.activity.base.ActivityHost host) {
		onHostBound(host);
	}
	
	public void onAttachHost(app.activity.base.ActivityHost host) {
		onHostUnbound(host);
	}
	
	public void onActivityResumed(Activity activity) {
		onActivityBound(activity);
	}

	public void onActivityBound(Activity activity) {
	}

	public void onActivityUnbound(Activity activity) {
	}

	public void onHostBound(app.activity.base.ActivityHost host) {
	}

	public void onHostUnbound(app.activity.base.ActivityHost host) {
	}
	
	
	@SuppressWarnings("unchecked")
	public K currentKey() {
		return (K) key;
	}

	@SuppressWarnings("unchecked")
	public D getData() {
		return (D) data;
	}

	public boolean isSubscribed() {
		return subscribed;
	}
	
	
}
