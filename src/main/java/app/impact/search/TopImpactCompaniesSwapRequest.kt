/*
 * Builds a search request for the top-impact swap endpoint and passes its replies on to an
 * IndustryCallback. The callback's industry string holds a key of the form prefix plus conid.
 * keyFor builds that key and stripPrefix turns it back into the conid for the query string.
 */
package app.impact.search

import app.network.DelegatingCallback
import app.network.ServiceRequestBase
import control.AllowedFeatures
import cqe.HttpRequestExecutorProvider

class TopImpactCompaniesSwapRequest(account: String?, baseUrl: String?, callback: IndustrySearchSubscription.IndustryCallback, startWith: Int)
    : ServiceRequestBase(
    "TopImpactCompaniesRequest", (baseUrl ?: "https://portal.example/") + SWAP_PATH + "?account=" + account + "&conid=" + callback.getIndustry().stripPrefix() + "&startWith=" + startWith,
    null, null,
    DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.SEARCH) {
    companion object {
        private val SIMILAR_PREFIX = "SIMILAR_TO_"
        private val SWAP_PATH = if(AllowedFeatures.isNonStandardBuild()) "tws.proxy/impact/gt/top/swap" else "tws.proxy/impact/top/swap"
        /**
         * removePrefix leaves a string without the prefix unchanged, so a plain id passes through
         * as it is.
         */
        fun String?.stripPrefix() = this?.removePrefix(prefix)
        /**
         * keyFor(123) gives "SIMILAR_TO_123".
         */
        fun keyFor(conId: Int) = prefix + conId
        val prefix get() = SIMILAR_PREFIX
    }
    override val tag: String = "TopImpactCompaniesSwapSSOCallback"
}
