/*
 * Builds a search request for the top-impact-companies endpoint and passes its replies on to an
 * IndustryCallback through DelegatingCallback. The whole URL is put together in the constructor
 * call.
 */
package app.impact.search

import app.network.DelegatingCallback
import app.network.ServiceRequestBase
import control.AllowedFeatures
import cqe.HttpRequestExecutorProvider

/**
 * For example, account "U1", industry "TECH" and startWith 0 give
 * "...top/companies?account=U1&industry=TECH&startWith=0"; values are joined without encoding, and
 * a null account appears as "null".
 */
class TopImpactCompaniesRequest(account: String?, baseUrl: String?, callback: IndustrySearchSubscription.IndustryCallback, startWith: Int)
    : ServiceRequestBase(
    "TopImpactCompaniesRequest", (baseUrl ?: "https://portal.example/") + BASE_PATH + "?account=" + account + "&industry=" + callback.getIndustry() + "&startWith=" + startWith,
    null, null,
    DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.SEARCH) {

    companion object {
        /**
         * Chosen once, when the companion is first initialized.
         */
        private val BASE_PATH = if(AllowedFeatures.isNonStandardBuild()) "tws.proxy/impact/gt/top/companies" else "tws.proxy/impact/top/companies"
    }
    override val tag: String = "TopImpactCompaniesSSOCallback"
}
