package sab.gt.shared.auth.token

import app.auth.token.AuthCodeHolder
import app.compat.AndroidResources
import java.io.Serializable
import java.util.Objects
import res.StringIds2
import app.shared.persistent.AppConfig
import text.CoreUtils
import utils.BaseLogger
import utils.MessageUtils

/**
 * A region pairs the app-side code with the code sent to the backend and a provider code that
 * prefixes the environment name.
 */
class AuthRegion(
    val regionCode: String,
    val regionCodeBackend: String,
    private val providerCode: String,
    val displayName: String
) : Serializable {

    /**
     * Equality and hashCode both use regionCode alone, so two regions equal here hash the same.
     */
    override fun equals(other: Any?): Boolean =
        other is AuthRegion && CoreUtils.stringsEqual(regionCode, other.regionCode)

    override fun hashCode(): Int = Objects.hash(regionCode)

    val isNone: Boolean
        get() = this == none

    /**
     * @param sso  login type: true for SSO
     * @param prod server environment type: true for production
     */
    fun toEnvironmentCode(sso: Boolean, prod: Boolean): String {
        // UAE password login uses a fixed environment name without the sso/a2a suffix; UAE SSO
        // still goes through the format below.
        if (this == uae && !sso) {
            return if (prod) "hsbc-prod" else "hsbc-qa"
        }
        val envFormat = if (sso) {
            if (prod) "%s-prod-sso" else "%s-qa-sso"
        } else {
            if (prod) "%s-prod-a2a" else "%s-qa-a2a"
        }
        // For example australia with sso=false, prod=true gives "hsbc.au-prod-a2a".
        return String.format(envFormat, providerCode)
    }

    /** The region code (as AuthCodeHolder carries it). */
    fun region(): String = regionCode

    override fun toString(): String = "code:$regionCode, displayName:$displayName, provider:$providerCode"

    companion object {
        private val logger = BaseLogger("OauthDhRestAPI::provider")

        /**
         * Sentinel returned whenever no region matches; isNone compares against this instance
         * through equals, so any region with code "NONE" counts as none.
         */
        val none: AuthRegion = AuthRegion(
            "NONE", "", "",
            AndroidResources.getString(StringIds2.region_none)
        )
        val uae: AuthRegion = AuthRegion(
            "AE", "uae", "hsbc",
            AndroidResources.getString(StringIds2.region_uae)
        )
        val australia: AuthRegion =
            AuthRegion(
                "AU", "au", "hsbc.au",
                AndroidResources.getString(StringIds2.region_australia)
            )

        /**
         * Only these entries are searched by findRegion; the order decides which one wins if two
         * codes ever match.
         */
        @JvmField
        val regions: MutableList<AuthRegion> =
            arrayListOf(australia, uae)

        @JvmStatic
        fun getRegions(): List<AuthRegion> = regions

        @JvmStatic
        fun getAll(): List<AuthRegion> = regions

        /** The region used when none is stored and none can be detected (its apps are the fallback list of AppInstallUtils). */
        @JvmStatic
        fun getFallback(): AuthRegion = uae

        /**
         * Matching ignores case, so a session code "ae" resolves to uae. A null session or an
         * unknown code yields none, never null.
         */
        @JvmStatic
        fun findRegion(params: AuthCodeHolder?): AuthRegion {
            if (params != null) {
                val region = regions.firstOrNull {
                    MessageUtils.equalsIgnoreCaseSafe(it.regionCode, params.regionCode())
                }
                if (region != null) return region
            }
            return none
        }

        @JvmStatic
        fun getDefault(): AuthRegion {
            return findRegion(AuthCodeHolder(AppConfig.instance.oauthRegion()))
        }

        /** The stored region (AppConfig's auth region), none when unset or unknown. */
        @JvmStatic
        fun getInstance(): AuthRegion = getDefault()

        val defaultRegion: AuthRegion
            get() = getDefault()

        @JvmStatic
        fun findRegionSafe(params: AuthCodeHolder?): AuthRegion {
            if (params == null) {
                logger.err("findRegion params is NULL")
                return none
            }
            return findRegion(params)
        }
    }
}
