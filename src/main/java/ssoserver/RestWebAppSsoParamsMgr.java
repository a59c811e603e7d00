package ssoserver;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import shared.app.WorkerThreadManager;
import sso.AssoAuthenticator;
import sso.SsoRequest;
import sso.SsoResultListener;
import text.CoreUtils;
import utils.BaseLogger;

/**
 * SSO parameters (session token and user id) of the REST web apps, one set per SSO type. The
 * parameters are requested once through the SSO flow of {@link AssoAuthenticator}, kept until they
 * expire or are cleared at logout, and handed to every listener waiting for them.
 */
public final class RestWebAppSsoParamsMgr {

    public static final BaseLogger LOG = new BaseLogger("RestWebAppSsoParamsMgr");

    private static final Map<SSOTypeForWebApps, SsoParams> s_params = new EnumMap<>(SSOTypeForWebApps.class);
    private static final Map<SSOTypeForWebApps, List<ISsoParametersListener>> s_listeners = new EnumMap<>(SSOTypeForWebApps.class);
    private static final Map<SSOTypeForWebApps, SsoRequest> s_pending = new EnumMap<>(SSOTypeForWebApps.class);

    private RestWebAppSsoParamsMgr() {
    }

    /** The SSO sessions that web apps use. */
    public enum SSOTypeForWebApps {
        REUTERS2,
        CQE;

        /** Debug switch: the web-app session value is spoiled so that the invalid-session path can be tried. */
        public static final AtomicBoolean s_simulateR2CQEInvalidate = new AtomicBoolean(false);

        public SsoAction ssoAction() {
            return this == CQE ? SsoAction.CQE_LOGIN : SsoAction.WEB_APP;
        }

        /** SSO for this type can be requested in the current session. */
        public boolean isAllowed() {
            return control.AllowedFeatures.canRequestSso();
        }

        public boolean simulateInvalidate() {
            return s_simulateR2CQEInvalidate.get();
        }

        /** The name the type goes by in cache keys. */
        public String codeName() {
            return name();
        }
    }

    /** Receives the SSO parameters of one type, or the reason they could not be had. */
    public interface ISsoParametersListener {
        enum ErrorCode { MISCONFIGURATION, SSO_ERROR }

        void onSsoParams(SsoParams params);

        void onSsoError(String message, ErrorCode code);
    }

    /** The result of one SSO request. */
    public static class SsoParams {
        private final Properties m_properties;
        private final long m_timestamp;

        public SsoParams(Properties properties) {
            m_properties = properties != null ? properties : new Properties();
            m_timestamp = System.currentTimeMillis();
        }

        public String getToken() {
            return AssoAuthenticator.findXyzabParam(m_properties);
        }

        public String token() {
            return getToken();
        }

        /** The SSO session value (the XYZAB parameter). */
        public String getSessionId() {
            return getToken();
        }

        public String getUserId() {
            return m_properties.getProperty("USERID");
        }

        public String userId() {
            return getUserId();
        }

        public String getUrl() {
            return m_properties.getProperty("URL");
        }

        public String getProperty(String key) {
            return m_properties.getProperty(key);
        }

        public boolean isEmpty() {
            return m_properties.isEmpty();
        }

        public boolean isValid() {
            return AssoAuthenticator.isSsoResultValid(m_properties)
                    && CoreUtils.isNotEmpty(getToken()) && CoreUtils.isNotEmpty(getUserId());
        }

        boolean isExpired() {
            return System.currentTimeMillis() - m_timestamp > AssoAuthenticator.tokenLifetimeMs;
        }

        @Override
        public String toString() {
            return "SsoParams[valid=" + isValid() + ", userId=" + getUserId() + "]";
        }
    }

    /** The parameters held for the type; an empty (invalid) set when there are none. */
    public static synchronized SsoParams paramsFor(SSOTypeForWebApps type) {
        SsoParams params = s_params.get(type);
        return params != null ? params : new SsoParams(null);
    }

