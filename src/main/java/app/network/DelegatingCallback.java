/*
 * Forwards onFailure and onResult to a wrapped StringCallback until clearDelegate nulls it; after
 * that, both calls are silently dropped.
 */
package app.network;

import utils.StringCallback;

public class DelegatingCallback implements StringCallback
{
	public StringCallback delegate = null;

	public DelegatingCallback(StringCallback delegate)
	{
		this.delegate = delegate;
	}

	public void onFailure(String reason)
	{
		if(delegate != null)
			delegate.onFailure(reason);
	}

	public void onResult(Object result)
	{
		if(delegate != null)
			delegate.onResult(result);
	}

	public void clearDelegate()
	{
		delegate = null;
	}
}
