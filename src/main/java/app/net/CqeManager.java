package app.net;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.AppServices;
import app.shared.web.ImpactRemoteApi;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import text.CoreUtils;
import text.Logger;
import utils.MessageUtils;
import utils.SimulationState;
import utils.StringCallback;

/**
 * Client of the CQE services on the REST host: the list of services the user may call, requests
 * to a service (explanations of rejected orders, liquidations, disclaimers, ...) and the user's
 * pending portal tasks, which the navigation menu, the home page and a bottom sheet show.
 */
public class CqeManager {

    /** Told when the pending portal tasks change. */
    public interface CqeStateListener {
        void onCqeStateChanged();
    }

    public static final String PENDING_TASKS_SERVICE = "pending_portal_tasks";
    public static final String SERVICES_PATH = "tws.proxy/cqe/services";
    public static final String PLATFORM_CODE = "android";

    /** Debug: ON shows a pending message whatever the server says, OFF hides it. */
    public static final SimulationState forceMessage = new SimulationState("CQE force pending message");
    /** Debug: when on, the pending tasks are reported as 3. */
    public static final SimulationState forceTasks = new SimulationState("CQE force 3 pending tasks", Boolean.FALSE);
    /** Debug: ON treats every service as available. */
    public static final SimulationState useMocks = new SimulationState("CQE every service available");
    /** Debug: path of the services list instead of SERVICES_PATH. */
    public static String debugUrl;

    private static final CqeManager INSTANCE = new CqeManager();

    private volatile Map<String, ServiceDescriptor> m_services = Collections.emptyMap();
    private volatile ErrorCode m_pendingMessage = ErrorCode.UNKNOWN;
    private final List<CqeStateListener> m_listeners = new CopyOnWriteArrayList<>();
    private Logger m_logger;

    public static CqeManager getManager() {
        return INSTANCE;
    }

    public static CqeManager getInstance() {
        return INSTANCE;
    }

    /** How the app names its platform to the server ("platform" parameter, x-embedded-in header). */
    public static String platformCode() {
        return PLATFORM_CODE;
    }

    /** The CQE payloads (JSON) that came with an order reply. */
    public static List readServiceSettings(SettingsStore settingsStore) {
        return settingsStore.getList(FieldTags.jsonPayloadTag.getTagId());
    }

    /** Asks the server for the user's pending portal tasks. */
    public static void requestPendingTasks(Context context) {
        INSTANCE.sendRequest(context, PENDING_TASKS_SERVICE, null, null, null, new Reply() {
            @Override
            public void onSuccess(Object result) {
                INSTANCE.setPendingTasks((ServiceResponse) result);
            }

            @Override
            public void onFailure(String reason) {
                INSTANCE.log("pending tasks request failed: " + reason);
            }
        });
    }

    public void setLogger(Logger logger) {
        m_logger = logger;
    }

