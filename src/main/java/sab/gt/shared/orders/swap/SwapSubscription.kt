/*
 * Keeps the state behind a swap dialog: a primary SwapContractController for the held position, a
 * secondary one for the target contract, and a quantity cached from the primary position. On start
 * it resubscribes any existing controllers. It then either asks the default-trade-account manager
 * for an account, or subscribes the primary contract straight from the fragment's conidExchange
 * argument. Each controller reports through onDataUpdated, which shows an error dialog at most
 * once per controller and asks the bound SwapBottomSheetDialogFragment to redraw. Several getters
 * write cachedQuantity, so reading them changes what quantity returns next.
 */
package sab.gt.shared.orders.swap

import account.Account
import account.AccountListener
import app.compat.AndroidResources
import app.config.AppServices
import app.contract2.ContractDescriptor
import app.contract2.SecType
import control.Control
import orders.OrderRulesResponse
import orders.OrderType
import orders.OrderTypeToken
import portfolio.PositionUtils
import app.recent.RecentVisitedStore
import res.StringIds2
import app.activity.base.ActivityHost
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.activity.orders.OrderSubscriptionLogic2
import app.shared.activity.orders.OrderUtils
import shared.app.DefaultTradeAccountManager
import shared.app.DefaultTradeAccountManager.DefaultAccount
import app.shared.ui.component.AccountPickerPopup
import app.shared.util.BaseUIUtil
import app.swap.SwapRecordData
import fix.tag.FieldTags
import text.CoreUtils
import utils.MessageUtils
import utils.BackPressAction as OptionalValue
import utils.StringCallback

class SwapSubscription(key: BaseSubscription.SubscriptionKey) : ActivityStateHost(key) {
    /**
     * Reassigned on each new subscription and set to null by disposePrimary; onStop only
     * unsubscribes it, so onStart can subscribe the same instance again.
     */
    var primaryController: SwapContractController? = null
    var secondaryController: SwapContractController? = null

    /**
     * Passed into each controller when it is built, and decides which contract types the status
     * checks accept, so it must be set before subscribing.
     */
    var quantityType: SecType = SecType.UNKNOWN
    /**
     * Shared by the quantity getters and onQuantityTyped; null means the position has not yet been
     * parsed, or no value was accepted.
     */
    private var cachedQuantity: Double? = null
    /**
     * Read when a controller is built and by the duplicate-subscription check; a current account
     * that is not valid is stored as null.
     */
    var defaultAccount: Account? = loadDefaultAccount()

    val accountListener: AccountListener = object : AccountListener {

        // One-shot listener: it deregisters itself on the first selection, so it must be added
        // again before each switch started in handleResult.
        override fun accountSelected(account: Account) {
            Control.getInstance().removeAccountListener(this)
            val frag = swapFragment
            frag?.onAccountChanged(OptionalValue.ofNullable(account))
        }
    }
    val defaultAccountCallback: StringCallback<Any> = object : StringCallback<Any> {
        override fun onFailure(errorMsg: String) {
            logger.err(".defaultAccountCallback.fail Reason: $errorMsg")
        }

        override fun onResult(result: Any) {
            handleResult(result as DefaultAccount)
        }

        // Picks an account from the secondary allocations, the current valid account and the one
        // the manager returned. It then either switches the allocation, leaving the fragment's
        // onAccountChanged to carry on, or subscribes the primary contract right away.
        fun handleResult(defAccount: DefaultAccount) {
            val ctrl = loadDefaultAccount()
            val fundAccounts = OrderSubscriptionLogic2.getSecondaryAllocations(null)
            val requestedAccount: Account? = defAccount.account
            // True only when the fragment was opened with a conidExchange argument; the negation
            // is passed as the keep-current flag.
            val canSwitchTrd = swapFragment?.arguments?.containsKey("sab.gt.activity.conidExchange") == true

            val simulation = false
            // chooseDefaultAccount(accounts, current, default trade account, keep current, copy, source):
            // without the switch the current account is kept (as for a modify).
            val defAccountFinal: Account = OrderSubscriptionLogic2.chooseDefaultAccount(
                    fundAccounts,
                    ctrl,
                    requestedAccount,
                    !canSwitchTrd,
                    simulation,
                    null)

            // With no usable account nothing is subscribed here, and the primary contract stays
            // unloaded.
            if (Account.isUnset(defAccountFinal)) {
                return
            }

            // The listener is added before switchAllocation so that the selection event it raises
            // is not missed.
            if (!CoreUtils.objectsEqual(defaultAccount, defAccountFinal)) { // apply the switch
                Control.getInstance().addAccountListener(accountListener)
                AccountPickerPopup.switchAllocation(defAccountFinal, true, swapFragment?.context)
            } else { // default account is same as current one
                val cx = getConidExchange()
                if (cx != null) {
                    subscribePrimary(cx)
                }
            }
        }
    }

