/*
 * Base for SSO request tasks that fixes the parameter names, the session value taken from
 * SsoAction.WEB_APP, and an empty starting parameter map. Its detach first cuts off the caller's
 * callback and then runs the task's own detach.
 */
package app.network;

import cqe.HttpRequestExecutorProvider;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.StringCallback;

public abstract class SsoRequest extends cqe.SsoRequestTask
{
	public SsoRequest(String name, String serviceString, Map params, String cookieCloutName, StringCallback callback, HttpRequestExecutorProvider.RequestType requestType)
	{
		super(name, serviceString, params, cookieCloutName, callback, requestType);
	}

	@Override
	public void detach()
	{
		// Drop the caller's callback so that late results are not delivered
		DelegatingCallback dc = (DelegatingCallback) getListener();
		if (dc != null)
			dc.clearDelegate();
		super.detach();
	}

	@Override
	public Map baseParams()
	{
		// A new map on each call, so additions never carry over between requests.
		return new HashMap();
	}

	@Override
	public String paramNameUser()
	{
		return "X-SERVICE";
	}

	@Override
	public String paramNameToken()
	{
		return "X-USERID";
	}

	@Override
	public String paramNameSession()
	{
		return "X-XYZAB";
	}

	@Override
	public String paramValueSession()
	{
		return SsoAction.WEB_APP.getAction();
	}
}
