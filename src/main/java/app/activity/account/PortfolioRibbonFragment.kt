/*
 * Shows a portfolio summary ribbon whose content comes entirely from the presenter's viewState
 * flow. onViewCreatedGuarded binds the views, creates the list adapter and then collects viewState
 * into render while the view is at least STARTED, so applyViewReferences and the adapter must
 * exist before the first render. render handles one-shot events (visibility, drop-down toggle,
 * reorder) and clears each one on the presenter so it is not handled again. In portrait mode it
 * also fills the fixed collapsed panel, and it always feeds the chosen element list to a
 * horizontal grid. A local broadcast about saved metric ordering makes the presenter rebuild the
 * ribbon.
 */
package app.activity.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import app.activity.base.BaseFragment
import app.activity.portfolio.PortfolioTotalsManager
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.ui.AnnotationButtonBinder
import app.shared.util.BaseUIUtil
import utils.TextSpanUtils as LinkRouter
import utils.TwsLocalBroadcastObserver

/**
 * The presenter is an AccountRibbonPresenter built from the subscription key in
 * createSubscription, and getOrCreateSubscription returns it for every call below.
 */
class PortfolioRibbonFragment : BaseFragment<AccountRibbonPresenter>() {

    companion object {
        /**
         * With more than 4 portrait elements the grid uses 2 rows. For example, 6 elements become
         * 2 rows of 3 columns that scroll sideways.
         */
        const val PORTRAIT_MAX_ITEMS_PER_ROW: Int = 4
        private const val LANDSCAPE_ROW_COUNT = 1
        private const val PORTRAIT_ROW_COUNT_MAX = 2
        private const val PORTRAIT_ROW_COUNT_MIN = 1
    }