    /**
     * Reads the contract-and-exchange id from the fragment arguments; null when no fragment is
     * bound or the argument is absent.
     */
    fun getConidExchange(): String? {
        return swapFragment?.arguments?.getString("sab.gt.activity.conidExchange", null)
    }

    private fun loadDefaultAccount(): Account? {
        val account = Control.getInstance().currentAccount
        return if (account != null && !account.isValid) null else account
    }

    /**
     * Steps the cached quantity down by one size increment and caches the result. With a quantity
     * of 10 and an increment of 1 it caches and shows 9; the result never drops below the
     * increment. A fractional 10.5 is not stepped but truncated to 10. A quantity below the
     * increment, such as 0.5, is shown unchanged and the cache is left as is.
     */
    val formattedQuantity: String
        get() {
            val minTick: Int? = primaryController?.orderRules?.sizeIncrement
            var qty = quantity
            if (minTick != null && qty != null) {
                if (qty < minTick)
                    return formatQuantity(qty)
                if (qty % 1 == 0.0) qty = minTick.toDouble().coerceAtLeast(qty - minTick)
                cachedQuantity = qty.toInt().toDouble()
                return formatQuantity(cachedQuantity)
            }
            return ""
        }

    /**
     * Always formats as a fund quantity with the primary rules' price format; null gives an empty
     * string.
     */
    fun formatQuantity(quantity: Double?): String {
        return if (quantity != null) BaseUIUtil.bidiWrapDefault<CharSequence>(
            OrderRulesResponse.formatQuantity(
                quantity,
                SecType.FUND,
                'S',
                primaryController?.orderRules?.getPriceFormat()
            )
        ).toString() else ""
    }

    /**
     * Null when no fragment is bound or the bound one is another type, so every UI call below is
     * null-safe.
     */
    val swapFragment: SwapBottomSheetDialogFragment?
        get() = getFragment() as? SwapBottomSheetDialogFragment

    fun getRawPositionText(): String? {
        return primaryController?.recordData?.rawPositionText
    }

    /** The exchange type code of the held (primary) fund, as its record reports it; null before it arrives. */
    fun fundExchangeType(): String? {
        return primaryController?.record?.getFieldValue(FieldTags.FUND_EXCHANGE_TYPE.code)
    }

    /**
     * Parses the primary position into the cache on the first read after the primary contract has
     * loaded. Later reads return the cached or typed value, even if the position changes.
     */
    val quantity: Double?
        get() {
            if (cachedQuantity == null && isPrimaryLoaded) {
                primaryController?.let { controller ->
                    controller.recordData?.let { record ->
                        record.independentPosition
                            ?.let { position -> cachedQuantity = BaseUIUtil.parsePrice(position) }
                    }
                }
            }
            return cachedQuantity
        }

