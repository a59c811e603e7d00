/*
 * Defines a request for the global watchlist path appended directly to the base URL, or to a fixed
 * default host when it is null. Responses pass through DelegatingCallback with the LOGIN request
 * type.
 */
package app.shared.fenlemex

import cqe.HttpRequestExecutorProvider
import app.network.DelegatingCallback
import app.network.ServiceRequestBase
import utils.StringCallback

class TopDefaultWatchlistRequest(baseUrl: String?, callback: StringCallback<Any>)
    : ServiceRequestBase(
    TAG,
    (baseUrl ?: "https://api.service.example/") + "tws.proxy/impact/user/globalwatchlist",
    null, null,
    DelegatingCallback(callback),
    HttpRequestExecutorProvider.RequestType.LOGIN) {

    override val tag: String get() = TAG

    companion object {
        const val TAG = "TopDefaultWatchlistRequest"
    }
}
