/*
 * Fetches the user's access rights, keeps the parsed result in a shared singleton and filters link
 * lists so only links the user is entitled to remain. fetchUarData loads a cached copy from the
 * trading account, then posts a request with a two-second timeout; whichever of success, failure
 * or timeout arrives first completes the round, and callbacks queued through whenReady then
 * receive the response or a failure. getOrRequestLinks waits on that round for UAR-applicable link
 * types before filtering freshly loaded links, while getFilteredLinks filters cached links against
 * whatever response is current. The requestInFlight flag, the pending callback list and
 * currentUarResponse are the shared state tying these paths together, and reset returns all three
 * to their starting state.
 */
package app.uar

import api.LinkItem
import api.LinkType
import api.LinksListener
import control.Control
import control.LinksCacheManager
import links.LinksDescriptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import text.CoreUtils
import uar.UserAccessRight
import utils.AppContextFacade
import utils.BaseLogger
import utils.StringCallback
import utils.UrlParams
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object UarDataManager {
    val logger = BaseLogger("UARDataManager")
    /**
     * False means a round is still outstanding and true means it has completed: whenReady queues
     * while it is false, fetchUarData sets it false when a request starts, and processSuccess or
     * processFail flip it to true with compareAndSet, so only the first completion of a round runs
     * the callbacks.
     */
    private var requestInFlight = AtomicBoolean(false)
    /**
     * Callbacks waiting for the current round; drained and then cleared by processSuccess or
     * processFail.
     */
    private val pendingCallbacks: MutableList<StringCallback<Any>> = CopyOnWriteArrayList()

    /** The object itself, for callers that name it as Java does (UarDataManager.INSTANCE). */
    val INSTANCE: UarDataManager
        get() = this

    /**
     * Null until a cached or fetched payload is parsed; hasAccessRight and
     * hasAccountManagementPermission then grant access, while filterLinksByRights returns no
     * links.
     */
    var currentUarResponse: UarResponse? = null
        private set

    /**
     * Defaults to true while no response is known; once one exists, only rights parsed from it
     * count.
     */
    fun hasAccessRight(userAccessRight: UserAccessRight): Boolean {
        return currentUarResponse?.userAccessRights?.contains(userAccessRight) ?: true
    }

    /**
     * Holds the same lock as whenReady, so no callback can be queued between the flag reset and
     * the clear.
     */
    fun reset() {
        synchronized(requestInFlight) {
            requestInFlight.set(false)
            pendingCallbacks.clear()
            currentUarResponse = null
        }
    }

    /**
     * Synchronous: reads only links already in LinksCacheManager and returns null when none are
     * cached for this type. The UAR check keys off the first link: only when its key is empty is
     * its subType used as the link-type code, and then the whole list is filtered against
     * currentUarResponse, which yields an empty list if no successful response is known yet.
     */
    fun getFilteredLinks(linkType: LinkType): List<LinkItem>? {
        @Suppress("UNCHECKED_CAST")
        var links = LinksCacheManager.getInstance().links[linkType.getCode()] as List<LinkItem>?
        if (links != null && !links.isEmpty()) {
            val firstLink = links[0]
            if (firstLink.isKeyEmpty) {
                val requestCallback = firstLink.subType
                if (isUarFilteredType(requestCallback)) {
                    links = filterLinksByRights(links, currentUarResponse)
                }
            }
        }
        return links
    }

    /**
     * On both paths every result reaches linkProcessor through AppContextFacade.postTask. For
     * UAR-filtered types in a mobile build the links request starts only after the access-rights
     * round completes, and the list stored under this type's code is replaced in the map by its
     * filtered copy; other map entries pass through unchanged.
     */
    fun getOrRequestLinks(linkType: LinkType, linkProcessor: LinksListener) {
        val code = linkType.getCode()
        if (requiresUarFilter(code)) { // Apply UAR filter only for supported types.
            whenReady(
                object : StringCallback<Any> {
                    override fun onResult(linksSet: Any?) {
                        // May be null when whenReady runs this directly after a round that ended
                        // without any response; filterLinksByRights then returns an empty list,
                        // removing every link of this type.
                        val uarResponse = linksSet as UarResponse?
                        LinksCacheManager.getInstance()
                            .requestLinks(
                                linkType,
                                object : LinksListener {
                                    override fun onLinksLoaded(linksMap: MutableMap<String, List<LinkItem>>) {
                                        val links = linksMap[code]
                                        if (links != null && !links.isEmpty()) {
                                            val filtered = filterLinksByRights(links, uarResponse)
                                            linksMap[code] = filtered
                                        }
                                        AppContextFacade.postTask(Runnable { linkProcessor.onLinksLoaded(linksMap) })
                                    }

                                    override fun onFailure(reason: String?) {
                                        logger.err(
                                            ".getOrRequestLinks: failed to getOrRequestLinks. Reason: $reason"
                                        )
                                        AppContextFacade.postTask(Runnable { linkProcessor.onFailure(reason) })
                                    }
                                }
                            )
                    }

                    // Reached when the round failed with no stored response; the error is
                    // forwarded and no links are requested.
                    override fun onFailure(reason: String?) {
                        AppContextFacade.postTask(Runnable { linkProcessor.onFailure(reason) })
                    }
                }
            )
        } else { // Otherwise, proceed with the default workflow.
            LinksCacheManager.getInstance()
                .requestLinks(
                    linkType,
                    object : LinksListener {
                        override fun onLinksLoaded(linksMap: MutableMap<String, List<LinkItem>>) {
                            AppContextFacade.postTask(Runnable { linkProcessor.onLinksLoaded(linksMap) })
                        }

                        override fun onFailure(reason: String?) {
                            AppContextFacade.postTask(Runnable { linkProcessor.onFailure(reason) })
                        }
                    }
                )
        }
    }

    /**
     * Adds given [callback] to the waiters List until the UAR request is completed. Executes the
     * [callback] immediately if the UAR request has already completed.
     */
    fun whenReady(callback: StringCallback<Any>) {
        synchronized(requestInFlight) {
            if (!requestInFlight.get()) {
                pendingCallbacks.add(callback)
                return
            }
        }
        // Runs outside the lock on the caller's thread with whatever response is current; after a
        // round that failed with no cache this is onResult with null, not onFailure.
        callback.onResult(currentUarResponse)
    }

    /**
     * Fetches UAR data from the API. If successful:
     * 1. Creates a new UarResponse object.
     * 2. Triggers the completion of the waiters' callbacks.
     * 3. Stores the raw JSON payload to the tradingAccount.webAppUrl.
     */
    fun fetchUarData() {
        // Outside mobile builds nothing is fetched, and neither requestInFlight nor
        // currentUarResponse is changed.
        if (!Control.isMobileBuild()) return
        val tradingAccount = AppContextFacade.getTradingAccount()
        val cachedUar = tradingAccount?.getWebAppUrl()
        if (CoreUtils.isNotEmpty(cachedUar)) {
            // The payload stored by storeUarPayload on an earlier success gives processFail
            // something to hand out if the live request fails or times out.
            currentUarResponse = UarResponse(rawJson = cachedUar) // use the cached version
        }
        if (CoreUtils.isNotEmpty(UrlParams.baseUrl())) {
            // Opens a new round: callbacks registered from here on wait until success, failure or
            // the timeout closes it.
            requestInFlight.set(false)
            // Started before the request so that the 2000 ms limit covers the whole round.
            scheduleTimeout()
            AppContextFacade.startSession(
                UserAccessRight.addUARCodesAsParamsToURL("tws.proxy/acesws/userHasAccessRights"),
                null,
                "POST",
                mapOf("Content-Type" to "application/json"),
                null,
                object : StringCallback<Any> {
                    override fun onResult(json: Any) {
                        onJsonReceived(json as String)
                    }

                    override fun onFailure(reason: String) {
                        processFail(
                            "UARDataManager: failed to get UAR data from the API. Reason: $reason"
                        )
                    }

                    fun onJsonReceived(json: String?) {
                        try {
                            loadFromJson(json)
                            // The raw JSON is logged only while Control.isGlobalPaused() returns
                            // true.
                            if (Control.isGlobalPaused()) logger.log("Received UAR JSON: $json", true)
                        } catch (e: JSONException) {
                            processFail(
                                "Service response (" + json + ") processing error: " + e.message
                            )
                        }
                    }
                },
            )
        }
    }

    /**
     * Like hasAccessRight, this returns true before any response exists, but a response whose
     * rights list is empty gives false; otherwise one right from ACCOUNT_MANAGEMENT_PERMISSIONS is
     * enough.
     */
    fun hasAccountManagementPermission(): Boolean {
        // Access is granted if we haven't received the UAR response yet.
        val uarResponse = currentUarResponse ?: return true
        val userRights = uarResponse.userAccessRights
        // Check if the user has any of the required rights.
        return if (userRights.isNotEmpty()) {
            userRights.any { it in UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS }
        } else false
    }

    private fun requiresUarFilter(code: String?): Boolean {
        // Filtering applies only in mobile builds, the same condition under which fetchUarData
        // fetches.
        return Control.isMobileBuild() && isUarFilteredType(code)
    }

    /**
     * Defines whether a LinkType with the [code] must be filtered in compliance with the UAR data.
     */
    private fun isUarFilteredType(code: String?): Boolean {
        val linkType = LinkType.findByCode(code)
        return linkType != null && linkType.isUarApplicable
    }

    /**
     * Codes for which getByKey returns null are dropped, a null or empty array gives an empty
     * list, and duplicates are kept as listed.
     */
    private fun parseRights(array: JSONArray?): List<UserAccessRight> {
        val rights = mutableListOf<UserAccessRight>()

        if (array != null && array.length() > 0) {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val code = item.optString("rightCode")
                val right = UserAccessRight.getByKey(code)

                if (right != null) {
                    rights.add(right)
                }
            }
        }
        return rights
    }

    private fun processFail(reason: String?) {
        // Only the first completion of a round gets past this check; a timeout firing after a
        // success, or an error arriving after the timeout, does nothing.
        if (requestInFlight.compareAndSet(false, true)) {
            // With a cached or earlier response, waiters receive it as an ordinary result, with
            // nothing marking it as stale.
            if (currentUarResponse != null) {
                for (callback in pendingCallbacks) {
                    callback.onResult(currentUarResponse)
                }
                logger.err(
                    ".processFail: requesting UAR failed. Using stored UAR Response. Reason: $reason"
                )
                pendingCallbacks.clear()
            } else {
                logger.err(
                    ".processFail: requesting UAR failed. No stored UAR response. Proceeding with fail. Reason: $reason"
                )
                for (callback in pendingCallbacks) {
                    callback.onFailure(reason)
                }
                pendingCallbacks.clear()
            }
        }
    }

    private fun processSuccess(response: UarResponse) {
        // loadFromJson has already set currentUarResponse, so when the timeout won the race the
        // newer response is still kept and stored; only the waiters are not called again.
        if (requestInFlight.compareAndSet(false, true)) {
            for (callback in pendingCallbacks) {
                callback.onResult(response)
            }
            pendingCallbacks.clear()
        }
    }

    /**
     * Always returns a new list. Example: with rights {A}, links needing A, needing B, needing
     * nothing, and one with no LinksDescriptor give only the first and third. A null or
     * unsuccessful response, or one without rights, gives an empty list.
     */
    private fun filterLinksByRights(
        links: List<LinkItem>?,
        response: UarResponse?,
    ): MutableList<LinkItem> {
        if (links == null || response == null || !response.isSuccess) {
            return mutableListOf()
        }
        val userRights = response.userAccessRights
        if (userRights.isEmpty()) {
            return mutableListOf()
        }

        val filteredList = mutableListOf<LinkItem>()
        for (link in links) {
            val requestCallback = link.createRequestCallback()
            val linksDescriptor = LinksDescriptor.getByLinkKey(requestCallback)
            // Links whose request callback maps to no LinksDescriptor are left out.
            if (linksDescriptor != null) {
                val requiredRight = linksDescriptor.uar()
                if (requiredRight == null || userRights.contains(requiredRight)) {
                    filteredList.add(link)
                }
            }
        }
        return filteredList
    }

    private fun scheduleTimeout() {
        // A daemon timer, so it does not keep the JVM alive; each fetch creates its own, and the
        // task cancels its timer after firing once.
        val timer = Timer(true)
        timer
            .schedule(
                object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        processFail("User Access Rights request timed out.")
                    }
                },
                2000,
            )
    }

    /**
     * The account's webAppUrl slot holds the raw payload, which fetchUarData reads back as the
     * cached response on the next fetch.
     */
    private fun storeUarPayload(response: UarResponse) {
        val tradingAccount = AppContextFacade.getTradingAccount()
        tradingAccount?.setWebAppUrl(response.rawJson)
    }

    /**
     * Order matters: currentUarResponse is set before waiters run so that code they trigger sees
     * the new response, and the payload is stored last. A parse error from the constructor
     * propagates to onJsonReceived before any state changes.
     */
    private fun loadFromJson(json: String?) {
        val response = UarResponse(rawJson = json)
        currentUarResponse = response
        processSuccess(response)
        storeUarPayload(response)
    }

    /**
     * Each default parameter is computed from the one before: rawJson is parsed into root, success
     * is read from root, and rights come from payload, then user, then userHasAccessRights. A body
     * with success true and an empty rights array gives isSuccess true and no rights; a null
     * rawJson gives false and no rights; invalid text makes the JSONObject constructor throw.
     */
    class UarResponse(
        val rawJson: String? = null,
        private val root: JSONObject? = rawJson?.let(::JSONObject),
        val isSuccess: Boolean = root?.optBoolean("success") ?: false,
        private val payload: JSONObject? = root?.optJSONObject("payload"),
        private val user: JSONObject? = payload?.optJSONObject("user"),
        array: JSONArray? = user?.optJSONArray("userHasAccessRights"),
        val userAccessRights: List<UserAccessRight> = parseRights(array),
    )
}
