package app.shared.activity.base;

import app.requests.RequestCallback;

/**
 * Receives the result of a request for an expanded row's data.
 */
public interface ExpandedRowDataListener {
 
	public void onExpandedRowDataUpdate(RequestCallback requestCall);
}
