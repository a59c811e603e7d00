/*
 * Builds the rows of a quote-info-and-permission bottom sheet for one contract record and
 * publishes them through a StateFlow. When the record arrives, keys whose descriptors carry
 * placeholders trigger one QuoteInfoCommand request for placeholder values, with a one-second
 * delayed rebuild as a fallback; otherwise the rows are rebuilt at once. updateUi sorts the
 * record's quote-info keys by kind, keeps only keys in allowedSections, fills one field or list
 * per row kind, and buildItemList joins them in a fixed order. Contract clarification text is
 * requested once per clarification type and cached, and each reply republishes the list.
 * onUnsubscribe clears the placeholder values and sent keys.
 */
package app.activity.contractdetails.quoteinfopermission

import ui.permissionbar.ItemsState
import account.AllocationDetailsHolder
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.fragment.app.FragmentManager
import clarification.ClarificationListener
import clarification.ClarificationResponse
import app.compat.AndroidResources
import app.config.AppServices
import app.contract2.ContractDescriptor
import app.contract2.QuoteInfoCommand
import app.contract2.QuoteInfoMessage
import control.AllowedFeatures
import control.Control
import control.ControlProvider
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import app.bratalia.QuoteInfoPermissionDescriptor
import app.activity.base.BaseActivity
import app.activity.contractdetails.SsoTradingUtils
import sab.gt.app.R
import sab.gt.app.TwsApp
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.ui.AlertBottomSheetDialog
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils
import sso.AssoAuthenticator
import ssoserver.SsoAction
import text.CoreUtils
import utils.BaseLogger

/**
 * conIdEx and positionContext select the record once at construction. allowedSections is the
 * filter applied to every quote-info key and descriptor.
 */
