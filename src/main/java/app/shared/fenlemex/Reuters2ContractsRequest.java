package app.shared.fenlemex;

import app.net.HttpCallback;
import app.net.HttpCallbackResult;
import app.network.DelegatingCallback;
import app.network.SsoCallback;
import app.network.SsoRequest;
import control.AllowedFeatures;
import cqe.HttpRequestExecutorProvider;
import utils.StringCallback;

/**
 * The SSO (REUTERS2) request for the user's contracts watchlist that WatchlistToCcpStorageMgr imports:
 * GET on the rest api base url (the restApi link) + PATH; the body (JSON: "contracts" [{"conid"}],
 * "no_settings") goes to the caller's callback as text, failures as their reason. Same path scheme
 * as the sibling impact requests (the "gt" segment on non-standard builds).
 */
public class Reuters2ContractsRequest extends SsoRequest {

    public static final String DEFAULT_BASE_URL = "https://portal.example/";
    public static final String PATH = AllowedFeatures.isNonStandardBuild()
            ? "tws.proxy/impact/gt/watchlist/contracts" : "tws.proxy/impact/watchlist/contracts";

    public Reuters2ContractsRequest(String baseUrl, StringCallback callback) {
        super("Reuters2ContractsRequest", (baseUrl != null ? baseUrl : DEFAULT_BASE_URL) + PATH, null, null,
                new DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.SEARCH);
    }

    @Override
    public HttpCallback createCallback(StringCallback callback) {
        return new SsoCallback("Reuters2ContractsSSOCallback", callback, this) {
            @Override
            public void onResult(Object result) {
                handleResponse((HttpCallbackResult) result);
            }

            @Override
            public void handleResponse(HttpCallbackResult result) {
                super.handleResponse(result);
                if (this.callback != null) {
                    this.callback.onSuccess(result.getBody());
                }
            }
        };
    }
}
