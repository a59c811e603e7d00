/*
 * Drives an impact search screen: it loads the industry list, fetches top companies for the
 * selected industry through an SSO web request, and with no industry chosen falls back to recent
 * searches or a server contract list. Results collect in the shared popularCompanies list and are
 * pushed to the bound BaseQuoteListContainerFragment. Each request captures the industry it was
 * made for, and its posted reply is dropped unless that industry is still selected. The stale flag
 * is raised when a fetch starts and cleared by its reply or failure; while it is raised, a repeat
 * request for the current industry delivers nothing.
 */
package app.impact.search

import android.app.Activity
import android.content.Context
import fix.message.ActionContext
import api.LinkItem
import api.LinkType
import api.LinksListener
import app.contract2.ContractDescriptor
import app.contract2.EtVariantRequest
import app.contract2.ForwardMessage
import control.Control
import control.LinksCacheManager
import control.Record
import app.network.ServiceRequestBase
import app.activity.base.ActivityHost
import app.activity.base.BaseActivity
import app.trade.activity.selectcontract.BaseQuoteListContainerFragment
import sab.gt.app.TwsApp
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform
import ssoserver.RestWebAppSsoParamsMgr
import text.CoreUtils
import utils.MessageUtils
import utils.StringCallback
import org.json.JSONArray
import org.json.JSONObject

