/*
 * Hosts the currency converter workflow as a single-fragment activity and owns the
 * ImpactCurrencyConverterSubscription that its fragments share. The intent's fx_from extra decides
 * the starting fragment. After that, loadWorkflowElementFragment swaps in the To selector, the
 * From selector, the converter or the post-trade screen according to the subscription's state.
 * When the subscription asks for a pair, two CurrencyPairRefresher callbacks apply a currency
 * symbol passed in the intent to either the To or the From side, and a separate data listener
 * refreshes the current fragment. ToolbarSheetController drives the toolbar sheets through the
 * lifecycle, and the preview bottom sheet is reached through the current fragment's child fragment
 * manager.
 */
package sab.gt.impact.converter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import control.Control
import app.currency.CashBalance
import impact.state.OrderPreviewRequest
import app.activity.base.BaseActivity
import app.activity.base.BaseFragmentActivity
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.util.BaseUIUtil
import text.Logger
import utils.PrivacyModeSnackbar

class ImpactCurrencyConverterActivity : BaseSingleFragmentActivity<ImpactConverterBaseFragment>(), ToolbarSheetController.ToolbarHost {
  
  // attributes
  private val logic = ToolbarSheetController(this)
  /**
   * Cached subscription; read it through getSubscription, which fills it on first use.
   */
  private var m_subscription: ImpactCurrencyConverterSubscription? = null
  
  private val m_currencyPairListenerForTo = object: CurrencyPairRefresher(this) {
    override fun parseCurrency(s: String?): CashBalance? = CashBalance.findBySymbol(s, getSubscription().toCurrenciesSupported())
    
    // With no fx_from extra this is false, as is the From refresher's check, so neither side
    // applies a symbol; with fx_from=false only this To refresher applies it.
    override fun isFromPair(): Boolean = !intent.getBooleanExtra("sab.gt.converter.fx_from", true)
    
    override fun currentFragment(): ImpactConverterBaseFragment? = fragment()
    
    override fun currentIntent(): Intent = intent
    
    override fun applyCurrency(currency: CashBalance?) {
      getSubscription().setToCurrency(currency)
    }
    
  }
  
  private val m_currencyPairListenerForFrom = object: CurrencyPairRefresher(this) {
    override fun parseCurrency(s: String?): CashBalance? = CashBalance.findBySymbol(s, getSubscription().fromCurrenciesSupported())
    
    // True only when the intent carries fx_from=true, in which case the symbol becomes the source
    // currency.
    override fun isFromPair(): Boolean = intent.getBooleanExtra("sab.gt.converter.fx_from", false)
    
    override fun currentFragment(): ImpactConverterBaseFragment? = fragment()
    
    override fun currentIntent(): Intent = intent
    
    override fun applyCurrency(currency: CashBalance?) {
      getSubscription().setFromCurrency(currency)
    }
    
  }
  
  /**
   * Any pair data change re-reads data in whichever fragment is shown; nothing happens when no
   * fragment is attached.
   */
  private val m_currencyPairDataListener = ImpactCurrencyConverterSubscription.CurrencyPairDataListener {
    fragment()?.refreshData()
  }
  
  // methods
  override fun activity(): ImpactCurrencyConverterActivity = this
  
  override fun allowShowNavMenu() = false
  
  override fun clearToolbarToolViews() {
    // do nothing
  }
  
  fun closePositionMode() = false
  
  override fun createFragment(): ImpactConverterBaseFragment {
    // Defaults to true, so without extras the To selector opens first. getStartIntent sets this
    // extra only alongside a symbol: isFrom=false opens the From selector while the symbol fills
    // the To side, and isFrom=true does the reverse.
    val fromCurrencyExists = intent.getBooleanExtra("sab.gt.converter.fx_from", true)
    return if (!fromCurrencyExists) ImpactConverterFromFragment() else ImpactConverterToFragment()
  }
  
  override fun customTitleLayoutId() = when {
    Control.instance().features().isCollapsibleToolbarEnabled() -> R.layout.window_title_impact_simple_collapsible_noprivacy
    else -> R.layout.impact_window_title_account_chooser_no_privacy
  }
  
  override fun enableImpactTradeLaunchpad() = false
  
