package impact.promo

import app.activity.webdriver.WebDrivenHost
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.activity.login.LanguageManager
import app.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import sab.gt.impact.promo.ImpactPromoWebAppType
import text.CoreUtils
import webdriver.RestWebAppType
import webdriver.WebViewUrlSpec

/**
 * Subscription for displaying a promo in its respective bottom sheet screen
 */
class ImpactPromoSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

  /**
   * setPromoType must run before init data is prepared, or reading m_type throws.
   */
  private lateinit var m_type: ImpactPromoWebAppType
  /**
   * Set once URL data arrives and cleared when the sheet is shown.
   */
  private val m_loading: AtomicBoolean = AtomicBoolean(false)
  /**
   * Set when a close request arrives while loading; it then waits until the sheet is shown instead of
   * dismissing at once.
   */
  private var m_dismissOnShown: AtomicBoolean = AtomicBoolean(false)

  /** The page is shown (loaded into the sheet's web view). */
  override fun onWebAppLoaded(url: String?) {
    super.onWebAppLoaded(url)
    m_loading.set(false)
    //check if we have something pending
    if (m_dismissOnShown.getAndSet(false)) {
      dismissPromoSheet()
    }
  }

  /** The page's URL data arrived (the web-driven base loads it). */
  override fun onWebAppAction(spec: WebViewUrlSpec): Boolean {
    m_loading.set(true)
    return super.onWebAppAction(spec)
  }

  override fun createUrlLogic(): RestWebAppUrlLogic {
    return ImpactPromoUrlLogic(this)
  }

  fun setPromoType(type: ImpactPromoWebAppType) {
    m_type = type
  }

  /**
   * The host must not be null; the loader always gets this subscription.
   */
  inner class ImpactPromoUrlLogic(host: WebDrivenHost?) : RestWebAppLoader(host!!, RestWebAppType.IMPACT_LENS) {
    override fun applyInitData(initData: WebAppParams): WebAppParams {
      val params = super.applyInitData(initData)
      val url = params.baseUrl!!
      // The promo path is appended only when missing, so preparing again does not add it twice.
      if (!url.contains(m_type.urlPath)) {
        params.setBaseUrl(url + m_type.urlPath)
      }
      return params
    }

    // No RestWebAppUrlLogic hook reads this; it is this page's own value.
    val loginKey: String
      get() {
        val localePair = LanguageManager.getLanguageDisplayPair()
        val macroCode = localePair.second
        val locale = localePair.first
        // A single code is sent when locale and macro code match, otherwise both as
        // "locale,macro".
        return if (CoreUtils.stringsEqual(macroCode, locale)) locale!! else "$locale,$macroCode"
      }
  }

  override fun processUrl(rawMessage: JSONObject, url: String?): String? {
    if (PROMO_CLOSE == url) {
      // While the page is loading the dismiss is left to the shown listener, so the sheet is not
      // dismissed before it is shown.
      if (m_loading.get()) {
        m_dismissOnShown.set(true)
      } else {
        dismissPromoSheet()
      }
      return null
    } else {
      return super.processUrl(rawMessage, url)
    }
  }

  fun dismissPromoSheet() {
    val ah = activityHost
    val f = ah?.fragment
    val parentFragment = if (ah != null && f != null) f.parentFragment else null

    // Only a parent that is a bottom sheet dialog is dismissed; with no host or fragment nothing
    // happens.
    if (parentFragment is BottomSheetDialogFragment) {
      parentFragment.dismiss()
    }
  }

  companion object {
    private const val PROMO_CLOSE = "close_promo"
  }
}