    /**
     * Steps the quantity up by one size increment, capped at the position. With a quantity of 3,
     * an increment of 1 and a position of 9.5, it caches and shows 4. With 9 it would be 10, which
     * is at least 9.5, so 9.5 is cached. Below the cap the sum is truncated to a whole number.
     */
    val maxQuantityText: String
        get() {
            val ticks: Int? = primaryController?.orderRules?.sizeIncrement
            val typedQty = quantity
            val defaultMaxQty: Double? = primaryController?.recordData?.independentPositionNumber
            return if (ticks != null && typedQty != null && defaultMaxQty != null) {
                val inc = typedQty + ticks
                val nextTypedQty =
                    (if (inc >= defaultMaxQty) defaultMaxQty else inc.toInt().toDouble())
                cachedQuantity = nextTypedQty
                formatQuantity(nextTypedQty)
            } else {
                ""
            }
        }

    /**
     * A null controller counts as neither failed, loaded nor loading in these three checks.
     */
    private fun isFailed(controller: SwapContractController?): Boolean {
        return controller != null && controller.loadingState == SwapContractController.LoadingState.FAILED
    }

    private fun isLoaded(controller: SwapContractController?): Boolean {
        return controller != null && controller.loadingState == SwapContractController.LoadingState.LOADED
    }

    private fun isLoading(controller: SwapContractController?): Boolean {
        return controller != null && controller.loadingState == SwapContractController.LoadingState.LOADING
    }

    /**
     * True when quantityType is a fund type; the primary and secondary status checks switch
     * between fund and stock rules on it.
     */
    val isFractionalType: Boolean
        get() = SecType.isFund(quantityType)

    fun disposePrimary() {
        primaryController?.unsubscribe()
        primaryController = null
    }

    fun disposeSecondary() {
        secondaryController?.unsubscribe()
        secondaryController = null
    }

    /** Subscribes the primary contract anew (e.g. for a changed account). */
    fun reloadPrimary() {
        // The id is read before disposePrimary clears the controller; with no controller nothing
        // is reloaded. Disposing first also makes the duplicate check in subscribePrimary pass
        // again.
        val conidEx = primaryController?.conidEx ?: return
        disposePrimary()
        subscribePrimary(conidEx)
    }

    /** Subscribes the secondary contract anew (e.g. for a changed account). */
    fun reloadSecondary() {
        val conidEx = secondaryController?.conidEx ?: return
        disposeSecondary()
        subscribeSecondary(conidEx)
    }

    /**
     * Despite its name, this only records the contract as recently visited, using the security
     * type from the controller's record.
     */
    private fun subscribeMarket(conidEx: String?, controller: SwapContractController) {
        val record = controller.record
        RecentVisitedStore.recordVisit(
            AppServices.getInstance().getServices(),
            ContractDescriptor(conidEx),
            SecType.fromCode(record.secTypeCode)
        )
    }

    val formattedCachedQuantity: String
        get() = formatQuantity(quantity)

