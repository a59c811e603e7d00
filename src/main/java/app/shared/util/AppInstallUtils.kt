/*
 * Detects which region-specific companion apps are installed and matches installed regions against
 * the SIM country. A package counts as installed when its launch intent passes
 * BaseUIUtil.canResolveIntent. packageMap ties each AuthRegion to its candidate package ids.
 * isAppInstalled checks only the default region, getInstalledProviders scans every region, and
 * findCurrentProvider picks the region whose code equals the SIM country from such a list. Package
 * queries go through the AppServices singleton.
 */
package app.shared.util

import android.util.Pair
import app.config.AppServices
import sab.gt.shared.auth.token.AuthRegion
import shared.app.DeviceInfo
import utils.BaseLogger
import utils.MessageUtils

@Suppress("SpellCheckingInspection")
abstract class AppInstallUtils {

    companion object {

        private val logger = BaseLogger("HsbcUtils.")

        /**
         * Also the fallback list when the default region has no entry in packageMap.
         */
        val packageNames = arrayOf("ae.hsbc.hsbcuae", "ae.hsbc.hsbcuae.cert", "ae.hsbc.hsbcuae.cert.release")

        val packageMap = mapOf(

            AuthRegion.uae to packageNames,
            AuthRegion.australia to arrayOf("au.com.hsbc.hsbcaustralia", "au.com.hsbc.hsbcaustralia.cert", "au.com.hsbc.hsbcaustralia.release")
        )

        /**
         * Checks whether any package of the default region can be launched.
         * @return whether such a package is installed.
         */
        @JvmStatic
        fun isAppInstalled(): Boolean {
            val software = AppServices.instance.services.packageManager
            // This local shadows the companion property; an unmapped default region falls back to
            // the first region's packages.
            val packageNames = packageMap[AuthRegion.defaultRegion] ?: packageNames
            for (pkg in packageNames) {
                val intent = software.getLaunchIntentForPackage(pkg)
                if (BaseUIUtil.canResolveIntent(intent)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun getInstalledProviders(): List<AuthRegion> {

            val software = AppServices.instance.services.packageManager
            // LinkedHashSet keeps packageMap's key order and adds each region at most once; the
            // set is then copied into an ArrayList for the return value.
            return LinkedHashSet<AuthRegion>().also { set ->

                for (regionCode in packageMap.keys) {
                    val packageNames = packageMap[regionCode] ?: continue
                    filterPackageNames@for (pkg in packageNames) {
                        val intent = software.getLaunchIntentForPackage(pkg)
                        if (BaseUIUtil.canResolveIntent(intent)) {
                            set.add(regionCode)
                            // One resolving package is enough for a region, so the rest of its
                            // packages are not queried.
                            break@filterPackageNames
                        }
                    }
                }

            }.let { ArrayList(it) }

        }

        /**
         * @return The country code paired with the first matching provider, or with null if none matches.
         */
        @JvmStatic
        fun findCurrentProvider(providers: List<AuthRegion>): Pair<String?, AuthRegion?> {

            var found: Pair<String?, AuthRegion?>? = null
            val simCountryCode = DeviceInfo.getSimCountryCode()
            if (simCountryCode != null) {
                for (region in providers) {
                    // The comparison ignores case, so a SIM code "xx" matches a region code "XX".
                    // The first match in list order wins.
                    if (MessageUtils.equalsIgnoreCaseSafe(region.regionCode, simCountryCode)) {
                        found = Pair(simCountryCode, region)
                        break
                    }
                }
            }
            // With no SIM code, the result is (null, null); with a SIM code but no matching
            // region, it is (code, null).
            return found ?: Pair(simCountryCode, null)

        }

    }

}
