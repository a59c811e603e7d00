/*
 * Adds SSO credentials to an HTTP request before it is sent. prepare() asks RestWebAppSsoParamsMgr
 * for parameters without setting ready, so the first run() returns early; onSsoParams then adds
 * default and SSO headers and query params, sets ready and enqueues the task again, while
 * onSsoError fails it. On a 401, requiresAuthorization() asks for refreshed parameters, which come
 * back through the same listener methods.
 */
package httprequester;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

/**
 * Класс для запроса информации по HTTP
 */
public abstract class SsoHttpRequestTask extends HttpRequestTask implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    public final Context context;

    public SsoHttpRequestTask(HttpRequester requester, String url, String body,
                              Map headers, Map queryParams, Context context) {
        super(requester, url, body, headers, queryParams);
        this.context = context;
    }

    public SsoHttpRequestTask(HttpRequester requester, String url, String body, String method, Map headers,
                              Map queryParams, Context context) {
        super(requester, url, body, method, headers, queryParams);
        this.context = context;
    }


    @Override
    public void onSsoError(String error, ErrorCode code) {
        logger.err(".onSsoError error = " + error + " errorCode = " + code);
        RestWebAppSsoParamsMgr.unregisterListener(getSsoType(), this);
        requester.notifyError(this, error);
    }

    @Override
    public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoRespHolder) {
        logger.log(".onSsoParams ssoRespHolder = " + ssoRespHolder);
        RestWebAppSsoParamsMgr.unregisterListener(getSsoType(), this);
        // An invalid result fails the request instead of sending it without credentials.
        if (!ssoRespHolder.isValid()) {
            requester.notifyError(this, "SSO token is invalid: " + ssoRespHolder);
            return;
        }
        // The prepare() override does not call super, so default headers are added here.
        headers.putAll(getDefaultHeaders());
        headers.putAll(getSsoHeaders(ssoRespHolder));
        queryParams.putAll(getSsoParams(ssoRespHolder));
        ready = true;
        // Enqueued without a callback; the callbacks registered by the original submit stay in
        // place for this run.
        requester.enqueue(this);
    }

    @Override
    public void prepare() {
        // Once ready is set, later runs and reruns skip the parameter request and use the headers
        // already present.
        if(!ready) {
            logger.log(".init");
            RestWebAppSsoParamsMgr.requestParams(context, getSsoType(), this);
        }
    }

    @Override
    public boolean requiresAuthorization() {
        logger.log(".onAuthRequired");
        // Returning true keeps handleUnauthorized from failing the request; the refreshed
        // parameters arrive in onSsoParams, which re-enqueues the task.
        RestWebAppSsoParamsMgr.refreshParams(context, getSsoType(), this, true);
        return true;
    }

    public abstract RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType();

    public Map getSsoHeaders(RestWebAppSsoParamsMgr.SsoParams ssoRespHolder) {
        Map headers = new HashMap();
        headers.put("X-XYZAB", ssoRespHolder.getToken());
        headers.put("X-USERID", ssoRespHolder.getUserId());
        return headers;
    }

    /**
     * No extra query params by default; subclasses may override this to add some.
     */
    public Map getSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoRespHolder) {
        return new HashMap();
    }

}
