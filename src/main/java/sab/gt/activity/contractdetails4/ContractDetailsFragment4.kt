package sab.gt.activity.contractdetails4

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.activity.contractdetails.ContractDetailsHost
import app.activity.contractdetails.ContractDetailsState
import app.activity.contractdetails2.ContractDetailsSectionOptions
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.persistent.AppConfig
import app.shared.ui.TwsToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import control.MarketDataChanges
import control.Record
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import sab.gt.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import sab.gt.shared.activity.configmenu.PageConfigContext

/**
 * One contract's page in ContractDetailsActivity4's carousel: toolbar, price panel, the tab pager
 * (tabs from [ContractDetails4TabDescriptor] via the subscription), the top panel and bottom sheet
 * sections, and the buttons panel. Record updates arrive through the subscription's presenter
 * ([updateFromRecordUi]); a change of account, flag or record keys rebuilds the flags and tabs.
 */
class ContractDetailsFragment4 : ContractDetails4BaseFragment<ContractDetailsFragment4Subscription>(),
        ConfigMenuProvider, ContractDetailsHost, ContractDetailsSectionOptions, TextUtils2 {

    private var toolbarView: View? = null
    private var pager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var tabsAdapter: ContractDetails4TabsPagerAdapter? = null
    private var mediator: TabLayoutMediator? = null
    private var pricePanel: PricePanelViewModel4? = null
    private var bottomSheet: BottomSheetViewHolder? = null
    private var buttonsPanelView: View? = null
    private var buttonsPanel: ButtonsPanelAdapter4? = null

    override fun loggerName() = "ContractDetailsFragment4"

    override fun createSubscriptionImpl(key: SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                        contractDetailsData: ContractDetailsState, vararg extraData: Any?) =
            ContractDetailsFragment4Subscription(key, fragLogic, contractDetailsData)

    private val cdData: ContractDetailsState
        get() = fragmentLogic().contractData

    override fun onCreateViewGuarded(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.contract_details_4_fragment, group, false)
        toolbarView = view.findViewById(R.id.toolbar)
        buttonsPanelView = view.findViewById(R.id.buttons_panel)
        pricePanel = PricePanelViewModel4(view, view.findViewById(R.id.app_bar_layout), this, cdData.record,
                cdData.contractInfo, arguments, this)
        pager = view.findViewById(R.id.view_pager)
        tabLayout = view.findViewById(R.id.tabs)
        val sheet: ViewGroup? = view.findViewById(R.id.bottom_sheet)
        bottomSheet = if (sheet != null) BottomSheetViewHolder(sheet) else null
        return view
    }

    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        buttonsPanel = ButtonsPanelAdapter4(this)
        refreshTabs()
        addTopPanelSections()
        bottomSheet?.addSectionFragments(childFragmentManager, fragmentLogic())
        subscription?.observeHasOvernightLink(viewLifecycleOwner) { pricePanel?.setOvernightEnabled(it == true) }
        pricePanel?.addAppBarListener()
        setupPrivacyMode()
    }

    override fun onDestroyViewGuarded() {
        pricePanel?.removeAppBarListener()
        mediator?.detach()
        mediator = null
        pager?.adapter = null
        tabsAdapter = null
        pricePanel = null
        bottomSheet = null
        buttonsPanel = null
        super.onDestroyViewGuarded()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        val sub = subscription ?: return
        // The editors only raise the flags (their broadcasts may come while this page is away).
        val tabsChanged = sub.getTabsEditorClosedFlag().getAndSet(false)
        val sectionsChanged = sub.getSectionsEditorClosedFlag().getAndSet(false)
        if (tabsChanged || sectionsChanged) {
            sub.refreshSubscriptions()
            refreshTabs()
        }
        if (sub.getBuySellOrderChangedFlag().getAndSet(false)) {
            refreshButtonsPanel()
        }
    }

    /** Rebuilds the tab pager from the subscription's tab list (after a tabs/sections change). */
    private fun refreshTabs() {
        val pagerView = pager ?: return
        val tabs = tabLayout ?: return
        val adapter = ContractDetails4TabsPagerAdapter(this, cdData)
        mediator?.detach()
        tabsAdapter = adapter
        pagerView.adapter = adapter
        mediator = TabLayoutMediator(tabs, pagerView) { tab, position -> tab.text = adapter.getPageTitle(position) }.also { it.attach() }
    }

    /** The market data panel sections go into the price panel's holder. */
    private fun addTopPanelSections() {
        val holder = view?.findViewById<ViewGroup>(R.id.mkt_data_holder) ?: return
        val fragMgr = childFragmentManager
        val transaction = fragMgr.beginTransaction()
        val record = cdData.record
        ContractDetails4SectionDescriptor.getTopPanelSections()
                .filter { it.sectionAllowed(record, null) && fragMgr.findFragmentByTag(it.fragmentTag()) == null }
                .forEach {
                    val fragment = it.createFragment()
                    fragment.arguments = ContractDetails4SectionDescriptor.prepareFragmentBundle(it, record, cdData,
                            ContractDetails4SectionDescriptor.SectionPosition.TOP_PANEL, fragmentLogic().counter, fragmentLogic().carouselIndex)
                    transaction.add(holder.id, fragment, it.fragmentTag())
                }
        if (!transaction.isEmpty) {
            transaction.commitNow()
        }
    }

    override fun updateFromRecordUi(record: Record, changes: MarketDataChanges?) {
        pricePanel?.let {
            it.currentRecord = record
            it.updateFromRecord(record)
        }
        buttonsPanel?.updatePanel()
        val sub = subscription ?: return
        // Account, flag or record keys changed: the tabs and sections the record allows may differ.
        if (sub.updateFromRecord(record)) {
            sub.refreshSubscriptions()
            refreshTabs()
            bottomSheet?.addSectionFragments(childFragmentManager, fragmentLogic())
        }
    }

    fun toolbar(): View? = toolbarView

    fun feedbackView(): View? = (toolbarView as? TwsToolbar)?.feedbackView

    fun notificationsView(): View? = (toolbarView as? TwsToolbar)?.notificationView ?: pricePanel?.notificationButton

    fun refreshButtonsPanel() {
        buttonsPanel?.let {
            it.resetPanel()
            it.updatePanel()
        }
    }

    fun setupPrivacyMode() {
        pricePanel?.setupPrivacyToggle()
    }

    /** The legacy option chain setting changed: pages showing the options section rebuild their tabs. */
    fun switchToLegacyOptionChainsIfNeeded() {
        if (childFragmentManager.findFragmentByTag(ContractDetails4SectionDescriptor.OPTIONS.fragmentTag()) != null
                || ContractDetails4Fragment.collectAllTabs(childFragmentManager).any {
                    (it as Fragment).tag == ContractDetails4SectionDescriptor.OPTIONS.fragmentTag()
                }) {
            refreshTabs()
        }
    }

    private fun currentTab(): ContractDetails4TabDescriptor {
        val adapter = tabsAdapter
        val position = pager?.currentItem ?: 0
        return if (adapter != null && position < adapter.itemCount) adapter.getTabDescriptor(position) else ContractDetails4TabDescriptor.quote
    }

    override fun configItemsList(): List<PageConfigContext> =
            ContractDetails4Actions.buildMenuItems(cdData, this, currentTab())

    /** The page config menu closed: its highlighter shows again as before the menu. */
    fun onConfigMenuDismissed() {
        val panel = pricePanel ?: return
        panel.expandListener?.restoreHighlight(panel.getPageConfigHighlighter())
    }

    /** Back goes to the first visible section or tab that consumes it. */
    override fun onBackPressed(): Boolean =
            ContractDetails4Fragment.collectAllTabs(childFragmentManager)
                    .filterIsInstance<ContractDetails4Fragment>()
                    .any { (it as Fragment).isVisible && it.onBackPressed() }

    override fun onCreateDialog(dlgId: Int, bundle: Bundle?, activityIfSafe: Activity?): Dialog? =
            ContractDetails4Fragment.collectAllTabs(childFragmentManager)
                    .filterIsInstance<ContractDetails4Fragment>()
                    .firstNotNullOfOrNull { it.onCreateDialog(dlgId, bundle, activityIfSafe) }

    override fun onPrepareDialog(dlgId: Int, dlg: Dialog, args: Bundle?): Boolean =
            ContractDetails4Fragment.collectAllTabs(childFragmentManager)
                    .filterIsInstance<ContractDetails4Fragment>()
                    .any { it.onPrepareDialog(dlgId, dlg, args) } || super<ContractDetails4BaseFragment>.onPrepareDialog(dlgId, dlg, args)

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        ContractDetails4Fragment.collectAllTabs(childFragmentManager)
                .filterIsInstance<ContractDetails4Fragment>()
                .forEach { it.onActivityResultGuarded(requestCode, resultCode, data) }
    }

    // ContractDetailsHost

    override fun childNavigation(opening: Boolean) {
        (activity as? ContractDetailsHost)?.childNavigation(opening)
    }

    // TextUtils2: the price panel's overnight status tap opens the overnight trading link.

    override fun onOvernightStatusClick() {
        subscription?.refreshPlatform()
    }

    // Buttons panel host

    override fun getPanelView(): View? = buttonsPanelView

    override fun record(): Record = cdData.record

    override fun getRecordSnapshot(): Record = cdData.record

    override fun onButtonClicked(actionButtonViewId: Int) {
        val activity = activity ?: return
        when (actionButtonViewId) {
            R.id.add_to_watchlist -> AddToWatchlistsBottomSheetDialogFragment.show(cdData.launchArgs.quoteItem, childFragmentManager)
            R.id.create_alert -> ContractDetails4Actions.openCreateAlert(cdData, activity)
            else -> logger().err(".onButtonClicked unknown button $actionButtonViewId")
        }
    }

    override fun isTradingAllowed(): Boolean = isTradable()

    override fun isTradable(): Boolean = !cdData.record.isTradeRestricted

    override fun hasLegsInfo(): Boolean = cdData.record.isCombo

    override fun canCloseCombo(): Boolean = hasLegsInfo() && !cdData.record.position().isNullOrEmpty()

    override fun isDataReady(): Boolean = cdData.record.contractDetails != null

    override fun shouldUpdateButtons(): Boolean = isDataReady()

    /** Nothing to trade: neither the contract nor legs (the case the legacy chart section hides its buttons for). */
    override fun isPanelHidden(): Boolean = !(isTradable() || hasLegsInfo())
}
