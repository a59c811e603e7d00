/*
 * Shared entry point for scanner backend calls made through the app's proxy session. Each public
 * request method picks a URL path and hands its ProxyRequest to sendSelvetroRequest, which starts
 * the session and parses the reply text into a JSONObject. The method then turns that object into
 * a typed result for the caller's callback. Metadata and predefined-factor results are kept in
 * three concurrent maps keyed by the request's value equality, so repeated requests are answered
 * from memory until clearCaches empties them. Snapshot results are not cached.
 */
package app.scanner;

import text.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import selvetro.CustomSelvetroMetadata;
import selvetro.FactorRequest;
import selvetro.ScannerRequest;

import utils.AppContextFacade;
import utils.BaseLogger;
import utils.StringCallback;

public class SelvetroManager {
    /**
     * Eagerly created instance; getInstance returns this same object.
     */
    public static final SelvetroManager INSTANCE = new SelvetroManager();

    public static SelvetroManager getInstance() {
        return INSTANCE;
    }

    public final Logger logger = new BaseLogger("SelvetroManager");

    /**
     * Each cache maps a request with value equality to its parsed result. The check-then-put in
     * the request methods is not atomic, so two calls that both miss send two requests, and the
     * later put replaces the earlier.
     */
    public final Map<MetadataRequest, PredefinedSelvetro> predefinedMetadataCache = new ConcurrentHashMap<>();
    public final Map<MetadataRequest, CustomSelvetroMetadata> customMetadataCache = new ConcurrentHashMap<>();

    public final Map<SelectorRequest, PredefinedFactors> predefinedFactorsCache = new ConcurrentHashMap<>();

    /**
     * Empties all three caches, so the next metadata or factor request goes to the backend again.
     */
    public void clearCaches() {
        predefinedMetadataCache.clear();
        customMetadataCache.clear();
        predefinedFactorsCache.clear();
    }