    public void addListener(CqeStateListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(CqeStateListener listener) {
        m_listeners.remove(listener);
    }

    /** After login: reloads the list of services, then the pending tasks. */
    public void refreshServices() {
        fetchServices(new Reply() {
            @Override
            public void onSuccess(Object result) {
                if (isServiceAvailable(PENDING_TASKS_SERVICE)) {
                    requestPendingTasks(AppServices.instance().getContext());
                }
            }

            @Override
            public void onFailure(String reason) {
                log("services request failed: " + reason);
            }
        });
    }

    /** Loads the list of services; the callback gets the Set of ServiceDescriptor. */
    public void fetchServices(final StringCallback callback) {
        final String path = CoreUtils.isEmpty(debugUrl) ? SERVICES_PATH : debugUrl;
        ImpactRemoteApi.sendRequest(AppServices.instance().getContext(), path, null, "GET", null, null, new Reply() {
            @Override
            public void onSuccess(Object result) {
                final Set<ServiceDescriptor> services;
                try {
                    services = ServiceDescriptor.parseServiceList(new JSONObject((String) result));
                } catch (JSONException e) {
                    callback.onFailure("Can't parse CQE services: " + e.getMessage());
                    return;
                }
                Map<String, ServiceDescriptor> byName = new HashMap<>();
                for (ServiceDescriptor service : services) {
                    byName.put(service.getName(), service);
                }
                m_services = byName;
                log("services: " + byName.keySet());
                callback.onResult(services);
            }

            @Override
            public void onFailure(String reason) {
                callback.onFailure(reason);
            }
        });
    }

    public boolean isServiceAvailable(String serviceId) {
        return useMocks.isOn() || (serviceId != null && m_services.containsKey(serviceId));
    }

    /** The descriptor of the service (loading the list first when it is not known yet). */
    public void resolveService(final String serviceId, final StringCallback callback) {
        ServiceDescriptor known = m_services.get(serviceId);
        if (known != null) {
            callback.onResult(known);
            return;
        }
        fetchServices(new Reply() {
            @Override
            public void onSuccess(Object result) {
                ServiceDescriptor descriptor = m_services.get(serviceId);
                if (descriptor != null) {
                    callback.onResult(descriptor);
                } else {
                    callback.onFailure("CQE service not available: " + serviceId);
                }
            }

            @Override
            public void onFailure(String reason) {
                callback.onFailure(reason);
            }
        });
    }

    /**
     * Calls a service: the parameters go in the query, the payload (a JSON text) is the body. The
     * callback gets the ServiceResponse, which is also kept for getResponse.
     */
    public void sendRequest(final Context context, final String serviceId, final Map params, final Map headers,
                            final Object payload, final StringCallback callback) {
        resolveService(serviceId, new Reply() {
            @Override
            public void onSuccess(Object result) {
                ServiceDescriptor descriptor = (ServiceDescriptor) result;
                Map<String, String> query = new HashMap<>();
                if (params != null) {
                    query.putAll(params);
                }
                Set<String> missing = new HashSet<>(descriptor.getRequiredParams());
                missing.removeAll(query.keySet());
                if (!missing.isEmpty()) {
                    callback.onFailure("CQE service " + serviceId + " misses parameters " + missing);
                    return;
                }
                String body = payload != null ? payload.toString() : null;
                log("request " + serviceId + " params=" + query.keySet());
                ImpactRemoteApi.sendRequest(context, descriptor.getEndpoint(), body, body != null ? "POST" : "GET",
                        headers, query, new Reply() {
                            @Override
                            public void onSuccess(Object response) {
                                ServiceResponse parsed;
                                try {
                                    parsed = ServiceResponse.parse((String) response);
                                } catch (JSONException e) {
                                    callback.onFailure("Can't parse CQE response of " + serviceId + ": " + e.getMessage());
                                    return;
                                }
                                CqeCacheManager.getInstance().put(serviceId, parsed);
                                callback.onResult(parsed);
                            }

                            @Override
                            public void onFailure(String reason) {
                                callback.onFailure(reason);
                            }
                        });
            }

            @Override
            public void onFailure(String reason) {
                callback.onFailure(reason);
            }
        });
    }

    /** The last response of the service, while it is still valid. */
    public ServiceResponse getResponse(String serviceId) {
        return CqeCacheManager.getInstance().get(serviceId);
    }

    /** The pending portal tasks (ErrorCode.UNKNOWN when there are none). */
    public ErrorCode getPendingMessage() {
        Boolean forced = forceMessage.state;
        if (forced != null) {
            return forced ? new ErrorCode("", forceTasks.isOn() ? 3 : 1, "", "") : ErrorCode.UNKNOWN;
        }
        return m_pendingMessage;
    }

    /** The pending tasks as a portal message for the bottom sheet (disabled when there are none). */
    public CqePortalMessage getPendingTasks() {
        ErrorCode pending = getPendingMessage();
        if (!pending.isKnown()) {
            return new CqePortalMessage("", null, null, null);
        }
        return new CqePortalMessage(PENDING_TASKS_SERVICE, pending.getCode(), pending.getName(), pending.getDescription());
    }

    public void clearPendingTasks() {
        m_pendingMessage = ErrorCode.UNKNOWN;
        notifyListeners();
    }

    /** Forgets services, pending tasks and cached responses (logout). */
    public void reset() {
        m_services = Collections.emptyMap();
        m_pendingMessage = ErrorCode.UNKNOWN;
        CqeCacheManager.getInstance().clear();
        notifyListeners();
    }

    private void setPendingTasks(ServiceResponse response) {
        JSONObject json = response.getJson();
        int count = forceTasks.isOn() ? 3 : (json != null ? json.optInt("count") : 0);
        m_pendingMessage = count > 0 && !CoreUtils.isEmpty(response.getLink())
                ? new ErrorCode(response.getLink(), count, response.getText(), response.getLinkCaption())
                : ErrorCode.UNKNOWN;
        log("pending tasks: " + count);
        notifyListeners();
    }

    private void notifyListeners() {
        for (CqeStateListener listener : m_listeners) {
            listener.onCqeStateChanged();
        }
    }

    private void log(String message) {
        Logger logger = m_logger;
        if (logger != null) {
            logger.log("CQE: " + message);
        }
        MessageUtils.logInfo("CqeManager: " + message);
    }

    /** A StringCallback whose result (onResult) arrives in onSuccess. */
    private abstract static class Reply implements StringCallback {
        public abstract void onSuccess(Object result);

        @Override
        public void onResult(Object result) {
            onSuccess(result);
        }
    }
}