    /** Hands held, unexpired parameters to the listener; otherwise requests them. */
    public static void requestParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParameters(context, type, listener, false);
    }

    public static void requestSsoParams(Object context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParameters(null, type, listener, false);
    }

    public static void executeRequest(Object services, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParameters(null, type, listener, false);
    }

    public static void startSsoRequest(Object services, SSOTypeForWebApps type, ISsoParametersListener listener) {
        requestParameters(null, type, listener, false);
    }

    /** Drops the held parameters (when forced) and requests new ones. */
    public static void refreshParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener, boolean force) {
        requestParameters(context, type, listener, force);
    }

    public static void requestParameters(Context context, SSOTypeForWebApps type, ISsoParametersListener listener, boolean skipCache) {
        SsoParams held;
        synchronized (RestWebAppSsoParamsMgr.class) {
            if (skipCache) {
                s_params.remove(type);
            }
            held = s_params.get(type);
            if (held != null && (!held.isValid() || held.isExpired())) {
                s_params.remove(type);
                held = null;
            }
            if (held == null) {
                List<ISsoParametersListener> listeners = listenersOf(type);
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
                if (s_pending.get(type) == null) {
                    startRequest(type, skipCache);
                }
                return;
            }
        }
        if (listener != null) {
            // on the worker, as fetched ones arrive: a task asking from its run (SsoHttpRequestTask.prepare) is enqueued
            // again by them, and would otherwise send its request twice
            final SsoParams params = held;
            WorkerThreadManager.getWorker().post(() -> listener.onSsoParams(params));
        }
    }

    private static void startRequest(final SSOTypeForWebApps type, boolean forceNew) {
        SsoAction action = type.ssoAction();
        String baseUrl = SsoAction.ssoUrlFor(action);
        if (CoreUtils.isEmpty(baseUrl)) {
            LOG.err(".startRequest no SSO base URL for " + type);
            notifyError(type, "SSO base URL is undefined", ISsoParametersListener.ErrorCode.MISCONFIGURATION);
            return;
        }
        final SsoRequest request = new SsoRequest(action, new SsoResultListener() {
            @Override
            public void onResult(SsoRequest ssoRequest, Properties p) {
                onSsoResult(type, ssoRequest, p);
            }
        }).setSsoType(type).setAccessMode("WEB").setTargetUrl(baseUrl).setCloseOnFinish(false).setForceNewSession(forceNew);
        s_pending.put(type, request);
        LOG.log(".startRequest " + type);
        WorkerThreadManager.getWorker().post(AssoAuthenticator.createSsoRunnable(request));
    }

    private static void onSsoResult(SSOTypeForWebApps type, SsoRequest request, Properties result) {
        SsoParams params = new SsoParams(result);
        List<ISsoParametersListener> listeners;
        synchronized (RestWebAppSsoParamsMgr.class) {
            if (s_pending.get(type) != request) {
                return; // cleared meanwhile
            }
            s_pending.remove(type);
            if (params.isValid()) {
                s_params.put(type, params);
            }
            listeners = new ArrayList<>(listenersOf(type));
            if (params.isValid()) {
                listenersOf(type).clear();
            }
        }
        if (params.isValid()) {
            LOG.log(".onSsoResult " + type + " params received");
            for (ISsoParametersListener l : listeners) {
                l.onSsoParams(params);
            }
        } else {
            String error = result != null ? result.getProperty("ERROR") : null;
            notifyError(type, CoreUtils.isNotEmpty(error) ? error : "SSO parameters are invalid", ISsoParametersListener.ErrorCode.SSO_ERROR);
        }
    }

    private static void notifyError(SSOTypeForWebApps type, String message, ISsoParametersListener.ErrorCode code) {
        List<ISsoParametersListener> listeners;
        synchronized (RestWebAppSsoParamsMgr.class) {
            listeners = new ArrayList<>(listenersOf(type));
            listenersOf(type).clear();
        }
        LOG.err(".notifyError " + type + ": " + message);
        for (ISsoParametersListener l : listeners) {
            l.onSsoError(message, code);
        }
    }

    private static List<ISsoParametersListener> listenersOf(SSOTypeForWebApps type) {
        List<ISsoParametersListener> list = s_listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            s_listeners.put(type, list);
        }
        return list;
    }

    public static synchronized void removeListener(SSOTypeForWebApps type, ISsoParametersListener listener) {
        listenersOf(type).remove(listener);
    }

    public static void unregisterListener(SSOTypeForWebApps type, ISsoParametersListener listener) {
        removeListener(type, listener);
    }

    public static synchronized int getListenersCount(SSOTypeForWebApps type) {
        return listenersOf(type).size();
    }

    /** Forgets all parameters, pending requests and listeners (logout). */
    public static synchronized void clear() {
        s_params.clear();
        s_pending.clear();
        s_listeners.clear();
    }
}
