/*
 * Shows a bottom sheet that pairs a sell of one contract (the primary, swapped-out side) with a
 * buy of another (the secondary, target side), with the state of both sides held in a
 * SwapSubscription. Contract identifiers come in from the fragment arguments or from
 * contract-search results and are handed to subscribePrimary and subscribeSecondary. The
 * subscription reports changes through onDataModelChanged, which re-runs updateUi on the UI
 * thread. updateUi redraws the title, the two order views, the quantity control and the header
 * constraints. Account changes reload both sides, and the preview button hands the order to a
 * preview sheet and dismisses this one. The companion object uses a static flag plus a tag lookup
 * to keep a second sheet from opening, and only show(manager) is usable because the inherited show
 * overloads throw.
 */
package sab.gt.shared.orders.swap

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.TransitionManager
import account.Account
import app.contract2.SecType
import app.contract.state.ContractSelectedParcelable
import control.AllowedFeatures
import control.Control
import control.Record
import text.CoreUtils
import mktdata.FundExchangeType
import orders.OrderTypeToken
import orders.TimeInForce
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import app.compat.AndroidResources
import app.activity.base.ActivityHost
import app.activity.base.AsyncUiHost
import app.activity.base.FragmentDelegate
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.activity.orders.OrderDataParcelable
import shared.app.DefaultTradeAccountManager
import sab.gt.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.EnhancedEditText
import app.shared.ui.component.PrivacyDisplayMode
import app.shared.ui.component.PrivacyModeTextView
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import app.config.AppServices
import utils.BackPressAction
import utils.MessageUtils
import utils.PrivacyModeSnackbar
import utils.TwsFullScreenDimBackgroundDialogFragment

/**
 * Displays view with Order details of two positions not yet held by the user (target position)
 * and currently held (swap out position). A sell order of the second contract triggers a paired buy order of the target
 * position. This can be bought by the user for the current price up to the value of the sold position, based on the
 * entered quantity.
 */
class SwapBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost {
    private var m_accountDisplayNameTitle: PrivacyModeTextView? = null
    private var m_accountSelector: View? = null
    private var m_buyOrderView: SwapOrderView? = null
    private var m_content: View? = null
    private var m_disclaimerHsbc: TextView? = null
    /**
     * Snapshot of the header as inflated, taken by clone in onViewCreated. It is applied while
     * neither side has loaded.
     */
    private val m_defaultConstraintSet = ConstraintSet()
    private var m_header: ConstraintLayout? = null
    /**
     * Focus target with no visible role. Moving focus onto it takes focus from the quantity field,
     * whose focus listener then commits the typed quantity.
     */
    private var m_hiddenFocusRequester: View? = null
    private var m_previewButton: View? = null
    private var m_quantityControlContainer: View? = null
    private var m_quantityControlInputField: EnhancedEditText? = null
    private var m_quantityControlMinus: View? = null
    private var m_quantityControlPlus: View? = null
    private var m_sellOrderView: SwapOrderView? = null
    /**
     * Resolved lazily by getSubscription, possibly replaced by attachAsDelegateToParent, and
     * cleared in onDestroy.
     */
    private var m_subscription: SwapSubscription? = null
    /**
     * Cached by subscriptionKey() on first use and cleared in onDestroy.
     */
    private var m_subscriptionKey: SubscriptionKey? = null
    private var m_swapDescription: TextView? = null
    private var m_swapIcon: View? = null
    private var m_swapLinks: SwapOrderLinksView? = null
    private var m_swapTitle: TextView? = null
    private var m_yourPositionSize: TextView? = null
    /**
     * Header layout loaded from the target layout resource in onViewCreated. It is applied once
     * either side has loaded, or when the view is restored with loaded data.
     */
    private val m_targetConstraintSet = ConstraintSet()

    /**
     * Receives the lifecycle callbacks below, and through them attaches, resumes, saves and
     * releases the subscription.
     */
    private val m_logic = FragmentDelegate(this)

    /**
     * Registered with the account chooser in onViewCreated, so that account picks reach this
     * instance.
     */
    internal val m_accountChooserListener = AccountChooserListener(this)

    /**
     * Evaluated once per instance at construction. It is true when the allocation holder is not
     * initialized, and it gates every account-selector view in this class.
     */
    private val m_hasMultipleAccounts = !Control.getInstance().getAllocationHolder().isInitialized()

    internal val defaultAccountGetCallback = DefaultAccountCallback(this)

    /**
     * A null manager shows nothing. When dimming is enabled, the dim background fragment is shown
     * before the sheet, and onDismiss takes it down again.
     */
    fun show(manager: FragmentManager?) {
        if (manager != null) {
            if (BaseUIUtil.useDimBackground()) {
                TwsFullScreenDimBackgroundDialogFragment.showIn(manager)
            }
            super.show(manager, TAG)
            // Set right away, because super.show only schedules the transaction. Without this, a
            // second call made before the commit could miss the tag lookup in isDialogShowing.
            m_isDisplaying = true
        }
    }

