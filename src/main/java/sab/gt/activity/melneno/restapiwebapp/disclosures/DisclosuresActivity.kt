/*
 * Builds the launch intent for a REST web-app screen titled with the disclosure string, and at
 * start-up hands the whole intent extras bundle to its fragment as arguments.
 */
package sab.gt.activity.melneno.restapiwebapp.disclosures

import android.content.Context
import android.content.Intent
import app.compat.AndroidResources
import app.shared.web.WebAppParams
import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity
import sab.gt.app.R

class DisclosuresActivity : RestWebAppActivity<DisclosuresFragment>() {
    override fun createFragment(): DisclosuresFragment {
        val fragment = DisclosuresFragment()
        // All extras, including the params under the url-data key, become the fragment arguments;
        // a null intent leaves them null.
        fragment.arguments = intent?.extras
        return fragment
    }

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, relUrl: String?, extraParams: String?): Intent {
            val intent = Intent(context, DisclosuresActivity::class.java)
            val params = WebAppParams()
            params.setTitle(AndroidResources.getString(R.string.DISCLOSURE))
            // Null or blank values are skipped, leaving WebAppParams at its own defaults.
            if (!relUrl.isNullOrBlank()) {
                params.setRelUrl(relUrl)
            }
            if (!extraParams.isNullOrBlank()) {
                params.setExtraParamsFormatted(extraParams)
            }
            intent.putExtra("sab.gt.activity.webapp.url.data", params)
            return intent
        }
    }

}
