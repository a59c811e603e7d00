package app.shared.activity.base;

import android.app.Activity;


/**
 * Hands activity, host and start/stop events to an ActivityStateHandler that may be null.
 */
public abstract class StatefulActivityHolder extends ActivityHost {

	public ActivityStateHandler stateHandler;
	
	public abstract ActivityStateHandler createStateHandler();
	
	/**
	 * By default this ignores the key and creates the same handler as the activity constructor;
	 * subclasses can override it to use the key.
	 */
	public ActivityStateHandler createStateHandlerForKey(BaseSubscription.SubscriptionKey propagatedKey) {
		return createStateHandler();
	}
	
	
	public StatefulActivityHolder(Activity forActivity) {
		super(forActivity);
		// This is an overridable method called from the constructor, so subclass fields are not
		// yet initialised when it runs.
		stateHandler = createStateHandler();
	}

	public StatefulActivityHolder(BaseSubscription.SubscriptionKey propagatedKey) {
		super(propagatedKey);
		stateHandler = createStateHandlerForKey(propagatedKey);
	}
	
	@Override
	public void attachActivity(Activity activity) {
		// Every forwarder below does nothing while stateHandler is null.
		if (stateHandler != null) {
			stateHandler.onActivityResumed(activity);
		}
	}

	@Override
	public void detachActivity(Activity activity) {
		if (stateHandler != null) {
			// Detaching is passed on as onActivityCreated, not as a detach event.
			stateHandler.onActivityCreated(activity);
		}
	}

	/** The fragment host attached last (kept after its detach, so a new fragment counts as a change). */
	private app.activity.base.ActivityHost attachedHost;

	@Override
	public void attachHost(app.activity.base.ActivityHost host) {
		app.activity.base.ActivityHost previous = attachedHost;
		attachedHost = host;
		if (previous != null && previous != host) {
			onFragmentChanged(host);
		} else {
			onAttachTo(host);
		}
	}

	/** Another fragment than the one before now shows this holder; by default it is attached like the first. */
	public void onFragmentChanged(app.activity.base.ActivityHost host) {
		onAttachTo(host);
	}

	/** Hands the attached fragment host to the state handler. */
	public void onAttachTo(app.activity.base.ActivityHost host) {
		if (stateHandler != null) {
			stateHandler.onAttachTo(host);
		}
	}
	
	@Override
	public void detachHost(app.activity.base.ActivityHost host) {
		if (stateHandler != null) {
			// Detaching the host is passed on as onAttachHost.
			stateHandler.onAttachHost(host);
		}
	}

	
	
	@Override
	public void startState() {
		if (stateHandler != null) {
			stateHandler.startAndSubscribe();
		}
	}

	@Override
	public void stopState() {
		if (stateHandler != null) {
			stateHandler.stop();
		}
	}
	
	
	/** @return true while an activity shows this holder and is resumed */
	public boolean isResumed() {
		Activity a = activity();
		return a instanceof ActivityStateHolder ? ((ActivityStateHolder) a).states().isResumed() : a != null;
	}

	/** Clears the current state when it is a progress (pending work) state. */
	public void clearPendingState() {
		AbstractState state = currentState;
		if (state instanceof ProgressDialogState) {
			clearStateAndNotify(state);
		}
	}

	public ActivityStateHandler getStateHandler() {
		return stateHandler;
	}

	public void setStateHandler(ActivityStateHandler stateHandler) {
		this.stateHandler = stateHandler;
	}





}
