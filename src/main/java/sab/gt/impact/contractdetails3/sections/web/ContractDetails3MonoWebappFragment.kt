/*
 * Shows a contract-details web app for one widget of the current record. The fragment builds a
 * MonoWebappSubscription that holds that record, and its URL logic adds the record's widget id as
 * a "widgets" parameter to the URL the base logic composes. The section can be visible, and the
 * page loadable, only while the record has a widget id.
 */
package sab.gt.impact.contractdetails3.sections.web

import control.Record

import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic

import app.activity.contractdetails.ContractDetailsUrlLogic

import ssoserver.RestWebAppSsoParamsMgr

import utils.UrlParams

class ContractDetails3MonoWebappFragment : ContractDetailsWebappFragment<ContractDetails3MonoWebappFragment.MonoWebappSubscription>() {

    /**
     * Holds the record whose widgetId feeds both the URL and the loadable check.
     */
    class MonoWebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        params: WebAppParams?,
        val record: Record
    ) : ContractDetailsWebappSubscription(key, params) {

        override fun loggerName(): String = "ContractDetails3MonoWebappSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic = object : ContractDetailsUrlLogic(webAppParams, this) {
            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeUrl(authParams: RestWebAppSsoParamsMgr.SsoParams): StringBuilder =
                UrlParams.appendParam(super.composeUrl(authParams), "widgets", this@MonoWebappSubscription.record.widgetId)
        }

        override fun isLoadable(): Boolean = super.isLoadable() && record.widgetId != null
    }

    override fun loggerName(): String {
        return "ContractDetails3MonoWebappFragment"
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): MonoWebappSubscription {
        // A record must exist when the subscription is created; without one, this throws
        // IllegalStateException.
        return MonoWebappSubscription(key, params, record() ?: throw IllegalStateException("Record object is missed"))
    }

    override fun canBeVisible(): Boolean = record()?.widgetId != null
}
