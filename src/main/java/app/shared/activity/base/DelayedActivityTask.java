/*
 * Delayed host task that, once active, opens the web-app URL stored under urlKey, with
 * windowTitle, through the listener's activity host.
 */
package app.shared.activity.base;

import app.shared.persistent.SharedPersistentStorage;

public class DelayedActivityTask extends ActivityHost.DelayedTask {
	public final ConditionsListener outerListener;
	public final String urlKey;
	public final String windowTitle;
	
	public DelayedActivityTask(ConditionsListener outerListener, ActivityHost host, boolean asPriority, String urlKey, String windowTitle) {
		host.super(asPriority);
		this.outerListener = outerListener;
		this.urlKey = urlKey;
		this.windowTitle = windowTitle;
	}

	@Override
	public void onCancelled() {
		
	}

	@Override
	public void runWhenActive() {
		
		// Without an activity, the method returns before complete(), so the task is not completed
		// while no activity is attached.
		if (ConditionsListener.getActivityHost(outerListener).activity() != null) {
			String url = SharedPersistentStorage.getInstance().getWebAppFileUrl(urlKey);
			ConditionsListener.getActivityHost(outerListener).openUrlWithOptions(url, true, windowTitle, false, null, null, null);
			complete();
		}
	}


	
	
	
}
