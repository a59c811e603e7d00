package sab.gt.impact.cynefen

import android.os.Bundle
import app.shared.util.WebHtmlUtil
import app.shared.web.WebAppParams
import sab.gt.impact.lens.ImpactContainerForWebAppWithAccountSelector
import text.CoreUtils

/**
 * Hosts a single carbon offsets web app child, built from this fragment's own arguments.
 */
class CyneFenContainerFragment :
    ImpactContainerForWebAppWithAccountSelector<CyneFenWebAppFragment>() {

    override fun createChildWebAppFragment(): CyneFenWebAppFragment =
        CyneFenWebAppFragment.getInstance(arguments)

    companion object {

        /**
         * Checks the web app URL data found in the given arguments.
         *
         * @param bundleArgs bundle arguments to inspect for relUrlPath reference
         * @return true if the URL data has no relative URL.
         */
        fun isAvailableFor(bundleArgs: Bundle?): Boolean {
            val urlData: WebAppParams? = WebHtmlUtil.getWebAppUrlData(bundleArgs)
            // Null bundle or missing URL data counts as empty, so it returns true.
            return CoreUtils.isEmpty(urlData?.getRelUrl())
        }
    }
}