    /**
     * These stay null if the inflated layout lacks the id, so every use goes through a safe call.
     */
    private var portraitAndNotTabletContainer: ViewGroup? = null
    private var collapsedPanel: ViewGroup? = null
    private var fohContainer: ViewGroup? = null
    private var tvFohValue: TextView? = null
    private var ivFohDetails: ImageView? = null
    private var nlvContainer: ViewGroup? = null
    private var tvNLV: TextView? = null
    private var ivNLVDetails: ImageView? = null
    private var tvDailyPnlAndPerc: TextView? = null
    private var tvUnrealizedValue: TextView? = null
    private var tvRealizedValue: TextView? = null
    private var ivDropDownArrow: ImageView? = null
    /**
     * Both are lateinit, so calling render before onViewCreatedGuarded has set them would throw.
     */
    private lateinit var rvRibbon: RecyclerView
    private lateinit var dropDownAdapter: AccountSelector

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): AccountRibbonPresenter {
        return AccountRibbonPresenter(key)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A true result from isTabletMode inflates portfolio_ribbon, and false inflates the
        // tablet-landscape layout.
        val layoutResId = if (LinkRouter.isTabletMode(inflater.context)) {
            R.layout.portfolio_ribbon
        } else {
            R.layout.portfolio_ribbon_tablet_landscape
        }
        return inflater.inflate(layoutResId, container, false)
    }

    private fun applyViewReferences(view: View) {
        fohContainer = view.findViewById(R.id.fohContainer)
        tvFohValue = view.findViewById(R.id.tvFohValue)
        ivFohDetails = view.findViewById(R.id.ivFohDetails)
        portraitAndNotTabletContainer = view.findViewById(R.id.portraitAndNotTabletContainer)
        collapsedPanel = view.findViewById(R.id.collapsedPanel)
        nlvContainer = view.findViewById(R.id.nlvContainer)
        tvNLV = view.findViewById(R.id.tvNLV)
        ivNLVDetails = view.findViewById(R.id.ivNLVDetails)
        tvDailyPnlAndPerc = view.findViewById(R.id.tvDailyPnlAndPerc)
        tvUnrealizedValue = view.findViewById(R.id.tvUnrealizedValue)
        tvRealizedValue = view.findViewById(R.id.tvRealizedValue)
        ivDropDownArrow = view.findViewById(R.id.ivDropDownArrow)
        rvRibbon = view.findViewById(R.id.rvDropDown)
    }

    internal fun render(v_: PortfolioRibbonViewState) {
        // Clearing the event on the presenter keeps it from firing again on the next emission.
        if (v_.ribbonVisibilityChangedEvent != null) {
            getOrCreateSubscription().clearVisibilityEvent()
        }
        // The list is always shown outside portrait mode, and in portrait mode only while the
        // drop-down is open.
        val isRibbonExpanded = v_.isDropDownListOpened || !v_.isPortraitAndNotTablet
        rvRibbon.visibility = if (isRibbonExpanded) View.VISIBLE else View.GONE

        // The whole fragment view follows PortfolioTotalsManager, and a null isVisible hides it,
        // the same as false.
        view?.visibility = if (PortfolioTotalsManager.INSTANCE.isVisible == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (v_.isPortraitAndNotTablet) {
            // The broadcast and the animated arrow run only for a real toggle event. A state
            // replayed without one sets the rotation directly.
            val toggled = v_.toggleDropDownEvent != null
            if (toggled) {
                TwsLocalBroadcastObserver.sendActionWithParams("sab.gt.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")
                getOrCreateSubscription().clearToggleDropDownEvent()
            }
            ivDropDownArrow?.apply {
                // The target is 180 when open and 0 when closed, and the animated path rotates
                // toward its negation, for example -180 on opening.
                val targetRotation = if (v_.isDropDownListOpened) 180f else 0f
                if (rotation != targetRotation) {
                    if (toggled) {
                        animate().rotation(-targetRotation)
                    } else {
                        rotation = targetRotation
                    }
                }
            }
            // The portrait panel reads fixed elements by id, and any missing entry arrives as null
            // and is skipped or hidden.
            renderFundsOnHold(
                v_.staticPortraitElementMap[PortfolioRibbonData.FUNDS_ON_HOLD.id],
            )
            renderCollapsedPanel(
                nlv = v_.staticPortraitElementMap[PortfolioRibbonData.NET_LIQUIDATION.id],
                dailyPnl = v_.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL.id],
                dailyPnlPct = v_.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL_PCT.id],
                unrealized = v_.staticPortraitElementMap[PortfolioRibbonData.UNREALIZED_PNL.id],
                realized = v_.staticPortraitElementMap[PortfolioRibbonData.REALIZED_PNL.id],
            )
        }
        val listOfElements = if (v_.isPortraitAndNotTablet) v_.portraitDropDownList else v_.landScapeTabletList
        val sizeChanged = listOfElements.size != dropDownAdapter.currentList.size
        // Scrolling runs only when a list that was not empty changes size. For example, 0 to 5
        // elements does not scroll, but 5 to 6 does.
        var shouldAnimate = sizeChanged && dropDownAdapter.currentList.size != 0
        // A reorder always scrolls back to the start, even when the size has not changed.
        if (v_.ribbonElementsReorderedEvent != null) {
            getOrCreateSubscription().clearReorderEvent()
            shouldAnimate = true
        }
        // The span count depends on list size, so the manager is rebuilt on the first render and
        // whenever the portrait list size changes. The landscape manager keeps its first span of
        // 1.
        if (rvRibbon.layoutManager == null || (v_.isPortraitAndNotTablet && sizeChanged)) {
            rvRibbon.layoutManager = GridLayoutManager(
                context,
                if (v_.isPortraitAndNotTablet && listOfElements.size > PORTRAIT_MAX_ITEMS_PER_ROW) {
                    PORTRAIT_ROW_COUNT_MAX
                } else {
                    PORTRAIT_ROW_COUNT_MIN
                },
                RecyclerView.HORIZONTAL,
                false
            )
        }
        dropDownAdapter.submitList(listOfElements)
        if (shouldAnimate) {
            rvRibbon.smoothScrollToPosition(0)
        }
    }

    private fun renderCollapsedPanel(
        nlv: RibbonElement?,
        dailyPnl: RibbonElement?,
        dailyPnlPct: RibbonElement?,
        unrealized: RibbonElement?,
        realized: RibbonElement?,
    ) {
        // Returns without drawing while the fragment has no context.
        val context = context ?: return
        nlv?.let {
            tvNLV?.text = it.value
            nlvContainer?.let { row ->
                AnnotationButtonBinder.bind(it.accountAnnotateData, row, ivNLVDetails, "Portfolio", null)
            }
        }
        // The spannable is built even when either value is null, leaving the handling of that case
        // to buildNameSpannable.
        tvDailyPnlAndPerc?.text = LinkRouter.buildNameSpannable(
            context,
            dailyPnl?.value,
            dailyPnlPct?.value,
        )
        unrealized?.let {
            tvUnrealizedValue?.let { tv ->
                tv.text = it.value
                // The text colour comes from the value string itself, so it tracks the value's
                // sign or content.
                tv.setTextColor(
                    BaseUIUtil.getValueTextColorRes(it.value, context),
                )
            }
        }
        realized?.let {
            tvRealizedValue?.let { tv ->
                tv.text = it.value
                tv.setTextColor(
                    BaseUIUtil.getValueTextColorRes(it.value, context),
                )
            }
        }
    }

    private fun renderFundsOnHold(
        fundsOnHold: RibbonElement?,
    ) {
        // The funds-on-hold row is hidden whenever that element is absent from the map.
        fohContainer?.visibility = if (fundsOnHold != null) View.VISIBLE else View.GONE
        fundsOnHold?.let {
            tvFohValue?.text = it.value
            ivFohDetails?.let { iv ->
                AnnotationButtonBinder.bind(it.accountAnnotateData, iv, iv, "Portfolio", null)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        applyViewReferences(view)
        val context = context ?: return
        // The isTabletMode result is stored as the portrait flag, and it drives layout, listeners
        // and list choice.
        val isPortraitAndNotTablet = LinkRouter.isTabletMode(context)
        getOrCreateSubscription().setPortraitAndNotTablet(isPortraitAndNotTablet)
        dropDownAdapter = AccountSelector(context, getOrCreateSubscription())
        rvRibbon.adapter = dropDownAdapter
        // Disable item animations
        rvRibbon.itemAnimator = null
        // repeatOnLifecycle stops collecting below STARTED and restarts it on return, so the
        // latest state is rendered again after the fragment is resumed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().viewState.collectLatest { render(it) }
            }
        }
        // The observer is tied to the view lifecycle, and it rebuilds the order only for the
        // ribbon's own storage key, ignoring other saved lists.
        viewLifecycleOwner.lifecycle.addObserver(
            TwsLocalBroadcastObserver(listOf("sab.gt.MANAGE_ITEMS_SAVED")) { _, extras ->
                if (extras.getString("sab.gt.MANAGE_ITEMS_SAVED_STORAGE_KEY") ==
                    "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") {
                    getOrCreateSubscription().rebuildOrderedRibbon()
                }
            },
        )
        if (isPortraitAndNotTablet) {
            // Returning true consumes every touch on the panel, and only ACTION_UP toggles, so one
            // tap gives one toggle.
            collapsedPanel?.setOnTouchListener { _, event -> if (event.action == MotionEvent.ACTION_UP) {
                getOrCreateSubscription().toggleDropDown()
            }
                true
            }
            // A click on the surrounding container toggles as well.
            portraitAndNotTabletContainer?.setOnClickListener { getOrCreateSubscription().toggleDropDown() }
        }
        if (!isPortraitAndNotTablet) {
            // Outside portrait mode the list starts scrolled to its first element.
            rvRibbon.scrollToPosition(0)
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }
}
