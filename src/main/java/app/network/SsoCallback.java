/*
 * Base HTTP callback for SSO-authenticated requests. It unregisters its SSO parameters listener
 * for a fixed web-app SSO type when a failure or a response arrives. It also turns a 401 into an
 * ordinary failure, since credentials were already sent.
 */
package app.network;

import app.net.CqeCallbackBase;
import app.net.HttpCallback;
import app.net.HttpCallbackResult;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.StringCallback;

abstract public class SsoCallback extends CqeCallbackBase implements HttpCallback
{
	public RestWebAppSsoParamsMgr.ISsoParametersListener listener;
	public String callbackId;

	public SsoCallback(String callbackId, StringCallback callback, RestWebAppSsoParamsMgr.ISsoParametersListener listener)
	{
		super(callback);
		this.listener = listener;
		this.callbackId = callbackId;
	}

	@Override
	public void onFailure(String reason)
	{
		// The listener is removed before the base failure handling runs, so the request stops
		// listening first.
		RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener);
        super.onFailure(reason);
	}

	@Override
	public boolean onAuthRequired(String s)
	{
		String onFailureMes = "Callback id: " + callbackId + ", BaseHttpCallback.onAuthRequired(...) is called because UNAUTHORIZED(401) response code arrived." +
		                      " We have already got credentials from SSO and sent these in the HTTP request so no further authentication required.";
		// A 401 goes through onFailure, which also unregisters the listener.
		onFailure(onFailureMes);

		return false;
	}

	/**
	 * Subclasses that override this must call super to unregister the listener, as
	 * CompanyLogoImageRequest does first.
	 */
	public void handleResponse(HttpCallbackResult result)
	{
		RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener);
	}
}
