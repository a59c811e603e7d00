/*
 * Provides the base for fundamentals webapp sections, whose subscription shows a REST webapp and
 * reloads it when the sections editor closes. The subscription registers a local broadcast
 * receiver in onInitialize and removes it in release. The receiver refreshes only when the closed
 * editor's tab id matches this section's server code name. Its inner URL logic builds on the
 * contract details URL parameters. It adds a widgets list of visible sections, an optional
 * feedback feature flag, and a conid resolved from the record.
 */
package sab.gt.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import control.Record

import account.Account


import app.activity.contractdetails.ContractDetailsActUtils
import app.activity.contractdetails.ContractDetailsUrlLogic
import sab.gt.activity.contractdetails4.ContractDetailsSectionUtils
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.app.TwsApp
import app.shared.activity.base.BaseSubscription
import app.shared.util.MobileTool

import ssoserver.RestWebAppSsoParamsMgr

import text.CoreUtils

import utils.UrlParams

/**
 * The base Fragment class for the Fundamentals webapp sections.
 */
abstract class ContractDetails4FundamentalsWebappFragment : ContractDetails4BaseWebappFragment<ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription>() {
    /**
     * The base class for the Fundamentals webapp section subscriptions.
     */
    open class FundamentalsWebappSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic: ContractDetails4SectionFragLogic, compact: Boolean) : ContractDetails4BaseWebappFragment.ContractDetails4Subscription(key, sectionDescriptor, record, fragLogic, compact) {
        /**
         * Created once in init and reused, so register and unregister act on the same instance.
         */
        private val sectionsListChangedReceiver: BroadcastReceiver
        /**
         * The section's server code name, compared against the tab id carried by each
         * editor-closed broadcast.
         */
        private val serverCodeName: String

        /**
         * Register receiver for sections change broadcast.
         */
        fun registerSectionsListener() {
            // Uses the application context, so registration does not depend on an activity being
            // alive.
            val broadcastManager = LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
            broadcastManager.registerReceiver(sectionsListChangedReceiver, IntentFilter("SECTIONS_EDITOR_CLOSED"))
        }

        /**
         * Unregister receiver for sections change broadcast.
         */
        fun unregisterSectionsListener() {
            val broadcastManager = LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
            broadcastManager.unregisterReceiver(sectionsListChangedReceiver)
        }

        override fun loggerName(): String = "FundamentalsWebappSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic = SubscriptionUrlLogic()

        override fun onInitialize() {
            super.onInitialize()
            // Registration follows super.onInitialize so a broadcast cannot trigger refreshWebApp before
            // the subscription is set up.
            registerSectionsListener()
        }

        override fun release() {
            unregisterSectionsListener()
            super.release()
        }

        init {
            // Taken from fragLogic's descriptor, not from the sectionDescriptor constructor
            // argument.
            serverCodeName = fragLogic.sectionDescriptor.iServerCodeName()
            sectionsListChangedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Broadcasts arriving while the subscription is not subscribed are ignored.
                    if (intent != null && isSubscribed()) {
                        // Only react when the closed editor belongs to this section
                        val tabId = intent.getStringExtra("sab.gt.contractdetails4.tabId")

                        // For example, closing the editor for another tab leaves this webapp
                        // untouched, while a matching tab id reloads it.
                        if (CoreUtils.stringsEqual(tabId, serverCodeName)) {
                            refreshWebApp()
                        }
                    }
                }
            }
        }

        /**
         * Declared inner so it reads this subscription's webAppParams, account, record and
         * sectionDescriptor.
         */
        open inner class SubscriptionUrlLogic : ContractDetailsUrlLogic(webAppParams, this@FundamentalsWebappSubscription) {
            override fun getAccount(): Account {
                return account
            }

            override fun urlParamInjectMethod(): RestWebAppUrlLogic.UrlParamInjectMethod {
                // Extra parameters are appended to the URL through the APPEND inject method.
                return RestWebAppUrlLogic.UrlParamInjectMethod.APPEND
            }

            override fun allowsWidgetParams(): Boolean {
                return true
            }

            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun appendWidgetParams(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                // Starts from the parameters composed by the parent class and extends that
                // builder.
                var sb = super.appendWidgetParams(holder)
                val record = this@FundamentalsWebappSubscription.record
                val visibleSectionsCsv = ContractDetailsSectionUtils.visibleSectionsCsv(record, sectionDescriptor.iServerCodeName())
                val tool = MobileTool.FEEDBACK

                // The widgets value is a CSV of the sections visible in the record for this
                // section's server code name.
                sb = UrlParams.appendParam(sb, "widgets", visibleSectionsCsv)

                val name = tool.featureFlagId()

                // The flag is added only when the feedback tool has a feature flag id; its value
                // is whether the tool is supported.
                if (name != null) {
                    sb = UrlParams.appendParam(sb, name, tool.isSupported)
                }

                return sb
            }

            override fun getConid(): Int? =
                ContractDetailsActUtils.resolveConidEx(logger(), this@FundamentalsWebappSubscription.record, super.getConid(), isSectionFlagsEnabled)
        }
    }

    /**
     * Default factory producing the plain fundamentals subscription; subclasses override it to
     * return their own type.
     */
    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, compact: Boolean): FundamentalsWebappSubscription {
        return FundamentalsWebappSubscription(key, sectionDescriptor, record, fragLogic, compact)
    }

    /**
     * Returns true, so this section declares support for account changes.
     */
    override fun supportsAccountChange(): Boolean = true
}
