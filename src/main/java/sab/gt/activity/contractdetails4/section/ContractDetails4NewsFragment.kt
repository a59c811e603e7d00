/*
 * Shows a contract's news list in a web app inside a nested scroll view, and asks the page for
 * more items when the user reaches the bottom. NewsSubscription loads the page through
 * InfScrollUrlLogic, which adds the infScroll flag to the URL. The fragment keeps a lock that
 * blocks a "bottom_reached" message until the web app reports a page height that has grown by at
 * least MIN_HEIGHT_DELTA. A scroll near the bottom or an upward fling then sends one message and
 * locks again, so each growth of the page allows at most one request.
 */
package sab.gt.activity.contractdetails4.section

import account.Account
import android.os.Bundle
import android.view.View
import control.Record
import newsweb.NewsWebAppSubscription
import org.json.JSONException
import org.json.JSONObject
import app.activity.contractdetails.ContractDetailsActUtils
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.ui.FlingInterceptNestedScrollView
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import utils.intOrDefault

class ContractDetails4NewsFragment
    : ContractDetails4BaseWebappFragment<ContractDetails4NewsFragment.NewsSubscription>() {

    companion object {
        const val INF_SCROLL_PARAM = "infScroll"
        const val NEWS_URL_PATH_SEGMENT = "contractNewsList/{conid}"
        const val MIN_HEIGHT_DELTA = 50
        const val BOTTOM_REACHED_SCROLL_DELTA = 0.5
    }

    open class NewsSubscription(
            key: BaseSubscription.SubscriptionKey,
            sectionDescriptor : ContractDetails4SectionDescriptor,
            record : Record,
            fragLogic : ContractDetails4SectionFragLogic,
            forwardRender : Boolean
    ) : ContractDetails4BaseWebappFragment.ContractDetails4Subscription(key, sectionDescriptor, record, fragLogic, forwardRender)
    {

        /**
         * URL logic for the news page. It takes the account from the enclosing subscription and
         * never reuses an earlier session.
         */
        inner class InfScrollUrlLogic(
                initData: WebAppParams
        ) : NewsWebAppSubscription.SearchableNewsSubscription(this@NewsSubscription, initData) {
            override fun buildUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                return UrlParams.appendParam(super.buildUrl(holder), INF_SCROLL_PARAM, "1")
            }

            override fun getAccount() : Account
            {
                return this@NewsSubscription.getAccount()
            }
            /**
             * REPLACE is the inject method this logic hands to RestWebAppUrlLogic for its URL
             * parameters.
             */
            override fun urlParamInjectMethod(): RestWebAppUrlLogic.UrlParamInjectMethod {
                return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE
            }

            /**
             * The conid comes from ContractDetailsActUtils, using the record, its conid and the
             * subscription's section flags setting.
             */
            override fun getConid(): Int? {
                val record = this@NewsSubscription.record
                return ContractDetailsActUtils.resolveConidEx(this@NewsSubscription.logger(), record, record.conid,
                        this@NewsSubscription.isSectionFlagsEnabled)
            }

            override fun shouldReuseSession(): Boolean {
                return false
            }
        }

        override fun createUrlLogic() : RestWebAppUrlLogic{
            var params = webAppParams
            // Without caller parameters a fresh WebAppParams is used; caller parameters are
            // changed in place.
            if(params == null) params = WebAppParams()
            // A relUrl set by the caller is kept; otherwise the news path with its {conid}
            // placeholder is used.
            params.relUrl = params.relUrl ?: NEWS_URL_PATH_SEGMENT
            return InfScrollUrlLogic(params)
        }

        /**
         * Sends {"action":"bottom_reached"} to the page; if the JSON can't be built, the error is
         * logged and nothing is sent.
         */
        fun notifyBottomReached()
        {
            try {
                val actionObj = JSONObject()
                actionObj.put("action", "bottom_reached")
                sendToWebApp(actionObj.toString())
            }
            catch (e : JSONException){
                logger().err(".onBottomReached JSON compose message error " + e.message)
            }
        }
    }

    private var nestedScrollView: FlingInterceptNestedScrollView? = null
    // Height of the web view when the lock was last released; it only grows.
    private var webViewHeight = 0
    // Starts locked, so nothing is sent until the web app first reports a height of at least
    // MIN_HEIGHT_DELTA.
    private var bottomReachedMessageLock = true

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        nestedScrollView = view.findViewById<FlingInterceptNestedScrollView>(R.id.scroll)
        nestedScrollView?.setOnFlingListener( object: FlingInterceptNestedScrollView.FlingListener {
            override fun onFling(velocityY: Int) {
                // swipe up
                if(velocityY > 0 && !bottomReachedMessageLock){
                    bottomReachedMessageLock = true
                    subscription?.notifyBottomReached()
                }
            }
        } )

        // Worked example: view height 1000, scrollY 2600 gives bottomY 3600; a web view 4000 high
        // leaves 400, which is under 1000 * 0.5 = 500, so the request is sent.
        nestedScrollView?.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val bottomY = scrollY + v.measuredHeight
            // This local value is the web view's layout height, not the height field above, and it
            // is null when there is no web view.
            val webViewHeight = webView()?.layoutParams?.height

            if(webViewHeight != null && !bottomReachedMessageLock
                    && webViewHeight > 0
                    && webViewHeight - bottomY < v.measuredHeight * BOTTOM_REACHED_SCROLL_DELTA){
                // user is trying to continue scroll => expand webView by infinite scroll component
                bottomReachedMessageLock = true
                subscription?.notifyBottomReached()
            }
        })
    }

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor {
        return object : WebAppProcessor(this) {
            override fun getProcessorName() = "CD4NewsWebAppProcessor"

            /**
             * Worked example: stored height 1200, reported 1240, a gap of 40 under 50, so the lock
             * stays; a report of 1260 stores 1260 and releases the lock. The height falls back to
             * 0 when none is given.
             */
            override fun updateUi(height: Int?) {
                super.updateUi(height)
                val newHeight = height.intOrDefault(0)
                if(newHeight - webViewHeight >= MIN_HEIGHT_DELTA){
                    webViewHeight = newHeight
                    bottomReachedMessageLock = false
                }
            }
        }
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, forwardRender: Boolean): NewsSubscription {
        return NewsSubscription(key, sectionDescriptor, record, fragLogic, forwardRender)
    }

    override fun loggerName() = "ContractDetails4NewsFragment"
}