open class IndustrySearchSubscription(key: BaseSubscription.SubscriptionKey, private val industriesEnabled: Boolean, private val query: String?) :
    BaseSubscription(key) {
    /**
     * noSettings holds the no_settings flag of the last accepted company reply. pending makes the
     * next selectIndustry fetch again even for the same industry. stale is true from the start of
     * a fetch until its reply or failure arrives.
     */
    private var noSettings = false
    private var pending = false
    var selectedIndustry: String? = null
    private var stale = true

    /**
     * JSON field names read from the industry list reply.
     */
    private val industriesKey = "industries"
    private val idKey = "id"
    private val nameKey = "name"
    private val iconKey = "icon"

    /**
     * JSON field names read from the companies reply and from each company entry in it.
     */
    private val conidKey = "conid"
    private val symbolKey = "symbol"
    private val companiesKey = "companies"
    private val industryKey = "industry"
    private val companyNameKey = "company_name"
    private val analystRatingKey = "analyst_rating"
    private val noSettingsKey = "no_settings"

    /**
     * Remembers the industry code a request was made for, so its reply can be compared with
     * selectedIndustry on arrival and ignored once the selection has moved on.
     */
    abstract class IndustryCallback(private val industry: String?) : StringCallback<Any> {
        fun getIndustry(): String? {
            return this.industry
        }
    }

    private val industries = ArrayList<IndustryAdapter.Industry>()
    private val popularCompanies = ArrayList<Record>()
    /**
     * Recent searches stored for this query; availableContracts and recentItems both close the
     * store after reading it.
     */
    private val store = RecentSearchHelper.forSearchKey(TwsApp.getInstance().applicationContext, this.query)

    fun isNoSettings(): Boolean {
        return this.noSettings
    }

    /**
     * Null when no fragment is bound or when it is not a quote list container; callers use ?. so
     * that updates are then skipped.
     */
    open val quoteListFragment: BaseQuoteListContainerFragment?
        get() {
            return getFragment() as? BaseQuoteListContainerFragment
        }

    /**
     * Each read loads the recent records, trims the store to its limit and closes it. It then
     * turns each entry's conidex into a Record and leaves out short-sale records.
     */
    val availableContracts: List<Record>
        get() {
            val recentRecords = store.getRecentRecords()

            store.trimToMaxRecords()
            store.close()

            val recordByConid: ArrayList<Record> = ArrayList<Record>()
            for (recentRecord in recentRecords) {
                val recordByConid2: Record =
                    Control.getInstance().getRecord(recentRecord.conidex)
                if (!recordByConid2.isShortSale()) {
                    recordByConid.add(recordByConid2)
                }
            }
            return recordByConid
        }

    /** The stored recent searches; the store is closed after reading, as availableContracts does. */
    fun recentItems(): List<*> {
        val items = store.getRecentRecords()
        store.close()
        return items
    }

    /** The records of the recent searches the list shows (short-sale ones left out). */
    fun recentRecords(): List<Record> = availableContracts

    /** The industry whose companies are listed (null while none is selected). */
    fun industryCode(): String? = selectedIndustry

    override fun onStop() {
    }

    /**
     * With no industry selected and at least one usable recent search, the recents replace the
     * list; otherwise the list from the last fetch is returned. The live list is returned, not a
     * copy, so later clears also affect what the caller holds.
     */
    fun getPopularCompanies(): List<Record> {
        val availableContracts: List<Record> = this.availableContracts
        if (this.selectedIndustry == null && availableContracts.isNotEmpty()) {
            popularCompanies.clear()
            popularCompanies.addAll(availableContracts)
        }
        return this.popularCompanies
    }

    /**
     * Fetches only for the industry already selected: it asks for as many companies as are already
     * held and appends the reply without clearing the list. For any other industry it only
     * re-delivers the current list, and only when stale is false.
     */
    fun fetchCompaniesFor(
        context: Context,
        industry: String?,
        recordsLoadListener: ImpactQuotesPredefinedFragment.RecordsLoadListener
    ) {
        if (industry == this.selectedIndustry) {
            this.stale = true
            fetchSsoLinks(context, popularCompanies.size, object : IndustryCallback(industry) {
                override fun onFailure(message: String) {
                    setStale(false)
                    // On failure the companies held so far are delivered unchanged, but only if
                    // the industry is still selected.
                    BaseTwsPlatform.post {
                        if (selectedIndustry == getIndustry())
                            recordsLoadListener.onRecordsLoaded(popularCompanies)
                    }
                }

                override fun onResult(body: Any?) {
                    handleData(body as String)
                }

                fun handleData(body: String) {
                    setStale(false)
                    BaseTwsPlatform.post {
                        if (selectedIndustry == getIndustry()) {
                            val bodyJson = JSONObject(body)
                            val openingJsonArray = bodyJson.optJSONArray(companiesKey)
                            if (openingJsonArray != null) {
                                addPopularCompanies(openingJsonArray)
                            }
                            recordsLoadListener.onRecordsLoaded(popularCompanies)
                        }
                    }
                }
            })
        } else if (!this.stale)
            recordsLoadListener.onRecordsLoaded(this.popularCompanies)
    }

    /**
     * With no industry selected and companies cached, they are sent again without a request.
     * Otherwise the selection is reset to null and an EtVariantRequest is sent; its reply rebuilds
     * the list from the contract ids and fills in each record's contract details before delivery.
     */
    fun reloadPopularCompanies() {
        if (this.selectedIndustry == null && popularCompanies.isNotEmpty()) {
            quoteListFragment?.popularImpactCompaniesReceived(
                popularCompanies,
                this.selectedIndustry
            )
        } else {
            this.popularCompanies.clear()
            this.selectedIndustry = null
            val etVariantRequest = EtVariantRequest.create()
            val contractsHandler = ContractsHandler(object : ContractsHandler.ContractsListener {
                override fun onContractsReceived(results: ArrayList<MostActiveOptionsSubscription.ContractData>) {
                    setStale(false)
                    BaseTwsPlatform.post {
                        // Clearing again inside the posted block means the contracts replace
                        // anything added to the list between the request and the reply.
                        popularCompanies.clear()
                        for (contract in results) {
                            val descriptor = ContractDescriptor(contract.conId)
                            val record: Record = Control.getInstance()
                                .getRecord(descriptor)
                            val security = record.getOrCreateContractDetails()
                            security.setSymbol(contract.symbol)
                            security.setDescription(contract.description)
                            security.setSecType(contract.secType)
                            popularCompanies.add(record)
                        }
                        // selectedIndustry is read at delivery time, so it is null unless an
                        // industry was selected in the meantime.
                        quoteListFragment?.popularImpactCompaniesReceived(
                            popularCompanies,
                            selectedIndustry
                        )
                    }
                }

                override fun onContractError(message: String?) {
                    // The error path clears stale as the success path does.
                    setStale(false)
                    BaseTwsPlatform.post {
                        quoteListFragment?.popularImpactCompaniesError(selectedIndustry)
                    }
                }
            })
            Control.getInstance().sendMessage(etVariantRequest, contractsHandler)
        }
    }

    /**
     * Fetches again when the industry changes or pending forces it. State is reset first, so the
     * callback captures the new industry, and 0 is passed as the company count. For the same
     * industry with no fetch in flight, the cached list is sent again.
     */
    fun selectIndustry(context: Context, industry: String?) {
        if (industry != this.selectedIndustry || this.pending) {
            this.selectedIndustry = industry
            popularCompanies.clear()
            this.noSettings = false
            this.pending = false
            this.stale = true

            fetchSsoLinks(context, 0, object : IndustryCallback(this.selectedIndustry) {
                override fun onFailure(message: String) {
                    setStale(false)
                    BaseTwsPlatform.post {
                        if (selectedIndustry == getIndustry())
                            quoteListFragment?.topImpactCompaniesError()
                    }
                }

                override fun onResult(body: Any?) {
                    handleData(body as String)
                }

                fun handleData(body: String) {
                    setStale(false)
                    BaseTwsPlatform.post {
                        // The list is cleared only after the industry check, so a stale reply
                        // leaves it untouched.
                        if (selectedIndustry == getIndustry()) {
                            popularCompanies.clear()
                            val bodyJson = JSONObject(body)
                            // A missing no_settings field reads as false, following
                            // JSONObject.optBoolean.
                            setNoSettings(bodyJson.optBoolean(noSettingsKey))
                            val openingJsonArray = bodyJson.optJSONArray(companiesKey)
                            if (openingJsonArray != null)
                                addPopularCompanies(openingJsonArray)
                            quoteListFragment?.topImpactCompaniesReceived(
                                popularCompanies,
                                isNoSettings()
                            )
                        }
                    }
                }
            })
        } else if (!this.stale)
            quoteListFragment?.topImpactCompaniesReceived(this.popularCompanies, noSettings)
    }

    /**
     * Appends and never clears; callers clear first when they want a fresh list. A missing conid
     * reads as 0, and missing text fields get the optString default.
     */
    fun addPopularCompanies(openingJsonArray: JSONArray) {
        for (i in 0 until openingJsonArray.length()) {
            val contractJson = openingJsonArray.optJSONObject(i)
            if (contractJson != null) {
                val descriptor = ContractDescriptor(contractJson.optInt(conidKey), null)
                val record = Control.getInstance().getRecord(descriptor)
                record.setSymbol(contractJson.optString(symbolKey))
                record.setIndustry(contractJson.optString(industryKey))
                record.setCompanyName(contractJson.optString(companyNameKey))
                record.setAnalystRating(contractJson.optString(analystRatingKey))
                popularCompanies.add(record)
            }
        }
    }

    /**
     * Looks up the REST API link and goes on to startSsoWebApp in both outcomes. It passes the
     * first link's resolved URL when one exists, and null when the list is empty or the lookup
     * fails.
     */
    fun fetchSsoLinks(context: Context?, numberOfCompanies: Int, industry: IndustryCallback) {
        val linksListener = object : LinksListener {
            override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {
                val restApiLinks = links[LinkType.restApi.code]
                var resolvedUrl: String? = null
                if (MessageUtils.isNotEmpty(restApiLinks)) {
                    resolvedUrl = restApiLinks!![0]?.resolvedUrl
                }

                this@IndustrySearchSubscription.startSsoWebApp(
                    context,
                    numberOfCompanies,
                    industry,
                    resolvedUrl
                )
            }

            override fun onFailure(message: String?) {
                this@IndustrySearchSubscription.startSsoWebApp(
                    context,
                    numberOfCompanies,
                    industry,
                    null
                )
            }
        }

        LinksCacheManager.getInstance().requestLinks(LinkType.restApi, linksListener)
    }

    /**
     * An industry code that contains the swap request prefix selects
     * TopImpactCompaniesSwapRequest; any other code selects the plain request. Both carry the
     * current account id (null when there is no account), the URL, the callback and the company
     * count. The request is issued through the SSO parameters manager rather than sent directly.
     */
    fun startSsoWebApp(
        context: Context?,
        numberOfCompanies: Int,
        industry: IndustryCallback,
        restApiUrl: String?
    ) {
        val industryCode: String = CoreUtils.notNull(industry.getIndustry())

        val request: ServiceRequestBase =
            if (industryCode.contains(TopImpactCompaniesSwapRequest.prefix)) {
                TopImpactCompaniesSwapRequest(
                    Control.getInstance().getCurrentAccount()?.getAccountId(),
                    restApiUrl,
                    industry,
                    numberOfCompanies
                )
            } else {
                TopImpactCompaniesRequest(
                    Control.getInstance().getCurrentAccount()?.getAccountId(),
                    restApiUrl,
                    industry,
                    numberOfCompanies
                )
            }

        RestWebAppSsoParamsMgr.requestSsoParams(
            context,
            RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            request
        )
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun setStale(stale: Boolean) {
        this.stale = stale
    }

    fun setNoSettings(noSettings: Boolean) {
        this.noSettings = noSettings
    }

    /**
     * The list is emptied first, so reloadPopularCompanies always takes its request branch and
     * resets the selection to null.
     */
    fun clearPopularCompanies() {
        this.popularCompanies.clear()
        reloadPopularCompanies()
    }

    /**
     * The cast throws for a non-null activity that is not a BaseActivity. The hooks it calls do
     * nothing unless a subclass overrides them.
     */
    override fun attachActivity(activity: Activity?) {
        attachBaseActivity(activity as BaseActivity<*>?)
    }

    override fun bindActivity(activity: Activity?) {
        bindBaseActivity(activity as BaseActivity<*>?)
    }

    open fun bindBaseActivity(activity: BaseActivity<*>?) {
    }

    open fun attachBaseActivity(activity: BaseActivity<*>?) {
    }

    /**
     * The host must be a BaseQuoteListContainerFragment, or the cast throws. Cached industries are
     * sent again. With no industry selected, cached companies are sent again only when there are
     * no usable recents, and reading availableContracts also trims and closes the store.
     */
    override fun bindFragment(host: ActivityHost) {
        super.bindFragment(host)
        val quoteListFragment = host as BaseQuoteListContainerFragment
        if (industries.isNotEmpty()) {
            quoteListFragment.industriesReceived(industries, selectedIndustry)
        }
        if (this.selectedIndustry == null) {
            if (this.availableContracts
                    .isEmpty() && popularCompanies.isNotEmpty()
            ) {
                quoteListFragment.popularImpactCompaniesReceived(
                    popularCompanies,
                    this.selectedIndustry
                )
            }
        }
    }

    /**
     * Requests the industry list only while it is empty and industries are enabled, so nothing is
     * sent once it is filled. The fragment is told even when the reply has no industries array,
     * and it then gets an empty list.
     */
    open fun loadIndustries() {
        if (industries.isEmpty() && industriesEnabled) {
            Control.getInstance().sendLegRequest(
                object : ForwardMessage.ForwardTarget {
                    override fun onJson(json: JSONObject?, context: ActionContext?) {
                        val industriesJson = json?.optJSONArray(industriesKey)
                        if (industriesJson != null) {
                            for (i in 0 until industriesJson.length()) {
                                val jsonIndustry = industriesJson.optJSONObject(i)
                                if (jsonIndustry != null) {
                                    val id = jsonIndustry.optString(idKey)
                                    val name = jsonIndustry.optString(nameKey)
                                    val icon = jsonIndustry.optString(iconKey)
                                    industries.add(IndustryAdapter.Industry(id, name, icon))
                                }
                            }
                        }
                        quoteListFragment?.industriesReceived(
                            industries,
                            this@IndustrySearchSubscription.selectedIndustry
                        )
                    }

                    // A text reply in place of JSON is reported to the fragment as an industries
                    // error.
                    override fun onText(text: String?) {
                        quoteListFragment?.industriesError()
                    }
                }
            )
        }
    }
}