class QuoteInfoPermissionBottomSheet(
    key: BaseSubscription.SubscriptionKey,
    conIdEx:String,
    positionContext: String,
    private val allowedSections: Array<String>,
) : ActivityStateHost(key), ControlProvider, QuoteInfoPermissionAdapter.Listener {
    /**
     * Each nullable item field is rebuilt by updateUi; null means that row is left out of
     * buildItemList.
     */
    private var tradingPermissionItem: QuoteInfoPermissionItem? = null
    private var requestButtonItem: RequestTradingPermissionsButtonItem? = null
    /**
     * Replaced with a fresh list on each updateUi and read by refreshClarifications, so it holds
     * only the keys from the latest rebuild.
     */
    private var clarificationKeys : MutableList<String> = mutableListOf()
    /**
     * Cache of clarification rows keyed by clarification type. An entry is written only when a
     * reply has non-null text.
     */
    private val clarificationItems = mutableMapOf<String, ContractClarificationItem?>()
    private var ineligibilityItem : QuoteInfoPermissionItem? = null
    private var upgradeItem : QuoteInfoPermissionItem? = null
    private val logger = BaseLogger("QuoteInfoPermissionBottomSheetDialogFragmentSubscription")
    private var marginItem : QuoteInfoPermissionItem? = null
    private var shortItem : QuoteInfoPermissionItem? = null

    /**
     * Holds the current rows; every publish goes through withItems on the previous value.
     */
    private val mutableState = MutableStateFlow(
        ItemsState(emptyList())
    )

    val state: StateFlow<ItemsState>
        get() = mutableState

    /**
     * Resolved once, so every callback and builder reads this same record even when updateUi is
     * handed a rec argument.
     */
    private val record: Record = Control.instance.getRecordWithSuffix(ContractDescriptor(conIdEx), positionContext)
    /**
     * Marks clarification types already sent. Entries are never removed, so a type whose request
     * failed is not sent again while this object lives.
     */
    private val requestedKeys = mutableMapOf<String, Boolean>()

    private val clarificationRows = ArrayList<ContractClarificationItem>()
    private val permissionItems = ArrayList<QuoteInfoPermissionItem>()
    private val descriptionItems = ArrayList<QuoteInfoPermissionItem>()
    /**
     * Keys already included in a QuoteInfoMessage. A later onRecord with only these keys skips the
     * request; onUnsubscribe empties it so the next subscription asks again.
     */
    private val pendingTradingKeys = ArrayList<String>()

    companion object {
        /**
         * Returned by getConnection as the market data fields this host subscribes to, merged with
         * the view's fallback section.
         */
        @JvmField
        val FLAGS = IntFlags(
            MarketDataField.FieldId184,
            MarketDataField.FieldId469,
            MarketDataField.FieldId474,
            MarketDataField.FieldId475,
            MarketDataField.FieldId14,
            MarketDataField.FieldId183,
            MarketDataField.FieldId64,
            MarketDataField.FieldId97,
            MarketDataField.FieldId473,
        ).merge(QuoteInfoPermissionView.fallbackSection)
    }

    /** Placeholder replacements keyed by token name */
    private val placeholders = HashMap<String, String>()

    /**
     * On error the rows are rebuilt anyway, so placeholder text is shown unreplaced.
     */
    private val quoteInfoCommand = QuoteInfoCommand(object : QuoteInfoCommand.Processor {
        override fun onError(error: String?) {
            updateUi(this@QuoteInfoPermissionBottomSheet.record)
        }

        // The map is replaced wholesale on every reply,
        // and the UI is rebuilt so topLineText and secondLineText pick up the new values.
        override fun onPlaceholders(data: JSONObject) {
            // Clearing, refilling and rebuilding run inside one runOnUiOrPlatform block, as
            // updateUi and the clarification callback do, so readers see either the old map or the
            // complete new one.
            BaseUIUtil.runOnUiOrPlatform {
                placeholders.clear()
                if (data != null) {
                    val iterator = data.keys()
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            // org.json getString returns non-string values in their string form,
                            // so numeric placeholder values are stored as text.
                            val value = data.getString(key)
                            placeholders[key] = value
                        }
                    }
                }
                // This rebuild also cancels the pending one-second fallback, because updateUi
                // removes refreshRunnable first.
                updateUi(this@QuoteInfoPermissionBottomSheet.record)
            }
        }
    })

    private val handler = Handler(Looper.getMainLooper())

    override fun getConnection(): IntFlags = FLAGS

    /**
     * Example: keys [A, B], A's descriptor has placeholders and nothing was sent yet, so "A;B" is
     * sent, both keys are marked sent, and the rows wait for the reply or the fallback. The next
     * record with [A, B] goes straight to updateUi.
     */
    override fun onRecord(record: Record) {
        super.onRecord(record)
        val clarificationItemKeys = record.quoteInfoKeys()
        if (clarificationItemKeys != null && hasPendingTradingPermission(clarificationItemKeys)) {
            val qrm = QuoteInfoMessage.create(record.contractKey, clarificationItemKeys.joinToString(";"))
            pendingTradingKeys.addAll(clarificationItemKeys.orEmpty())
            Control.instance.sendMessage(qrm, quoteInfoCommand)
            // Fallback rebuild if no reply arrives within 1000 ms. Whichever rebuild runs first
            // cancels it.
            handler.postDelayed(refreshRunnable, 1000L)
        } else {
            updateUi(record)
        }
    }

    private val refreshRunnable = Runnable {
        updateUi(record)
    }

    /**
     * A FAQ tag wins over a tooltip. The tooltip path quietly does nothing when there is no
     * BaseActivity or fragment manager.
     */
    override fun onInfoClicked(faqTag: String?, tooltip: String?) {
        if (!faqTag.isNullOrEmpty()) {
            LinksUtils.openFaqByIndex(faqTag, 0)
        } else if (!tooltip.isNullOrEmpty()) {
            val activity = activity() as BaseActivity<*>? ?: return
            val fm: FragmentManager = activity.supportFragmentManager ?: return
            val title = AndroidResources.getString(R.string.DISCLAIMER)
            AlertBottomSheetDialog.createFragment(tooltip, title, true)
                .show(fm, "Alert-QuoteInfoPermissionsTooltip")
        }
    }

    /**
     * Only the id assigned in buildUpgradeItem reacts. The upgrade params are parsed as a query
     * string into the SSO action's parameter map.
     */
    override fun onItemClicked(id: String) {
        if (id == "UPGRADE_MARKET_DATA_ITEM_ID") {
            val upgradeParams = record.marketDataUpgradeParams()
            if (upgradeParams != null) {
                val p =  HashMap<String, String>()
                SsoAction.parseQueryInto(p, upgradeParams)
                val ssoAction = SsoAction(SsoAction.MARKET_DATA.action, SsoAction.MARKET_DATA.service, true, p)
                AppServices.topActivity()?.let { AssoAuthenticator.openSsoBrowser(it, ssoAction) }
            } else {
                logger.err("Failed to launch upgrade market data sso request.")
            }
        }
    }

    /**
     * Does nothing when no activity is on top.
     */
    override fun onEnableTradingClicked() {
        val activity = AppServices.topActivity() ?: return
        SsoTradingUtils.openTradingPermissionsFor(record, activity)
    }

    /**
     * A snapshot of the record is sent only when subscribeListener reports true.
     */
    override fun onSubscribe() {
        val opt = record.subscribeListener(this, true)
        if (opt)
            Control.instance.sendRecordSnapshot(record)
    }

    /**
     * Clearing both collections before detaching means a later subscription starts with no
     * placeholder values and re-requests them.
     */
    override fun onUnsubscribe() {
        placeholders.clear()
        pendingTradingKeys.clear()
        if (record.unsubscribeListener(this, true)) {
            Control.instance.sendRecordSnapshot(record)
        }
    }

    private fun updateUi(rec: Record) {
        BaseUIUtil.runOnUiOrPlatform {
            // Any rebuild supersedes the delayed fallback, so it cannot run again on stale timing.
            handler.removeCallbacks(refreshRunnable)
            val allPermissionItemKeys = rec.quoteInfoKeys()
            var tradingPermissionItemKey: String? = null
            /** Contract clarification keys within the allowed sections */
            clarificationKeys = ArrayList()
            val marketDataKeys = ArrayList<String>()
            val shariahComplianceKeys = ArrayList<String>()
            var marginInfoKey: String? = null
            var shortAvailabilityKey: String? = null

            // Without a descriptor instance every key list stays empty, so the margin, short,
            // clarification and market data rows vanish and the trading row gets no badge.
            QuoteInfoPermissionDescriptor.getInstance()?.let { permissionDescriptor ->
                allPermissionItemKeys?.forEach { key ->
                    val section = permissionDescriptor.getSection(key)
                    // A key may match several kinds. For the single-valued kinds (trading, margin,
                    // short) the last matching key wins.
                    if (allowedSections.contains(section)) {
                        if (permissionDescriptor.isTradingPermissions(key)) tradingPermissionItemKey = key
                        if (permissionDescriptor.isContractClarification(key)) clarificationKeys.add(key)
                        if (permissionDescriptor.isMarketData(key)) marketDataKeys.add(key)
                        if (permissionDescriptor.isMarginInfo(key)) marginInfoKey = key
                        if (permissionDescriptor.isShortAvailability(key)) shortAvailabilityKey = key
                        if (permissionDescriptor.isShariahClassification(key)) shariahComplianceKeys.add(key)
                    }
                }
            }

            // Built even when no trading key exists; the key only decides whether a badge may
            // appear.
            buildTradingPermissionItem(tradingPermissionItemKey)

            // The button appears only for a tradable record that is not positive while a desktop
            // session is active. Each rebuild gives it a new random id.
            requestButtonItem = if (!rec.canTrade() || SsoTradingUtils.isPositive(rec) || !AllowedFeatures.isDesktopSessionActive()) null else RequestTradingPermissionsButtonItem(
                UUID.randomUUID().toString()
            )

            // May send clarification requests; their replies republish the list later without a
            // full updateUi.
            this@QuoteInfoPermissionBottomSheet.refreshClarifications()

            buildPermissionItems(marketDataKeys)
            buildUpgradeItem(marketDataKeys, rec)

            /** build shariah compliance items */
            buildDescriptionItems(shariahComplianceKeys)

            /** build Restriction items */
            ineligibilityItem =
                if (SsoTradingUtils.hasDetails(rec)) {
                    // The record's ineligibility reasons are joined into one HTML description.
                    val resolvedHtml = SsoTradingUtils.joinHtmlLines(rec.ineligibilityReasons)
                    QuoteInfoPermissionItem(
                        id = "trading_ineligibility_item",
                        description = resolvedHtml,
                        serverIconId = null,
                        iconResId = R.drawable.ic_not_tradable,
                        title = AndroidResources.getString(R.string.TRADING_RESTRICTED),
                        titleColorAttr = R.attr.fg_primary,
                        faqTag = null,
                        badgeServerIconId = null,
                        isClickable = false
                    )
                } else null

            buildMarginItem(marginInfoKey, rec)
            buildShortItem(shortAvailabilityKey, rec)

            val list = buildItemList()
            // withItems replaces only the item list and keeps the rest of the state.
            mutableState.value = mutableState.value.withItems(list)
        }
    }

    /**
     * Rows come out in clarificationKeys order, from cache only. A type that is still pending or
     * has failed adds no row. Two keys sharing one type add the same cached item twice once it
     * arrives.
     */
    private fun refreshClarifications() {
        clarificationRows.clear()

        for (key in clarificationKeys) {
            val contractClarificationDescriptor = findAllowedDescriptor(key)
            val clarificationKey = contractClarificationDescriptor?.clarificationType

            if (clarificationKey != null) {
                if (clarificationKey in requestedKeys) {
                    // Already requested or fetched
                    val cached = clarificationItems[clarificationKey]
                    if (cached != null) clarificationRows.add(cached)
                } else {
                    // Mark as requested
                    requestedKeys[clarificationKey] = true
                    // The request is keyed by clarification type and this record's contract id. A
                    // failure only logs.
                    Control.instance.sendMessageLegacy(clarificationKey, record.contractId(), object : ClarificationListener {
                        override fun onSuccess(response: ClarificationResponse) {
                            BaseUIUtil.runOnUiOrPlatform {
                                val text = response.text
                                if (text != null) {
                                    val item = ContractClarificationItem(UUID.randomUUID().toString(), text)
                                    clarificationItems[clarificationKey] = item
                                    // Re-running rebuilds rows from the cache, now including this
                                    // item, and the list is republished with every other row
                                    // unchanged.
                                    this@QuoteInfoPermissionBottomSheet.refreshClarifications()
                                    mutableState.value = mutableState.value.withItems(buildItemList())
                                }
                            }
                        }

                        override fun onFailure(reason: String?) {
                            logger.err("Contract clarification request failed at quote info and permission bottom sheet: $reason")
                        }
                    })
                }
            }
        }
    }

    /**
     * Example: symbol "ABC" and region "US" give the title "ABC - US" with only "ABC" bold. With
     * no region the title is "ABC " with a trailing space.
     */
    private fun buildTradingPermissionItem(permissionKey:String?){
        val tradingAccount = record.countryFlag()
        val tradingRegion = record.region
        var regionSuffix = ""
        if (!tradingRegion.isNullOrEmpty()) {
            regionSuffix = "- " + record.region
        }

        val clean = CoreUtils.notNull(record.symbol())
        val spName = SpannableString("$clean $regionSuffix")
        // The bold span covers exactly the symbol's characters, starting at 0.
        spName.setSpan(StyleSpan(Typeface.BOLD),0, clean.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val rawRestricted = record.secondaryDetail()
        var secondLine = ""
        // Both details give "primary - secondary"; only one gives that one alone; neither leaves
        // the line empty.
        when {
            CoreUtils.hasContent(record.primaryDetail()) && CoreUtils.hasContent(rawRestricted) ->
                secondLine = record.primaryDetail() + " - " + rawRestricted
            CoreUtils.hasContent(rawRestricted) ->
                secondLine = rawRestricted
            CoreUtils.hasContent(record.primaryDetail()) ->
                secondLine = record.primaryDetail()
        }

        // positive also requires that the record has no ineligibility reasons; it only selects
        // which badge text is used.
        val positive = record.canTrade() && SsoTradingUtils.isPositive(record) && CoreUtils.isEmptyObject(
            record.ineligibilityReasons
        )

        val account = Control.instance.currentAccount

        /** Badge only for a trading permission key on an account allocation without ineligibility details */
        val descriptor = QuoteInfoPermissionDescriptor.getInstance()
        // The badge text goes into the badge slot. It is set only for a trading key on an
        // account-type allocation with no ineligibility details, and positive selects which badge
        // text is used.
        val country = if (permissionKey != null && !SsoTradingUtils.hasDetails(record) &&
            account != null &&
            account.allocationType == AllocationDetailsHolder.AllocationType.ACCOUNT && descriptor != null) {
            descriptor.getBadgeText(positive)
        } else null

        tradingPermissionItem = QuoteInfoPermissionItem(
            id = "trading_permission_item_with_country_flag",
            serverIconId = tradingAccount,
            iconResId = null,
            title = spName,
            titleColorAttr = R.attr.fg_primary,
            description = secondLine,
            faqTag = null,
            badgeServerIconId = country,
            isClickable = false
        )
    }
    /**
     * Keys were already section-filtered in updateUi, so getDescriptor is used directly and no
     * placeholder substitution is applied. A key without a descriptor still adds a row with empty
     * fields. Checkmark descriptors get the positive badge text.
     */
    private fun buildPermissionItems(marketDataKeys: List<String>){
        permissionItems.clear()
        val descriptor2 = QuoteInfoPermissionDescriptor.getInstance()
        if (descriptor2 != null) {
            for (key in marketDataKeys) {
                val permission = descriptor2.getDescriptor(key)
                val country = if (permission != null && permission.isCheckmark) {
                    descriptor2.getBadgeText(true)
                } else null
                permissionItems.add(QuoteInfoPermissionItem(
                    id = key,
                    serverIconId = permission?.resolveIcon(TwsApp.getInstance().applicationContext),
                    iconResId = null,
                    title = permission?.topLine?.let { SpannableString(it) },
                    titleColorAttr = R.attr.fg_primary,
                    description = permission?.secondLine,
                    faqTag = permission?.faqTag,
                    badgeServerIconId = country,
                    isClickable = false,
                    tooltip = permission?.tooltip
                ))
            }
        }
    }

    /**
     * Unlike market data rows, these go through findAllowedDescriptor and have their placeholders
     * substituted. A key without an allowed descriptor still adds a row with null text and icon.
     */
    private fun buildDescriptionItems(shariahComplianceKeys:List<String>){
        descriptionItems.clear()
        for (key in shariahComplianceKeys){
            /* build shariah compliance item */
            val permission2 = findAllowedDescriptor(key)
            descriptionItems.add(QuoteInfoPermissionItem(
                id = key,
                serverIconId = permission2?.resolveIcon(TwsApp.getInstance().applicationContext),
                iconResId = null,
                title = topLineText(permission2)?.let { SpannableString(it) },
                titleColorAttr = R.attr.fg_primary,
                description = secondLineText(permission2),
                faqTag = permission2?.faqTag,
                badgeServerIconId = null,
                isClickable = false,
                tooltip = permission2?.tooltip
            ))
        }
    }

    /**
     * The description is the descriptor's second line directly followed by the record's initial
     * margin, with no separator. Example: "Initial margin: " and "1,234" give "Initial margin:
     * 1,234". A missing key or descriptor removes the row.
     */
    private fun buildMarginItem(marginInfoKey:String?,rec: Record){
        val descriptor3 = marginInfoKey?.let { findAllowedDescriptor(it) }
        if (marginInfoKey != null && descriptor3 != null) {
            val descriptionBuilder = StringBuilder("")
            if (descriptor3.secondLine != null) {
                descriptionBuilder.append(descriptor3.secondLine)
            }
            val contractInitialMarginCash = rec.initialMargin()
            if (contractInitialMarginCash != null) {
                descriptionBuilder.append(contractInitialMarginCash)
            }
            marginItem = QuoteInfoPermissionItem(
                id = marginInfoKey,
                serverIconId = descriptor3.resolveIcon(TwsApp.getInstance().applicationContext),
                iconResId = null,
                title = descriptor3.topLine,
                titleColorAttr = R.attr.fg_primary,
                description = descriptionBuilder,
                faqTag = null,
                badgeServerIconId = null,
                isClickable = false,
                tooltip = descriptor3.tooltip)
        } else {
            marginItem = null
        }
    }
    /**
     * Same shape as the margin row, but a missing shortable share count is shown as "0".
     */
    private fun buildShortItem(descriptionAndShortKey:String?,rec: Record){
        val descriptor3 =descriptionAndShortKey?.let { findAllowedDescriptor(it) }
        if (descriptionAndShortKey != null && descriptor3 != null) {
            val descriptionBuilder = StringBuilder("")
            descriptor3.secondLine?.let {
                descriptionBuilder.append(it)
            }
            descriptionBuilder.append(rec.shortableShares() ?: "0")
            shortItem = QuoteInfoPermissionItem(
                id = descriptionAndShortKey,
                serverIconId = descriptor3.resolveIcon(TwsApp.getInstance().applicationContext),
                iconResId = null,
                title = descriptor3.topLine,
                titleColorAttr = R.attr.fg_primary,
                description = descriptionBuilder,
                faqTag = null,
                badgeServerIconId = null,
                isClickable = false,
                tooltip = descriptor3.tooltip)
        } else {
            shortItem = null
        }
    }
    /**
     * Only the first market data key whose allowed descriptor offers an upgrade is examined. If
     * the record's upgrade params are blank, the loop still stops there and no upgrade row is
     * shown. A desktop session is also required.
     */
    private fun buildUpgradeItem(marketDataKeys: ArrayList<String>, rec: Record) {
        var upgradeItem: QuoteInfoPermissionItem? = null
        if (marketDataKeys.isNotEmpty() && AllowedFeatures.isDesktopSessionActive()) {
            for (k in marketDataKeys) {
                // Find the first permission that allows an upgrade link
                val permission = findAllowedDescriptor(k)
                if (permission != null && permission.isUpgradeAvailable) {
                    if (CoreUtils.isNotBlank(rec.marketDataUpgradeParams())) {
                        upgradeItem = QuoteInfoPermissionItem(
                            id = "UPGRADE_MARKET_DATA_ITEM_ID",
                            serverIconId = null,
                            iconResId = R.drawable.dotted_square,
                            title = AndroidResources.getString(R.string.UPGRADE_MARKET_DATA),
                            titleColorAttr = R.attr.colorAccent,
                            description = AndroidResources.getString(R.string.SEE_RECOMMENDED_BUNDLES),
                            faqTag = null,
                            badgeServerIconId = null,
                            isClickable = true,
                            tooltip = null
                        )

                    }
                    break
                }

            }
            if (upgradeItem != null) {
                this.upgradeItem = upgradeItem
                return
            }
        }
        this.upgradeItem = null
    }

    /**
     * Every "{name}" token is replaced case-insensitively. Example: placeholders {rate: "5%"} turn
     * "Rate {RATE}" into "Rate 5%". Before any reply the map is empty and the braces stay in the
     * text. Descriptors without placeholders are returned untouched.
     */
    private fun secondLineText(contractPermissionItems: QuoteInfoPermissionDescriptor.PermissionDescriptor?): String? {
        var secondLineText = contractPermissionItems?.secondLine
        contractPermissionItems?.let {
            if (it.hasPlaceholders()) {
                for (e in placeholders.entries) {
                    secondLineText =
                        secondLineText?.replace("{${e.key}}", e.value, true)
                }
            }
        }

        return secondLineText
    }
    /**
     * Same substitution as secondLineText, applied to the top line used as the row title.
     */
    private fun topLineText(contractPermissionItems: QuoteInfoPermissionDescriptor.PermissionDescriptor?): String? {
        var topLineText = contractPermissionItems?.topLine
        contractPermissionItems?.let {
            if (it.hasPlaceholders()) {
                for (e in placeholders.entries) {
                    topLineText =
                        topLineText?.replace("{${e.key}}", e.value, true)
                }
            }
        }

        return topLineText
    }

    /**
     * Fixed display order: trading, request button, clarifications, market data, upgrade,
     * restriction, margin, short, then Shariah rows.
     */
    private fun buildItemList(): List<Any> {
        val list = mutableListOf<Any>()
        tradingPermissionItem?.let { list.add(it) }
        requestButtonItem?.let { list.add(it) }
        list.addAll(clarificationRows)
        list.addAll(permissionItems)
        upgradeItem?.let{list.add(it)}
        ineligibilityItem?.let { list.add(it) }
        marginItem?.let{list.add(it)}
        shortItem?.let{list.add(it)}
        list.addAll(descriptionItems)
        return list
    }

    /**
     * Returns false when every key was already sent or no descriptor instance exists. Otherwise it
     * returns true if any key's descriptor has placeholders, which is what starts a
     * QuoteInfoMessage in onRecord.
     */
    private fun hasPendingTradingPermission(records: Array<String>):Boolean {
        return when {
            pendingTradingKeys.containsAll(records.toList()) -> false
            else -> {
                val descriptor = QuoteInfoPermissionDescriptor.getInstance() ?: return false
                records.any { id ->
                    descriptor.getDescriptor(id)?.hasPlaceholders() == true
                }
            }
        }
    }

    /**
     * Returns null when the key has no descriptor or that descriptor's own section is outside
     * allowedSections. updateUi, by contrast, filters on getSection(key).
     */
    private fun findAllowedDescriptor(key: String): QuoteInfoPermissionDescriptor.PermissionDescriptor? {
        val descriptor = QuoteInfoPermissionDescriptor.getInstance()?.getDescriptor(key)
        return descriptor?.section?.takeIf { it in allowedSections }?.let { descriptor }
    }
}