  override fun getSubscription(): ImpactCurrencyConverterSubscription {
    // Prefers a subscription found by locateSubscription, cast to the converter type, and creates
    // a new one under a fresh key only when none is found. The result is cached, so later calls
    // return the same instance.
    if (m_subscription == null) {
      val subscription = locateSubscription()
      if (subscription != null)
        m_subscription = subscription as ImpactCurrencyConverterSubscription
    }
    // no subscription could be located, so we create one so we can continue
    if (m_subscription == null)
      m_subscription = ImpactCurrencyConverterSubscription(createSubscriptionKey())
    return m_subscription!!
  }
  
  override fun logger(): Logger = super.logger()
  
  override fun onCreateDialog(id: Int): Dialog? {
    return when (id) {
      // The subscription builds both dialogs; until getSubscription has filled m_subscription,
      // these ids yield null.
      13 ->  m_subscription?.createWarningDialog()
      16 ->  m_subscription?.createErrorDialog()
      else -> super.onCreateDialog(id)
    }
  }
  
  override fun onCreateGuarded(savedInstance: Bundle?) {
    // Set ahead of super.onCreateGuarded so the IMPACT container type is already in place when the
    // base setup runs.
    setRootContainerType(BaseActivity.ContainerType.IMPACT)
    super.onCreateGuarded(savedInstance)
    BaseUIUtil.setHeaderText(findViewById<TextView>(R.id.watermark_text))
  
    // Restores the toolbar sheet controller from the saved bundle, which is null on a first
    // launch.
    logic.restoreState(savedInstance)
  }
  
  override fun onDestroyGuarded() {
    logic.onStop()
    super.onDestroyGuarded()
  }
  
  override fun onNavMenuClick(view: View?) {
    onBackPressed()
  }
  
  override fun onPause() {
    super.onPause()
    logic.onDestroy()
  }
  
  override fun onResumeGuarded() {
    super.onResumeGuarded()
  
    logic.showDefaultSheets()
  
    val fragment = supportFragmentManager.findFragmentByTag("AccountBottomSheetDialogFragment")
    val snackbar = PrivacyModeSnackbar()
    // The privacy snackbar anchors to the account bottom sheet's container when that sheet is
    // present and has a view, and otherwise to the activity's coordinator layout.
    val view = fragment?.view?.findViewById<View>(R.id.impact_acc_dialog_container)
               ?: contentView().findViewById<View>(R.id.coordinator)
    snackbar.showForActivityWithCallback(this, view)
  }
  
  override fun setupHeader() {
    // Does nothing until a fragment is attached; the title comes from that fragment, and the
    // collapsible toolbar feature decides whether the fragment's toolbar behaviour is used.
    fragment()?.let { fragment ->
      title = fragment.title()
      if (Control.instance().features().isCollapsibleToolbarEnabled()) {
        setBehaviors(fragment.toolbarBehavior(), true, fragment.toolbarExpanded())
      } else { // fallback to simple center view
        setBehaviors(BaseFragmentActivity.ToolbarBehavior.NONE, true, null)
      }
    }
  }
  
  fun accountChanged() {
    clearFragmentBackStack()
  }
  
  fun hideAccountSelector() {
    logic.refreshSheets()
  }
  
  override fun supportsTheming() = true
  
  // switches to the fragment of the current workflow step
  fun loadWorkflowElementFragment() {
    // Posted to the UI thread so callers on any thread can use it. The checks run in a fixed
    // order: a loaded result wins, then a missing To currency, then a missing From currency. For
    // example, with To set and From null, the From selector is shown.
    runOnUiThread {
      if (getSubscription().isLoaded())
        loadPostTradeFragment()
      else if (getSubscription().toCurrency() == null)
        loadToFragment()
      else if (getSubscription().fromCurrency() == null)
        loadFromFragment()
      else
        loadConverterFragment()
    }
  }
  
  // load from fragment
  private fun loadFromFragment() {
    val curFrag = fragment()
    // Each loader skips the switch when the current fragment already has the target type, so
    // repeated calls do not push the same screen again.
    if (curFrag?.type() != ImpactConverterBaseFragment.Type.FROM) {
      val bundle: Bundle? = null //there are no arguments currently, so we can just pass null
      changeFragment(ImpactConverterFromFragment::class.java, bundle, true)
    }
  }
  
  private fun loadConverterFragment() {
    val curFrag = fragment()
    // if the current fragment is not the converter, switch to a new converter fragment
    if (curFrag?.type() != ImpactConverterBaseFragment.Type.CONVERT) {
      // prepareConversion runs before the converter fragment is created, and only when actually
      // switching to it.
      m_subscription?.prepareConversion()
      val bundle: Bundle? = null//there are no arguments currently, so we can just pass null
      changeFragment(ImpactConverterFragment::class.java, bundle, true)
    }
  }
  
