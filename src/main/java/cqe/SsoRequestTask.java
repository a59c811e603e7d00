/*
 * Base for HTTP requests that need SSO credentials: it waits as an SSO parameters listener, then
 * builds the request parameters and submits them on the executor for its request type. Subclasses
 * supply the parameter names, the base map and the HTTP callback that reports to the listener. A
 * null listener marks the task as detached, after which SSO callbacks do nothing.
 */
package cqe;

import java.util.Map;

import app.net.HttpCallback;
import app.net.HttpRequester;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.StringCallback;

public abstract class SsoRequestTask implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    public final String name;
    public final String url;
    public final Map params;
    public final String farm;
	public StringCallback listener;
    public HttpRequestExecutorProvider.RequestType requestType;

	public SsoRequestTask(String name, String url, Map params, String farm, StringCallback listener, HttpRequestExecutorProvider.RequestType requestType) {
		this.name = name;
        this.url = url;
        this.params = params;
        this.farm = farm;
		this.listener = listener;
        this.requestType = requestType;
	}

    @Override
    public void onSsoError(String msg, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
		if (listener != null) {
			listener.onFailure(msg);
		}
	}

    @Override
    public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
		if (listener == null) {
			return;
		}
		if (!ssoParams.isValid()) {
			listener.onFailure("SSO token is invalid: " + ssoParams);
			return;
		}
		// Order of puts matters: subclass base map first, then session id, user id and session
		// value, then the caller's params, which override any earlier key of the same name.
		// baseParams must return a map that accepts put.
		Map params = baseParams();
		params.put(paramNameSession(), ssoParams.getSessionId());
		params.put(paramNameToken(), ssoParams.getUserId());
		params.put(paramNameUser(), paramValueSession());
		if (this.params != null) {
			params.putAll(this.params);
	}
        HttpRequester.getInstance().submit(name,
                url,
                params,
                farm,
                createCallback(listener),
                HttpRequestExecutorProvider.executorFor(requestType));
    }

	/**
	 * Unregisters from the REUTERS2 SSO type only while still attached, then clears the listener
	 * so a later callback is ignored.
	 */
	public void detach() {
		if (listener != null) {
			RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
		}
		listener = null;
	}

    /** StringCallback<Object>: the type the Kotlin overrides declare (StringCallback<Any>), so javac sees them override it. */
    public abstract HttpCallback createCallback(StringCallback<Object> listener);

    public abstract Map baseParams();

	public StringCallback getListener() {
		return listener;
	}

	public abstract String paramNameUser();

	public abstract String paramNameToken();

	public abstract String paramNameSession();

	public abstract String paramValueSession();
}