    fun subscribePrimary(conidEx: String) {
        var controller = primaryController

        // prevent duplicate subscription
        if (!CoreUtils.stringsNotEqual(controller?.conidEx, conidEx) && !CoreUtils.objectsNotEqual(controller?.account, defaultAccount))
            // Skips the call when the current controller already has this conidEx and the current
            // default account. A change in either one builds a new controller.
            return

        // The object reads the captured local controller with !!; by the time data arrives, the
        // local already holds this new object.
        controller = object : SwapContractController(conidEx, quantityType, defaultAccount) {
            override fun onDataUpdated() {
                // error handling
                val errorMessage = controller!!.errorMessage
                if (errorMessage != null) {
                    // The flag lets only the first error on this controller dispose it and show a
                    // dialog; the redraw below runs on every update.
                    if (controller!!.requestFlag.compareAndSet(false, true)) {
                        disposePrimary()
                        val fragment = swapFragment
                        fragment?.showErrorDialog(errorMessage)
                    }
                }
                // signal update
                val fragment = swapFragment
                fragment?.onDataModelChanged()
            }

            override fun computeStatusMessage(record: SwapRecordData, orderRules: OrderRulesResponse?): String? {
                val statusMessage = super.computeStatusMessage(record, orderRules)

                // is the contract loaded without error
                if (CoreUtils.isNotBlank(statusMessage)) return statusMessage

                // primary contract must be stock-type
                return if (!isFractionalType && !SecType.isStock(record.secType))
                    // A base status message wins. Otherwise a non-fund swap needs a stock here,
                    // and then a positive independent position, before null (no problem) is
                    // returned.
                    AndroidResources.getString(StringIds2.swap_requires_stock)
                else if (!PositionUtils.isPositive(record.formattedIndependentPosition))
                    AndroidResources.getString(StringIds2.swap_no_position)
                else null
            }

            // Loaded also needs all four position fields non-empty, because the quantity and the
            // limits are derived from them; the missing values are logged only when notifyLoading
            // is set.
            override fun isContractLoaded(notifyLoading: Boolean): Boolean {
                // is the contract loaded without error
                val loaded = (super.isContractLoaded(notifyLoading)
                        && CoreUtils.noneEmpty(recordData.position,
                    recordData.formattedPosition,
                    recordData.independentPosition,
                    recordData.formattedIndependentPosition))
                if (!loaded && notifyLoading) {
                    MessageUtils.logError(
                        "isContractLoaded: not loaded. position=" + recordData.position
                                + ", formattedPosition=" + recordData.formattedPosition
                                + ", independentPosition=" + recordData.independentPosition
                                + ", formattedIndependentPosition=" + recordData.formattedIndependentPosition
                    )
                }
                return loaded
            }
        }
        // Stored before requestData, so that state reads made while the request runs see this
        // controller.
        primaryController = controller
        // The other contract's id, which may be null if it is not yet subscribed, is passed with
        // the request.
        controller.requestData(secondaryController?.conidEx)
        subscribeMarket(conidEx, controller)
    }

    fun subscribeSecondary(conidEx: String) {
        var controller = secondaryController

        // prevent duplicate subscription
        if (!CoreUtils.stringsNotEqual(controller?.conidEx, conidEx) && !CoreUtils.objectsNotEqual(controller?.account, defaultAccount))
            return

        controller = object : SwapContractController(conidEx, quantityType, defaultAccount) {
            override fun onDataUpdated() {
                // error handling
                val errorMessage = controller!!.errorMessage
                if (errorMessage != null) {
                    if (controller!!.requestFlag.compareAndSet(false, true)) {
                        disposeSecondary()
                        val fragment = swapFragment
                        fragment?.showErrorDialog(errorMessage)
                    }
                }
                // signal update
                val fragment = swapFragment
                fragment?.onDataModelChanged()
            }

            override fun computeStatusMessage(record: SwapRecordData, orderRules: OrderRulesResponse?): String? {
                var statusMessage = super.computeStatusMessage(record, orderRules)

                // secondary contract must be fund-type
                statusMessage = if (isFractionalType && !SecType.isFund(record.secType))
                    // The type checks override any base message: a fund swap needs a fund here,
                    // and a stock swap needs a stock; a blank base message becomes null.
                    AndroidResources.getString(StringIds2.swap_requires_fund)
                else
                    if (!isFractionalType && !SecType.isStock(record.secType))
                    AndroidResources.getString(StringIds2.swap_requires_stock)
                else if (!CoreUtils.isNotBlank(statusMessage)) null
                else statusMessage
                return statusMessage
            }
        }
        secondaryController = controller
        // Mirrors subscribePrimary, passing the primary contract's id if one exists.
        controller.requestData(primaryController?.conidEx)
        subscribeMarket(conidEx, controller)
    }

    val isPrimaryFailed: Boolean
        get() = isFailed(primaryController)
    val primaryMessage: String?
        get() = primaryController?.statusMessage
    val isPrimaryLoaded: Boolean
        get() = isLoaded(primaryController)
    val isPrimaryLoading: Boolean
        get() = isLoading(primaryController)
    val isSecondaryFailed: Boolean
        get() = isFailed(secondaryController)
    val secondaryMessage: String?
        get() = secondaryController?.statusMessage

    override fun loggerName(): String? {
        return "SwapSubscription"
    }

