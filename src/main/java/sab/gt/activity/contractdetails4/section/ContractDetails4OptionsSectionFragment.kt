/*
 * Hosts the options combo web app as one carousel section of the contract details screen. The
 * section logic is built in onAttach and cleared in onDestroy, and the subscription registers
 * itself with that logic's subscription manager when it is created. A back press that the web app
 * passes to handleBack sets a flag, and the fragment's onBackPressed then clears the flag and
 * returns false without asking the web app again. The disclaimer is hidden while the legacy option
 * chains setting is on.
 */
package sab.gt.activity.contractdetails4.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.combo.webapp.ComboSubscription
import app.activity.base.BaseActivity
import sab.gt.activity.combo.webapp.WebAppComboFragment
import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.app.R
import sab.gt.app.TwsApp
import app.shared.activity.base.BaseSubscription
import app.trader.shared.options.OptionsUtils
import app.shared.persistent.AppConfig

class ContractDetails4OptionsSectionFragment :
        WebAppComboFragment<ContractDetails4OptionsSectionFragment.OptionsSubscription>(),
        ContractDetails4Fragment {

    class OptionsSubscription(
            key : BaseSubscription.SubscriptionKey,
            fragLogic : ContractDetails4SectionFragLogic,
            webappData: OptionsUtils.ComboStartupOptions
    ) : ComboSubscription(key, webappData)
    {
        init {
            // With no subscription manager the subscription still works but is not registered;
            // only an error is logged.
            fragLogic.subscriptionManager?.registerSubscription(this, fragLogic.carouselIndex)
                    ?: logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }

        /**
         * Set by handleBack and cleared by the fragment's onBackPressed.
         */
        var backPressedHandled = false

        override fun handleBack(activity: BaseActivity<*>) {
            backPressedHandled = true
            activity.onBackPressed()
        }

        override fun loggerName() = "OptionSectionRestWebappSubscription"
        override fun needsDisclaimer(): Boolean = !AppConfig.instance.showLegacyOptionChains && super.needsDisclaimer()

        /**
         * Asks listeners for more room through a local broadcast; it returns null as its result.
         */
        override fun maximizeContent(): String? {
            val intent = Intent("MAXIMIZE_SPACE_FOR_CONTENT")
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
                    .sendBroadcast(intent)
            return null
        }
    }

    var fragLogic : ContractDetails4SectionFragLogic? = null

    override fun onAttach(context: Context) {
        // fragmentLogic() throws until this field is set, so it is created before super.onAttach
        // and before any later lifecycle step that builds the subscription.
        this.fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_nestedscroll_webview_notify

    override fun createSubscriptionKeyImpl(className: String, parentKey: BaseSubscription.SubscriptionKey?, instanceIndex: Int): BaseSubscription.SubscriptionKey {
        // Adding conidExchange to the class name gives each contract and exchange its own
        // subscription key.
        return super.createSubscriptionKeyImpl( "${className}_${fragmentLogic().conidExchange}", parentKey, instanceIndex);
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic
                ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun createSubscriptionInstance(key : BaseSubscription.SubscriptionKey,
                                            args : Bundle) : OptionsSubscription
    {
        return OptionsSubscription(key, fragmentLogic(), webappStartParams(args))
    }

    override fun onCreateGuarded(savedInstanceState : Bundle?)
    {
        super.onCreateGuarded(savedInstanceState)
        val sub = getOrCreateSubscription()
        // Only on a fresh start and only if a page is already loaded: a subscription found again
        // may still show old data, so it loads again.
        if(savedInstanceState == null && sub.isWebAppReady()){
            sub.reload()
        }
    }

    override fun onDestroy() {
        // After this, fragmentLogic() throws, while the calls made through fragLogic? do nothing.
        fragLogic?.clearFragment()
        fragLogic = null
        super.onDestroy()
    }

    override fun onBackPressed(): Boolean {
        // The back press came from the web app itself, so it is let through to the activity this
        // once.
        if(subscription?.backPressedHandled == true){
            subscription?.backPressedHandled = false
            return false
        }
        // Names WebAppComboFragment's version explicitly, since the class also implements
        // ContractDetails4Fragment.
        return super<WebAppComboFragment>.onBackPressed()
    }

    override fun showDisclaimer() = !AppConfig.instance.showLegacyOptionChains && super.showDisclaimer()

    override fun onDestroyViewGuarded() {
        fragLogic?.unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    override fun notifyRefresh(): Boolean = true

    override fun onTabRefresh() {
        val sub = subscription
        // A page loaded before may show stale data: it loads again.
        if (sub != null && sub.isWebAppReady()) {
            sub.reload()
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Runs after super so that the root view is fully set up first.
        fragLogic?.bindRootView(view)
    }

    override fun subscriptionManager(): SubscriptionRegistry?
    {
        return fragmentLogic().subscriptionManager
    }

    override fun loggerName() = "ContractDetails4OptionsSectionFragment"
}