  // load post trade fragment
  private fun loadPostTradeFragment() {
    val curFrag = fragment()
    if (curFrag?.type() != ImpactConverterBaseFragment.Type.POST) {
      val bundle: Bundle? = null
      clearFragmentBackStack() // reset the back stack so we can't go back from post trade
      // This loader passes false where the other loaders pass true, in line with the back stack
      // just being cleared.
      changeFragment(ImpactConverterPostTradeFragment::class.java, bundle, false)
    }
  }
  
  // load to fragment
  private fun loadToFragment() {
    val currentFragment = fragment()
    if (currentFragment?.type() != ImpactConverterBaseFragment.Type.TO) {
      changeFragment(ImpactConverterToFragment::class.java, null, true)
    }
  }
  
  fun currencyPairDataListener() = m_currencyPairDataListener
  
  fun currencyPairListenerForFrom(): CurrencyPairRefresher = m_currencyPairListenerForFrom
  
  fun currencyPairListenerForTo(): CurrencyPairRefresher = m_currencyPairListenerForTo
  
  fun showPreviewBottomSheet(response: OrderPreviewRequest.OrderPreviewResponse?) {
    // Looks up the preview sheet by its tag in the current fragment's child fragment manager; if
    // no sheet with that tag is found there, the response is dropped.
    fragment()?.let {
      (it.childFragmentManager.findFragmentByTag("sab.gt.impact.converter.ImpactConverterPreviewBottomSheetDialog")
          as ImpactConverterPreviewBottomSheetDialog?)?.updatePreview(response)
    }
  }
  
  fun showPreviewBottomSheetError(msg: String?) {
    // Uses the same lookup as showPreviewBottomSheet; the failure message is dropped when no
    // preview sheet is found.
    fragment()?.let {
      (it.childFragmentManager.findFragmentByTag("sab.gt.impact.converter.ImpactConverterPreviewBottomSheetDialog")
          as ImpactConverterPreviewBottomSheetDialog?)?.previewFailed(msg)
    }
  }

  // classes
  abstract class CurrencyPairRefresher(m_activity: Activity): ImpactCurrencyConverterSubscription.CurrencyPairCallback {
    protected val activity = m_activity
  
    abstract fun parseCurrency(s: String?): CashBalance?
    
    abstract fun isFromPair(): Boolean
    
    abstract fun currentFragment(): ImpactConverterBaseFragment?
    
    abstract fun currentIntent(): Intent
    
    abstract fun applyCurrency(currency: CashBalance?)
    
    /**
     * Subscription callback, moved onto the UI thread. On the side that takes the intent symbol, a
     * missing symbol only refreshes, and a symbol found by parseCurrency is applied and then
     * refreshed. A symbol absent from the supported list changes nothing and triggers no refresh.
     * The other side always just refreshes.
     */
    override fun onPairRequested() = activity.runOnUiThread {
      if (isFromPair()) {
        val sym = currentIntent().extras?.getString("sab.gt.converter.fx_currency")
        val ccy = parseCurrency(sym)
        when (sym) {
          null -> currentFragment()?.refreshData()
          else -> {
            if (ccy != null) {
              applyCurrency(ccy)
              currentFragment()?.refreshData()
            }
          }
        }
      } else {
        currentFragment()?.refreshData()
      }
    }
    
  }
  
  companion object {
    
    // methods
    @JvmStatic
    fun getStartIntent(context: Context, symbol: String?, isFrom: Boolean): Intent {
      val intent = Intent(context, ImpactCurrencyConverterActivity::class.java)
      // Without a symbol neither extra is written, so isFrom is ignored and the activity opens on
      // the To selector.
      if (symbol != null) {
        intent.putExtra("sab.gt.converter.fx_currency", symbol)
        intent.putExtra("sab.gt.converter.fx_from", isFrom)
      }
      return intent
    }
    
    // the intent is started only when a context is handed over
    @JvmStatic
    @JvmOverloads
    fun startActivity(activity: FragmentActivity, symbol: String? = null, isFrom: Boolean = false) {
      RoRwSwitchLogic.startIfAuthorized(activity) { context ->
        if (context is Context) {
          activity.startActivity(getStartIntent(context, symbol, isFrom))
        }
      }
    }
    
  }
  
}