    val isSecondaryLoaded: Boolean
        get() = isLoaded(secondaryController)
    val isSecondaryLoading: Boolean
        get() = isLoading(secondaryController)

    /**
     * Caches the typed quantity when the order checks accept it and returns the formatted current quantity.
     */
    fun onQuantityTyped(typedQuantity: String): String {
        try {
            // round the quantity to the order-rules decimal places
            val rules: OrderRulesResponse? = primaryController?.orderRules
            // A non-numeric entry throws here and falls to the catch, which leaves the cache
            // unchanged. With rules present, the entry is rounded to their decimal places first.
            val roundedQty =
                if (rules != null) rules.roundToDecimals(typedQuantity.toDouble()) else typedQuantity.toDouble()

            // cache the user's computed input
            val reason = buildOrderPreview(typedQuantity, roundedQty)
            // An empty reason means the entry is accepted; a rejected entry keeps the earlier
            // quantity, which is then shown again.
            if (CoreUtils.isEmpty(reason)) // do not override previous input if the order is rejected
                cachedQuantity = roundedQty
            return formatQuantity(quantity)
        } catch (ignored: NumberFormatException) {
            // Unparseable text shows the last accepted quantity instead.
            return formatQuantity(quantity)
        }
    }

    /**
     * Returns a string containing the rejection reasons of this order, or null if there were none.
     */
    fun buildOrderPreview(inputQty: String, quantity: Double): String? {
        // reject the order if the destination quantity exceeds the source-position
        val positionValue: Double? =
            primaryController?.recordData?.independentPositionNumber
        // The check is skipped when the position number is not known yet, so then only the order
        // rules below apply.
        if (positionValue != null && quantity > positionValue) {
            return AndroidResources.getString(StringIds2.swap_quantity_exceeds_position)
        }

        // validate the quantity using the preferred order-type
        val orderType: OrderType? = primaryController?.orderRules
            ?.getOrderTypeCache(true)?.firstOrNull { it.orderType == OrderTypeToken.MARKET }

        // The market order type from the primary rules is used, or null if none is listed; the
        // quantity is validated as a fund quantity.
        return OrderUtils.getOrderRejectionMessage(quantity.toDouble(),
            inputQty,
            null,
            orderType,
            primaryController?.orderRules,
            false, null,
            SecType.FUND,
            false)
    }

    override fun onFragmentBinding(fragment: ActivityHost) {
        super.onFragmentBinding(fragment)
        // Redraws at once so that a newly bound fragment shows data loaded while none was
        // attached.
        if (fragment is SwapBottomSheetDialogFragment) {
            fragment.onDataModelChanged()
        }
    }

    override fun onStart() {
        // These are non-null only after an earlier subscription and a stop; on the first start
        // both are null.
        primaryController?.subscribe()
        secondaryController?.subscribe()

        /** fetch the default trading account from the manager */
        val onSuccess = { manager: DefaultTradeAccountManager ->
            manager.fetchAccount(OptionalValue.of(defaultAccountCallback), false)
            Unit
        }

        /** without a manager, subscribe the primary contract directly */
        val onError = {
            val cx: String? = getConidExchange()
            if (cx != null) {
                subscribePrimary(cx)
            }
            Unit
        }

        // load the DefaultTradeAccountManager
        // getDefaultAccount: the manager when preferred accounts apply (a raw BackPressAction)
        @Suppress("UNCHECKED_CAST")
        val manager = DefaultTradeAccountManager.getDefaultAccount() as OptionalValue<DefaultTradeAccountManager>
        // Exactly one branch runs: the manager's callback later leads to handleResult, while the
        // other branch subscribes with no account lookup.
        manager.ifPresentOrElse(onSuccess, onError)
    }

    /**
     * Controllers are only unsubscribed and kept, so the next onStart resubscribes the same
     * contracts.
     */
    override fun onStop() {
        primaryController?.unsubscribe()
        secondaryController?.unsubscribe()
    }
}