    public void requestCustomSelvetroMetadata(MetadataRequest request, StringCallback callback) {
        // A hit answers immediately without a network call, and the callback runs on the caller's
        // thread.
        CustomSelvetroMetadata cached = customMetadataCache.get(request);
        if (cached != null) {
            callback.onResult(cached);
            return;
        }

        try {
            sendSelvetroRequest(request, "tws.proxy/hmds/scanner/metaData", new StringCallback() {
                @Override
                public void onResult(Object result) {
                    JSONObject resultObj = (JSONObject) result;
                    logger.log(".requestCustomSelvetroMetadata result: " + resultObj);
                    try {
                        CustomSelvetroMetadata metadata = new CustomSelvetroMetadata(resultObj, logger);
                        // The parsed metadata is cached before the caller is notified, and only
                        // when parsing succeeded, so a malformed response is not stored.
                        customMetadataCache.put(request, metadata);
                        callback.onResult(metadata);
                    } catch (JSONException | RuntimeException ex) {
                        String cause = ex.getMessage();
                        logger.err(".requestCustomSelvetroMetadata Failed to process JSON. Cause:" + cause);
                        // This calls the anonymous callback's own onFailure, which just forwards
                        // to the caller, so parse errors and transport errors reach the same
                        // place.
                        onFailure("Failed to process JSON. Cause:" + cause + "\nResponse:" + resultObj);
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        } catch (
                JSONException e) {
            // Reached when sendSelvetroRequest throws JSONException while starting the call; the
            // error goes to the caller's callback instead of propagating.
            logger.err(".requestCustomSelvetroMetadata Unpredictable exception", e);
            callback.onFailure("Unpredictable exception: " + e);
        }
    }

    /**
     * No cache here: every custom snapshot request goes to the backend and yields a fresh
     * ConidInstrumentGroup.
     */
    public void requestCustomSelvetroSnapshot(ScannerRequest request, StringCallback callback) {
        try {
            sendSelvetroRequest(request, "tws.proxy/hmds/scanner/customSnapshot", new StringCallback() {
                @Override
                public void onResult(Object result) {
                    JSONObject resultObj = (JSONObject) result;
                    logger.log(".requestCustomSelvetroSnapshot result: " + resultObj);
                    try {
                        // A JSONException or RuntimeException from building the group becomes a
                        // failure with the raw response attached.
                        ConidInstrumentGroup instrumentGroup = new ConidInstrumentGroup(resultObj);
                        callback.onResult(instrumentGroup);
                    } catch (JSONException | RuntimeException ex) {
                        String cause = ex.getMessage();
                        logger.err(".requestCustomSelvetroSnapshot Failed to process JSON. Cause:" + cause);
                        onFailure("Failed to process JSON. Cause:" + cause + "\nResponse:" + resultObj);
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        } catch (
                JSONException e) {
            logger.err(".requestCustomSelvetroSnapshot Unpredictable exception", e);
            callback.onFailure("Unpredictable exception: " + e);
        }
    }

    /**
     * Works like the custom snapshot path but builds a FactorSnapshot, which looks up or creates a
     * market data record per instrument it processes.
     */
    public void requestFactorSnapshot(FactorRequest request, StringCallback callback) {
        try {
            sendSelvetroRequest(request, "tws.proxy/hmds/scanner/factorSnapshot", new StringCallback() {
                @Override
                public void onResult(Object result) {
                    JSONObject resultObj = (JSONObject) result;
                    logger.log(".requestFactorSnapshot result: " + resultObj);
                    try {
                        FactorSnapshot factorSnapshot = new FactorSnapshot(resultObj);
                        callback.onResult(factorSnapshot);
                    } catch (JSONException | RuntimeException ex) {
                        String cause = ex.getMessage();
                        logger.err(".requestFactorSnapshot Failed to process JSON. Cause:" + cause);
                        onFailure("Failed to process JSON. Cause:" + cause + "\nResponse:" + resultObj);
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        } catch (
                JSONException e) {
            // Unlike the metadata methods, a JSONException thrown while starting the request is
            // rethrown unchecked to the caller rather than reported through the callback.
            throw new RuntimeException(e);
        }
    }

    /**
     * Cached by selector: a stored PredefinedFactors for an equal SelectorRequest is returned
     * without a request.
     */
    public void requestPredefinedFactors(SelectorRequest request, StringCallback callback) {
        PredefinedFactors cached = predefinedFactorsCache.get(request);
        if (cached != null) {
            callback.onResult(cached);
            return;
        }

        try {
            sendSelvetroRequest(request, "tws.proxy/hmds/scanner/predefinedFactors", new StringCallback() {
                @Override
                public void onResult(Object result) {
                    JSONObject resultObj = (JSONObject) result;
                    logger.log(".requestPredefinedFactors result: " + resultObj);
                    try {
                        PredefinedFactors predefinedFactors = new PredefinedFactors(resultObj, logger);
                        predefinedFactorsCache.put(request, predefinedFactors);
                        callback.onResult(predefinedFactors);
                    } catch (JSONException | RuntimeException ex) {
                        String cause = ex.getMessage();
                        logger.err(".requestPredefinedFactors Failed to process JSON. Cause:" + cause);
                        onFailure("Failed to process JSON. Cause:" + cause + "\nResponse:" + resultObj);
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        } catch (
                JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same cache-then-fetch flow as requestCustomSelvetroMetadata, using the predefined metadata
     * path and cache.
     */
    public void requestPredefinedSelvetroMetadata(MetadataRequest request, StringCallback callback) {
        PredefinedSelvetro cached = predefinedMetadataCache.get(request);
        if (cached != null) {
            callback.onResult(cached);
            return;
        }

        try {
            sendSelvetroRequest(request, "tws.proxy/hmds/scanner/predefinedMetaData", new StringCallback() {
                @Override
                public void onResult(Object result) {
                    JSONObject resultObj = (JSONObject) result;
                    logger.log(".requestPredefinedSelvetroMetadata result: " + resultObj);
                    try {
                        PredefinedSelvetro metadata = new PredefinedSelvetro(resultObj, logger);
                        predefinedMetadataCache.put(request, metadata);
                        callback.onResult(metadata);
                    } catch (JSONException | RuntimeException ex) {
                        String cause = ex.getMessage();
                        logger.err(".requestPredefinedSelvetroMetadata Failed to process JSON. Cause:" + cause);
                        onFailure("Failed to process JSON. Cause:" + cause + "\nResponse:" + resultObj);
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        } catch (
                Exception e) {
            // This catch takes any Exception, so a RuntimeException thrown while starting the
            // session is also reported through the callback.
            logger.err(".requestPredefinedSelvetroMetadata Unpredictable exception", e);
            callback.onFailure("Unpredictable exception: " + e);
        }
    }

    /**
     * Shared transport step used by every request method. The request supplies body, method and
     * parameters to AppContextFacade.startSession, and the reply text is turned into a JSONObject
     * before the given callback sees it.
     */
    public final void sendSelvetroRequest(ProxyRequest request, String urlPath, StringCallback callback)
            throws JSONException {
        AppContextFacade.startSession(
                urlPath,
                request.getBody(),
                request.getMethod(),
                null,
                request.getParams(),
                new StringCallback() {
                    @Override
                    public void onResult(Object result) {
                        // The session result is cast to String; any other type throws
                        // ClassCastException here.
                        String response = (String) result;
                        logger.log(".requestSelvetroBackend done. Response" + response);
                        try {
                            // A reply that is not a JSON object, such as a plain-text error page,
                            // ends in onFailure with the parse cause and the raw response text.
                            callback.onResult(new JSONObject(response));
                        } catch (JSONException e) {
                            logger.err("Failed to parse response to JSON. Cause:" + e.getMessage());
                            callback.onFailure("Failed to parse response. Cause:" + e.getMessage() + "\nResponse:" + response);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Transport errors are logged and passed on unchanged.
                        logger.err(".requestSelvetroBackend request failed: " + error);
                        callback.onFailure(error);
                    }
                });
    }
}