    /**
     * Applies one of the two header constraint sets. toDefault picks the inflated snapshot, and
     * false picks the target layout. Before applying, the selector visibility is written into both
     * sets, so that switching sets does not hide the account selector. The fund variant and the
     * stock variant use different selector ids, and only the default set also shows the divider.
     */
    private fun animateViewsIfNeeded(animate: Boolean, toDefault: Boolean = false) {
        m_header?.let {
            if (animate) {
                // Must come before applyTo so that the constraint change is recorded and animated,
                // not applied instantly.
                TransitionManager.beginDelayedTransition(it)
            }
            if (m_hasMultipleAccounts) {
                val id = if (isFund()) ViewIds.fundAccountSelector else ViewIds.accountSelector
                m_targetConstraintSet.setVisibility(id, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(id, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(ViewIds.accountSelectorDivider, View.VISIBLE)
            }
            if (toDefault) {
                m_defaultConstraintSet.applyTo(it)
            } else {
                m_targetConstraintSet.applyTo(it)
            }
        }
    }

    /**
     * The subscription parses the raw text and returns the text to show, which replaces what was
     * typed. It is called only from listeners attached to this field, so the non-null assertion
     * holds once initQuantityControl has run.
     */
    private fun commitQuantityChange() {
        m_quantityControlInputField?.setText(getSubscription().onQuantityTyped(m_quantityControlInputField!!.text.toString()))
    }

    /**
     * Hides the keyboard and moves focus away, which commits any pending typed value through the
     * focus listener. It then shows the subscription's formattedQuantity.
     */
    private fun decrementQuantity() {
        BaseUIUtil.hideSoftKeyboard(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        m_quantityControlInputField?.setText(getSubscription().formattedQuantity)
    }

    /**
     * The underlying is null while no primary is loaded, and BaseUIUtil receives that null
     * unchanged.
     */
    private fun getSpannableMFundDescription(id: Int): CharSequence {
        val underlyingFund = getSubscription().primaryController?.recordData?.underlying
        return BaseUIUtil.getSpannableMFundDescription(id, underlyingFund, this)
    }

    /**
     * Same sequence as decrementQuantity, but it ends by showing maxQuantityText.
     */
    private fun incrementQuantity() {
        BaseUIUtil.hideSoftKeyboard(context, m_quantityControlInputField?.windowToken)
        resetFocus()
        m_quantityControlInputField?.setText(getSubscription().maxQuantityText)
    }

    /**
     * Wires three paths that all end in commitQuantityChange: losing focus, the keyboard done
     * action (which also moves focus to the hidden requester), and back press (which resets focus
     * and so fires the focus listener).
     */
    private fun initQuantityControl(content: ViewGroup) {
        val container = content.findViewById<View>(ViewIds.quantityControlContainer)
        m_quantityControlContainer = container
        m_hiddenFocusRequester = container.findViewById(ViewIds.hiddenFocusRequester)
        m_quantityControlInputField = container.findViewById<EnhancedEditText>(ViewIds.quantityInputField).also { field ->
            field.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    commitQuantityChange()
                }
            }
            field.setSelectAllOnFocus(true)
            field.onBackPressedCallback {
                resetFocus()
            }

            BaseUIUtil.attachDoneAction(field, { commitQuantityChange() }, field.id, m_hiddenFocusRequester)
        }
        m_quantityControlMinus = container.findViewById<View>(ViewIds.quantityMinus).also { minus ->
            minus.setOnClickListener { decrementQuantity() }
        }
        m_quantityControlPlus = container.findViewById<View>(ViewIds.quantityPlus).also { plus ->
            plus.setOnClickListener { incrementQuantity() }
        }
    }

    /**
     * quantityType is set from the secType argument in onCreateViewGuarded. Instances created
     * without that argument get whatever SecType.fromCode returns for null.
     */
    private fun isFund(): Boolean {
        return getSubscription().quantityType == SecType.FUND
    }

    /**
     * Unlike isFund, it does not create the subscription. A missing subscription or a missing
     * exchange type gives false.
     */
    private fun isUsNativeFundSwap(): Boolean {
        return m_subscription?.let {
            it.fundExchangeType()?.let { code ->
                code == FundExchangeType.NATIVE_US_FUND.code()
            }
        } ?: false
    }

    /**
     * Subscription callbacks may arrive on any thread, so the redraw is posted to the UI thread.
     * If no safe activity is available, the update is dropped.
     */
    fun onDataModelChanged() {
        getActivityIfSafe()?.runOnUiThread {
            updateUi()
        }
    }

    /**
     * Stock swaps hide the control. Fund swaps show it, enabled only after the primary has loaded,
     * and each refresh overwrites the field with the cached quantity.
     */
    private fun updateQuantityControl() {
        if (!isFund()) {
            m_quantityControlContainer?.visibility = View.GONE
        } else {
            val canBuy = getSubscription().isPrimaryLoaded
            m_quantityControlInputField?.let {
                it.isEnabled = canBuy
                if (canBuy) it.setText(getSubscription().formattedCachedQuantity)
            }
            m_quantityControlMinus?.isEnabled = canBuy
            m_quantityControlPlus?.isEnabled = canBuy
            m_quantityControlContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the whole sheet from the subscription state, so it can be called repeatedly without
     * harm. The title and description follow four cases: both sides loaded, primary only,
     * secondary only, or neither. Each case has a fund variant and a stock variant. For example,
     * with a fund primary loaded, no target and a native US fund exchange type, the title uses
     * swapTitleFundSwapped and the description uses the linked US-native text.
     */
    private fun updateUi() {
        refreshAccountName()
        val swappedReady = getSubscription().isPrimaryLoaded
        val targetReady = getSubscription().isSecondaryLoaded
        // Links and the disclaimer become active as soon as either side has loaded. Preview needs
        // both sides.
        val anySwapProcessComplete = swappedReady || targetReady
        val allSwapProcessesComplete = swappedReady && targetReady
        val isAccountNotSelected = Account.isAllAccount(getSubscription().defaultAccount)
        // Preview also needs a specific account. While the default account is the "all accounts"
        // wildcard, both order views are disabled as well.
        m_previewButton?.isEnabled = allSwapProcessesComplete && !isAccountNotSelected
        m_buyOrderView?.isEnabled = !isAccountNotSelected
        m_sellOrderView?.isEnabled = !isAccountNotSelected
        m_swapLinks?.isEnabled = anySwapProcessComplete
        m_disclaimerHsbc?.isEnabled = anySwapProcessComplete

        if (getSubscription().isPrimaryLoaded && getSubscription().isSecondaryLoaded) {
            val title = if (isFund()) StringIds2.swapTitleFundBoth else StringIds2.swapTitleBoth
            m_swapTitle?.setText(AndroidResources.formatString(
                title,
                getSubscription().primaryController!!.recordData.underlying,
                getSubscription().secondaryController!!.recordData.underlying
            ))
            // With both contracts named in the title, the description is hidden.
            m_swapDescription?.visibility = View.GONE
        } else if (getSubscription().isPrimaryLoaded) {
            val title = if (isFund()) StringIds2.swapTitleFundSwapped else StringIds2.swapTitleSwapped
            m_swapTitle?.setText(
                AndroidResources.formatString(
                    title,
                    getSubscription().primaryController!!.recordData.underlying
                )
            )
            if (isFund()) {
                if (isUsNativeFundSwap()) {
                    m_swapDescription?.setText(getSpannableMFundDescription(StringIds2.swapDescriptionUsNativeFund))
                    // Makes the link spans in the description clickable. It is set only in this
                    // branch.
                    m_swapDescription?.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    m_swapDescription?.setText(getSpannableMFundDescription(StringIds2.swapDescriptionFund))
                }
            } else {
                val id = StringIds2.swapDescriptionSwapped
                m_swapDescription?.setText(
                    AndroidResources.formatString(
                        id,
                        getSubscription().primaryController!!.recordData.underlying
                    )
                )
            }
            // Each non-empty state ends by making the description visible again, since the
            // both-loaded state may have hidden it.
            m_swapDescription?.visibility = View.VISIBLE
        } else if (getSubscription().isSecondaryLoaded) {
            val title = if (isFund()) StringIds2.swapTitleFundTarget else StringIds2.swapTitleTarget
            m_swapTitle?.setText(
                AndroidResources.formatString(
                    title,
                    getSubscription().secondaryController!!.recordData.underlying
                )
            )
            val description = if (isFund()) StringIds2.swapDescriptionFundTarget else StringIds2.swapDescriptionTarget
            m_swapDescription?.setText(
                AndroidResources.formatString(
                    description,
                    getSubscription().secondaryController!!.recordData.underlying
                )
            )
            m_swapDescription?.visibility = View.VISIBLE
        } else {
            // Empty state: nothing has loaded yet, so the texts use generic strings, except for
            // the fund description, which still uses the primary underlying if one is available.
            m_swapTitle?.setText(AndroidResources.getString(if (isFund()) StringIds2.swapTitleFundEmpty else StringIds2.swapTitleEmpty))
            m_swapDescription?.let { view ->
                val description = if (isFund()) {
                    getSpannableMFundDescription(
                        if (isUsNativeFundSwap()) StringIds2.swapDescriptionUsNativeFundEmpty else StringIds2.swapDescriptionFund
                    )
                } else {
                    AndroidResources.getString(StringIds2.swapDescriptionEmpty)
                }
                view.setText(description)
                view.visibility = View.VISIBLE
            }
        }
        updateQuantityControl()
        // show correct info for sell order
        if (swappedReady) {
            // The sell view shows the primary record with its order rules. The buy view receives
            // the same sold contract, the same rules and the same account, so that it can show the
            // sold side.
            activity?.let { activity ->
                val contract = getSubscription().primaryController!!.recordData
                val orderRules = getSubscription().primaryController!!.orderRules!!
                m_sellOrderView?.bindRecord(
                    activity,
                    contract, orderRules
                )

                m_buyOrderView?.bindSoldOrder(
                    contract,
                    orderRules,
                    getSubscription().defaultAccount
                )

                if (isFund()) {
                    // The position caption is shown only for funds with a non-blank formatted
                    // position. Otherwise its visibility is left as it was.
                    val conidExchangeOfUser = contract.formattedPosition
                    if (CoreUtils.isNotBlank(conidExchangeOfUser)) {
                        m_yourPositionSize?.visibility = View.VISIBLE
                        m_yourPositionSize?.setText(
                            AndroidResources.formatString(
                                StringIds2.yourPositionSize,
                                conidExchangeOfUser
                            )
                        )
                    }
                }
            }
        } else if (getSubscription().isPrimaryLoading) {
            m_sellOrderView?.setLoadingState(getSubscription().quantityType)
        } else if (getSubscription().isPrimaryFailed) {
            m_sellOrderView?.setErrorState(getSubscription().primaryMessage)
        } else {
            m_sellOrderView?.setSelectState(getSubscription().quantityType)
        }

        // show correct info for buy order
        if (targetReady) {
            activity?.let {
                m_buyOrderView?.let { buyOrderView ->
                    val contract = getSubscription().secondaryController!!.recordData
                    buyOrderView.bindTargetOrder(
                        it,
                        getSubscription().defaultAccount,
                        contract,
                        getSubscription().secondaryController!!.orderRules!!,
                        getSubscription().primaryController?.recordData,
                        getSubscription().primaryController?.orderRules,
                        swappedReady
                    )
                }
            }
        } else if (getSubscription().isSecondaryLoading) {
            m_buyOrderView?.setLoadingState(getSubscription().quantityType)
        } else if (getSubscription().isSecondaryFailed) {
            m_buyOrderView?.setErrorState(getSubscription().secondaryMessage)
        } else {
            m_buyOrderView?.setSelectState(getSubscription().quantityType)
        }

        //  When one of the process is completed, the initial header should animate it's change to the header view
        // If only one of the processes is complete, initial header have the max "expanded" size
        if (m_previewButton == null || m_previewButton!!.visibility == View.VISIBLE != anySwapProcessComplete) {
            animateViewsIfNeeded(
                animate = true,
                toDefault = !anySwapProcessComplete
            )
        }
    }

    /**
     * A missing account or display name falls back to the display name of Account.ALL_ACCOUNT.
     */
    private fun refreshAccountName() {
        m_accountDisplayNameTitle?.let {
            var displayAccountTitle: String? = getSubscription().defaultAccount?.displayName()
            if (displayAccountTitle == null) {
                displayAccountTitle = Account.ALL_ACCOUNT.displayName()
            }
            it.text = displayAccountTitle
        }
    }

    /**
     * Moving focus off the quantity field fires its focus listener, which is how these paths
     * commit typed input.
     */
    private fun resetFocus() {
        m_hiddenFocusRequester?.requestFocus()
    }

    private fun selectSwappedPositionContract(conidExchange: String) {
        // Removing the preselection argument stops onAccountChanged from later subscribing the
        // original contract over the user's choice.
        arguments?.remove("sab.gt.activity.conidExchange")
        getSubscription().subscribePrimary(conidExchange)
        updateUi()
    }

    private fun selectTargetPositionContract(conidExchange: String) {
        // Removing the argument stops onViewCreated from re-subscribing the preselected target
        // when the view is recreated.
        arguments?.remove("sab.gt.activity.impact.preview.target_conidex")
        getSubscription().subscribeSecondary(conidExchange)
        updateUi()
    }

    /**
     * Looks for an existing delegate with this fragment's key. If several match, the last one
     * wins. When one is found it is adopted, so the loaded state carries over to this instance.
     * Otherwise this fragment's own subscription is registered with the parent. The cast throws if
     * a delegate with the same key is not a SwapSubscription.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val key = subscriptionKey()
        var fragmentSubscription: SwapSubscription? = null
        for (subscription in parentSubscription.delegates()) {
            if (subscription.key() == key) {
                fragmentSubscription = subscription as SwapSubscription
            }
        }

        if (fragmentSubscription == null) {
            parentSubscription.addSubscription(getSubscription())
        } else {
            m_subscription = fragmentSubscription
        }
    }

    /**
     * Returns null until onCreateViewGuarded has stored the inflated root.
     */
    override fun findViewById(id: Int): View? {
        return m_content?.findViewById(id)
    }

    override fun getActivityIfSafe(): FragmentActivity? {
        return FragmentDelegate.getSafeActivity(this)
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * Resolution order: the cached field, then the global registry by key, then a new
     * subscription. It never returns null, but each step depends on subscriptionKey(), which may
     * differ before and after an activity is attached.
     */
    override fun getSubscription(): SwapSubscription {
        if (m_subscription == null) {
            m_subscription =
                AppServices.subscriptions().find(subscriptionKey()) as SwapSubscription?
        }

        if (m_subscription == null) {
            m_subscription = SwapSubscription(subscriptionKey())
        }

        return m_subscription as SwapSubscription
    }

    /**
     * Unlike getSubscription, it never creates or looks anything up, and it returns null before
     * the first resolution or after onDestroy.
     */
    fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    /**
     * An empty selection stores a null account. Both sides are reloaded under the new account, and
     * the sheet is redrawn.
     */
    fun onAccountChanged(accountOpt: BackPressAction<*>) {
        val oldAccount = getSubscription().defaultAccount
        getSubscription().defaultAccount = accountOpt.orElse(null) as Account?
        getSubscription().reloadPrimary()
        getSubscription().reloadSecondary()

        // manage case where default account was wildcard (ALL) and a specific account was selected after:
        // the preselected swapped contract is applied only once a specific account is known
        onDataModelChanged()
        // A preselected sell contract waits while the account is the wildcard. It is subscribed
        // once the first specific account arrives, provided no primary exists yet, and the
        // argument is then removed so this happens at most once.
        if (Account.isAllAccount(oldAccount)) {
            arguments?.let { arguments ->
                val conID = arguments.getString("sab.gt.activity.conidExchange", null)
                if (conID != null && getSubscription().primaryController == null && !Account.isAllAccount(getSubscription().defaultAccount)) {
                    getSubscription().subscribePrimary(conID)
                    arguments.remove("sab.gt.activity.conidExchange")
                }
            }
        }
    }

    /**
     * Routing depends only on the extras. The mirror value that openContractSearch put into the
     * search intent comes back and decides which side receives the chosen contract. Any other
     * mirror value, or a missing extra, is logged and ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            val mirroredData = data.getStringExtra("sab.gt.form.selectcontract.mirror_data")
            if (CoreUtils.isNotBlank(mirroredData)) {
                val contract = data.getParcelableExtra<ContractSelectedParcelable>(
                    "sab.gt.contractdetails.data"
                )
                if (contract != null) {
                    val quoteItem = contract.quoteItem
                    if (mirroredData == SWAP_INTENT_KEY) {
                        val swapPositionEntityID: String = quoteItem.getConIdExText()
                        selectSwappedPositionContract(swapPositionEntityID)
                    } else if (mirroredData == TARGET_INTENT_KEY) {
                        val targetPositionEntityID: String = quoteItem.getConIdExText()
                        selectTargetPositionContract(targetPositionEntityID)
                    } else {
                        MessageUtils.logError("Contract search has returned a contract without conidex.")
                    }
                } else {
                    MessageUtils.logError("Contract search has not returned a contract.")
                }
            } else {
                MessageUtils.logError("Contract search has not returned MIRROR_DATA string. Cannot detect if result is for Swapped or Target.")
            }
        } else {
            MessageUtils.logError("Contract search returned empty result.")
        }
    }

    /**
     * Attaching here, before view creation, means the subscription is linked to the host before
     * onCreateViewGuarded reads it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachSubscription()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Forces resolution of the subscription before its quantityType is written.
        getSubscription()
        getSubscription().quantityType = (SecType.fromCode(
            arguments?.getString("sab.gt.activity.secType")
        ))

        var rootView: View? = null
        val inflated: View? = inflater.inflate(LayoutIds.swapBottomSheet, container, false)
        if (inflated != null) {
            // Formats the links in the info text before the view is returned. An inflation that
            // returns null leaves m_content null.
            BaseUIUtil.formatLinks(
                inflated.findViewById<TextView>(ViewIds.swapInfoText)
            )
            rootView = inflated
        }

        m_content = rootView
        return rootView
    }

    /**
     * Dropping both forces a fresh key and a fresh lookup if this instance is used again.
     */
    override fun onDestroy() {
        super.onDestroy()

        m_subscriptionKey = null
        m_subscription = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.releaseSubscription()
    }

    /**
     * The preview sheet is added with showNow before this sheet is dismissed, so when it is
     * present, the dim background stays for it. Otherwise the dim background is dismissed together
     * with this sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // pop background shadow only if not creating PreviewDialog
        if (
            parentFragmentManager.findFragmentByTag("OrderPreviewBottomSheetDialogFragment") == null
        ) {
            (parentFragmentManager.findFragmentByTag("TwsFullScreenDimBackgroundDialogFragment") as? TwsFullScreenDimBackgroundDialogFragment)?.dismissAllowingStateLoss()
        }

        super.onDismiss(dialog)
        // Cleared after the dismissal so that canShowDialog permits the next sheet.
        m_isDisplaying = false
    }

    /**
     * The remaining lifecycle overrides only forward to m_logic, each at its own callback, so any
     * reordering changes when the subscription saves, resumes or stops.
     */
    override fun onPause() {
        super.onPause()
        m_logic.onSaveState()
    }

    /**
     * Returning false prepares no dialog here.
     */
    override fun onPrepareDialog(
        id: Int,
        dialog: Dialog?,
        args: Bundle?
    ): Boolean {
        return false
    }

    override fun onResultCancel() {
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResumeSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onStopSubscription()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onDestroyHook()
    }

    /**
     * Runs in a fixed order: bind the views, set up the account selector, capture the header
     * constraint sets, bind the disclaimers, restore the layout, preselect the target, register
     * the chooser listener, then draw.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        m_yourPositionSize = view.findViewById<TextView>(ViewIds.swapSharesCaption)
        m_sellOrderView = view.findViewById<SwapOrderView>(ViewIds.sellOrderViewFirst).apply {
            // A fund's sell side is fixed by the arguments, so only stock swaps let the user
            // search for the contract to sell.
            if (!isFund()) {
                this.setOnClickListener {
                    openContractSearch(SWAP_INTENT_KEY)
                }
            }
        }

        m_buyOrderView = view.findViewById<SwapOrderView>(ViewIds.buyOrderViewSecond).apply {
            setOnClickListener {
                openContractSearch(TARGET_INTENT_KEY)
            }
        }
        m_swapIcon = view.findViewById(ViewIds.swapItemsArrow)
        m_previewButton = view.findViewById<View>(ViewIds.buttonPreviewSwap).apply {
            setOnClickListener {
                // If the quantity field still has focus, the first tap only commits the typed
                // value, and a second tap opens the preview with that quantity.
                if (m_quantityControlInputField!!.hasFocus()) {
                    resetFocus()
                } else {
                    // The preview receives a market day order outside regular trading hours set to
                    // "false", the subscription quantity, the target conidex and side 'S'. The
                    // non-null assertions rely on the button being enabled only when both sides
                    // have loaded and a specific account is set.
                    val previewFragment = OrderPreviewBottomSheetDialogFragment.newSwapOrderPreviewInstance(
                        getSubscription().primaryController!!.conidEx,
                        getSubscription().secondaryController!!.conidEx,
                        getSubscription().primaryController!!.recordData.underlying!!,
                        OrderDataParcelable().apply {
                            this.setAccountId(getSubscription().defaultAccount!!.accountId())
                            this.setOrderType(OrderTypeToken.MARKET.getKey())
                            this.setTimeInForce(TimeInForce.DAY.getValue())
                            this.setOutsideRth("false")
                            this.setQuantity(getSubscription().quantity?.toString())
                            this.setTargetConidex(getSubscription().secondaryController!!.conidEx)
                        },
                        getSubscription().primaryController!!.orderRules!!,
                        ContractSelectedParcelable.fromRecord(getSubscription().primaryController!!.record),
                        'S',
                        isFund(),
                    )

                    // showNow commits synchronously, so the preview is already in the manager when
                    // dismiss triggers onDismiss.
                    previewFragment.showNow(parentFragmentManager)
                    this@SwapBottomSheetDialogFragment.dismiss()
                }
            }
        }

        m_swapTitle = view.findViewById<TextView>(ViewIds.swapCompanyName)
        m_swapDescription = view.findViewById<TextView>(ViewIds.swapCompanyDescription)
        // Both selector variants show the account name. Only the stock variant is clickable, and a
        // click applies the default trade account when one is present.
        if (m_hasMultipleAccounts) {
            if (isFund()) {
                m_accountSelector = view.findViewById<View>(ViewIds.fundAccountSelector)?.apply {
                    m_accountDisplayNameTitle = findViewById<PrivacyModeTextView>(ViewIds.id_account_name_title)?.apply {
                        initPrivacyDisplayMode(privacyModeForAccountChooser())
                    }
                    this.visibility = View.VISIBLE
                }
            } else {
                m_accountSelector = view.findViewById<View>(ViewIds.accountSelector)?.apply {
                    m_accountDisplayNameTitle = findViewById<PrivacyModeTextView>(ViewIds.id_account_name_title)?.apply {
                        initPrivacyDisplayMode(privacyModeForAccountChooser())
                    }
                    setOnClickListener {
                        val applier = DefaultAccountApplier(this@SwapBottomSheetDialogFragment)
                        DefaultTradeAccountManager.getDefaultAccount().ifPresent { applier.invoke(it as DefaultTradeAccountManager) }
                    }
                    this.visibility = View.VISIBLE
                }
            }
            refreshAccountName()
        }

        // The header must be found before the clone below, because clone reads the current
        // constraints of its children.
        m_header = view.findViewById(ViewIds.swapHeader)
        initQuantityControl(view as ViewGroup)
        m_defaultConstraintSet.clone(m_header)
        // The target set comes from a separate layout resource and is applied only through
        // animateViewsIfNeeded.
        m_targetConstraintSet.load(context, LayoutIds.swapBottomSheetTarget)
        // The disclaimer callback and the disclaimer text click, which is registered only for
        // impact-only builds, both open the legal disclosures with the fund flag.
        m_swapLinks = view.findViewById<SwapOrderLinksView>(ViewIds.swapLegalDisclaimerContainer)?.apply {
            bindDisclaimer(
                isFund(),
                AllowedFeatures.isImpactOnly(),
                true
            ) {
                SwapLegalDisclosuresBottomSheetFragment.show(
                    parentFragmentManager,
                    isFund(),
                )
            }
        }
        m_disclaimerHsbc = view.findViewById<TextView>(ViewIds.swapDisclaimer)?.apply {
            if (AllowedFeatures.isImpactOnly()) {
                this.setOnClickListener {
                    SwapLegalDisclosuresBottomSheetFragment.show(
                        parentFragmentManager,
                        isFund(),
                    )
                }
            }
        }

        // Only the target set carries the disclaimer visibility, so the disclaimer appears only
        // after the header switches to the target layout.
        m_targetConstraintSet.setVisibility(
            ViewIds.swapDisclaimer,
            if (AllowedFeatures.isImpactOnly()) View.VISIBLE else View.GONE,
        )

        //  When recreated, the dimensions should change to match the current state
        if (savedInstanceState != null && (getSubscription().isSecondaryLoaded || getSubscription().isPrimaryLoaded)) {
            animateViewsIfNeeded(false)
        }

        // target position contract preselection
        val targetSymbol = arguments?.getString("sab.gt.activity.impact.preview.target_conidex", null)
        targetSymbol?.let {
            getSubscription().subscribeSecondary(it)
        }

        // Registers the listener on the activity's manager so that an account chooser that is
        // already open reports to this instance.
        activity?.let {
            val fm = it.supportFragmentManager
            Oe2AccountBottomSheetDialogFragment.updateListener(
                fm,
                m_accountChooserListener,
            )
        }

        updateUi()
        PrivacyModeSnackbar().showForFragment(this, view)
    }

    /**
     * Chooses the swap or the target search activity by payload. The current primary conid and
     * symbol go into the intent (null when nothing is loaded), and the payload itself goes under
     * mirror_data so that onActivityResult can route the result. Fund searches also receive the
     * primary's fund family and the native US flag.
     */
    private fun openContractSearch(resultDataPayload: String) {
        val contractSearchIntent = Intent(
            context,
            if (resultDataPayload == SWAP_INTENT_KEY) AppServices.activities().swapSearchActivity() else AppServices.activities().targetSearchActivity()
        )
        contractSearchIntent.putExtra("sab.gt.activity.transparent", true)
        contractSearchIntent.putExtra("sab.gt.form.selectcontract.returnToParent", true)
        contractSearchIntent.putExtra("sab.gt.form.selectcontract.swap_contract_search", true)
        contractSearchIntent.putExtra(
            "sab.gt.form.selectcontract.companySearchSecTypes", SecType.joinTypeCodes(
                SecType.getDisplayTypes()
            )
        )

        // fields required to identify start session swapped position
        contractSearchIntent.putExtra(
            "sab.gt.form.selectcontract.swap_conid",
            getSubscription().primaryController?.recordData?.conid
        )
        contractSearchIntent.putExtra(
            "sab.gt.form.selectcontract.swap_symbol",
            getSubscription().primaryController?.recordData?.underlying
        )
        contractSearchIntent.putExtra("sab.gt.form.selectcontract.mirror_data", resultDataPayload)

        if (isFund()) {
            contractSearchIntent.putExtra(
                "sab.gt.form.selectcontract.fund_family_conidex",
                getSubscription().primaryController?.recordData?.fundFamilyConidex()
            )
            contractSearchIntent.putExtra("sab.gt.mfund.exchange.isusnativefundswap", isUsNativeFundSwap())
        }

        startActivityForResult(contractSearchIntent, RequestCodes.SWAP_CONTRACT_SEARCH)
    }

    /**
     * Returns NORMAL in every case.
     */
    private fun privacyModeForAccountChooser() = PrivacyDisplayMode.NORMAL

    /**
     * Posts the dialog to the UI thread of a safe activity and does nothing without one. The OK
     * button has no action beyond closing the dialog.
     */
    fun showErrorDialog(error: String) {
        val activityIfSafe = getActivityIfSafe()
        activityIfSafe?.runOnUiThread {
            AlertDialog.Builder(activityIfSafe)
                .setTitle(StringIds2.errorTitle)
                .setMessage(error)
                .setPositiveButton(StringIds2.ok) { _, _ ->
                }
                .create().show()
        }
    }

    /**
     * The key is computed once and cached. With an activity, it combines the class name with a key
     * from the host, and the cast requires the host to implement AsyncUiHost. Without one, it uses
     * the class name alone. A key computed before attach stays class-only until onDestroy clears
     * it.
     */
    fun subscriptionKey(): SubscriptionKey {
        if (m_subscriptionKey == null) {
            val activity = activity
            if (activity != null) {
                val localKey = (activity as AsyncUiHost).createSubscriptionKey()
                m_subscriptionKey =
                    SubscriptionKey(
                        SwapBottomSheetDialogFragment::class.java.name,
                        localKey
                    )
            } else {
                m_subscriptionKey =
                    SubscriptionKey(
                        SwapBottomSheetDialogFragment::class.java.name
                    )
            }
        }
        return m_subscriptionKey as SubscriptionKey
    }

    /**
     * Both inherited show overloads throw, so every display goes through show(manager), which
     * handles the dim background and the displaying flag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    companion object {
        private const val SUPPORTS_PRIVACY_MODE = false
        /**
         * The two intent keys are written into the search intent and compared in onActivityResult
         * to tell the sides apart.
         */
        private const val SWAP_INTENT_KEY = "swap"
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"
        private const val TARGET_INTENT_KEY = "target"

        /**
         * Shared by all instances. It is set by show and cleared in onDismiss, so at most one
         * sheet counts as displaying.
         */
        private var m_isDisplaying = false

        /**
         * Only the target is preselected. The sell side starts empty and the quantityType comes
         * from a null secType.
         */
        @JvmStatic
        private fun newPredefinedBuyInstance(contractExchangeConId: String): SwapBottomSheetDialogFragment {
            val fragment = SwapBottomSheetDialogFragment()
            fragment.arguments = Bundle().apply {
                putString("sab.gt.activity.impact.preview.target_conidex", contractExchangeConId)
            }
            return fragment
        }

        /**
         * The sell side is preselected together with its secType, which makes isFund true for fund
         * records.
         */
        @JvmStatic
        private fun newPredefinedSellInstance(contractExchangeConId: String, secType: SecType): SwapBottomSheetDialogFragment {
            val fragment = SwapBottomSheetDialogFragment()
            fragment.arguments = Bundle().apply {
                putString("sab.gt.activity.conidExchange", contractExchangeConId)
                putString("sab.gt.activity.secType", secType.code())
            }
            return fragment
        }

        /**
         * The flag covers the gap before a transaction commits, and the tag lookup covers sheets
         * that are already attached.
         */
        fun isDialogShowing(fm: FragmentManager?): Boolean {
            return if (m_isDisplaying) {
                true
            } else {
                fm?.findFragmentByTag(TAG) is SwapBottomSheetDialogFragment
            }
        }

        fun canShowDialog(fm: FragmentManager?): Boolean {
            return FragmentDelegate.isManagerUsable(fm) && !isDialogShowing(fm)
        }

        /**
         * Routing: a record with a position, or any fund record, opens as a sell; an empty record
         * opens a blank sheet; any other record opens as a buy target. For example, an equity
         * record that is not held and not empty becomes a predefined buy.
         */
        @JvmStatic
        fun showContractDialog(contractItem: Record, fm: FragmentManager?) {
            if (canShowDialog(fm)) {
                if (contractItem.hasPosition() || SecType.isFundRecord(contractItem)) {
                    val fragment =
                        newPredefinedSellInstance(
                            contractItem.conidExch(),
                            contractItem.secTypeObj()
                        )
                    fragment.show(fm)
                } else if (contractItem.isEmptyRecord()) {
                    val fragment = SwapBottomSheetDialogFragment()
                    fragment.show(fm)
                } else {
                    val fragment =
                        newPredefinedBuyInstance(contractItem.conidExch())
                    fragment.show(fm)
                }
            }
        }

        /** The swap sheet with nothing chosen (showDialog); not static on the class, whose own show(manager) it would clash with. */
        fun show(fm: FragmentManager?) = showDialog(fm)

        /** The swap sheet on the contract (showContractDialog). */
        fun show(contractItem: Record, fm: FragmentManager?) = showContractDialog(contractItem, fm)

        @JvmStatic
        fun showDialog(fm: FragmentManager?) {
            if (canShowDialog(fm)) {
                val dialog = SwapBottomSheetDialogFragment()
                dialog.show(fm)
            }
        }

        /**
         * Blank identifiers are skipped, so either side, both or neither may be preselected. No
         * secType is stored, so the stock layout applies.
         */
        @JvmStatic
        fun showPredefinedContractsDialog(conidExchangeA: String?, conidExchangeB: String?, fm: FragmentManager?) {
            if (canShowDialog(fm)) {
                SwapBottomSheetDialogFragment().run {
                    arguments = Bundle().apply {
                        if (CoreUtils.isNotBlank(conidExchangeA)) {
                            putString("sab.gt.activity.conidExchange", conidExchangeA)
                        }
                        if (CoreUtils.isNotBlank(conidExchangeB)) {
                            putString("sab.gt.activity.impact.preview.target_conidex", conidExchangeB)
                        }
                    }
                    this.show(fm)
                }
            }
        }
    }
}
