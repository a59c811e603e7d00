/*
 * Works out the user's authentication region from the token loaded in the current session, caches
 * it, and answers feature checks against it. getCurrentToken loads the region on first use, and
 * clearToken drops the cache so the next check reads the session again. Financial access and
 * outbound sending are granted only when the region is AuthRegion.none and the user holds the
 * matching access rights.
 */
package shared.app

import app.auth.token.AuthCodeHolder
import com.connection.auth2.LoadedTokenData
import control.AllowedFeatures
import sab.gt.shared.auth.token.AuthRegion
import app.shared.util.OrderPolicy
import text.CoreUtils
import uar.UserAccessRight
import app.uar.UarDataManager
import utils.BaseLogger
import utils.DebugSettings

object FeatureManager {

    fun getRegionLabel(): String {
        // When the region has a display name, the label is the disclaimer followed by that name in
        // parentheses; otherwise it is the disclaimer alone.
        val baseLabel = OrderPolicy.getCompanyDisclaimer()
        return this.getCurrentToken()?.displayName?.run {
            "$baseLabel ($this)"
        } ?: baseLabel
    }

    fun getCurrentToken(): AuthRegion {
        return this.cachedToken ?: this.loadToken()
    }

    fun canAccessFinancial(): Boolean {
        return this.getCurrentToken() == AuthRegion.none && (UarDataManager.hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND) || UarDataManager.hasAccessRight(
            UserAccessRight.FINANCIAL_INBOUND
        ))
    }

    fun isPrimaryToken(): Boolean {
        return this.getCurrentToken() == AuthRegion.none
    }

    fun isSecondaryToken(): Boolean {
        return this.getCurrentToken() != AuthRegion.none
    }

    fun canSendOutbound(): Boolean {
        return this.getCurrentToken() == AuthRegion.none && UarDataManager.hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND)
    }

    fun clearToken() {
        this.cachedToken = null
    }

    fun loadToken(): AuthRegion {
        val loadedTokenData: LoadedTokenData? = BaseClient.getInstance().userSession?.user?.loadedTokens?.softOrZenithToken
        var region = loadedTokenData?.region
        // The impact-account fallback applies only in debug builds when the token carries no
        // region.
        if (CoreUtils.isEmpty(region) && DebugSettings.getInstance().isEnabled()) {
            // Without a known region, debug builds of impact accounts use the Australian region
            if (AllowedFeatures.isImpactAccount()) {
                region = AuthRegion.australia.regionCode
            }
        }
        val authRegion = AuthRegion.findRegion(AuthCodeHolder(region))
        logger.log("setRegion:: $authRegion", true)
        // Cached whatever region was found, so later calls skip the session lookup until
        // clearToken.
        this.cachedToken = authRegion
        return authRegion
    }

    private val logger = BaseLogger("RegionFeatureManager:")

    private var cachedToken: AuthRegion? = null
}
