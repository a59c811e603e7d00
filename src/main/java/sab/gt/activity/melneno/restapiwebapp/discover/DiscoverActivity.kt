package sab.gt.activity.melneno.restapiwebapp.discover

import android.content.Context
import android.content.Intent
import app.shared.web.WebAppParams
import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity
import sab.gt.app.R

/**
 * Activity for launching DiscoverFragment
 */
class DiscoverActivity : RestWebAppActivity<DiscoverFragment>() {

    companion object {
        private const val FRAGMENT_ARGS = "DiscoverActivity.fragmentArgs"

        /**
         * Creates an intent to start the DiscoverActivity
         *
         * @param context The context
         * @param containerId The container ID passed to the fragment
         * @return Intent with proper configuration
         */
        @JvmStatic
        fun buildIntent(context: Context, containerId: String?): Intent {
            val intent = Intent(context, DiscoverActivity::class.java)
            // The flag is stored as the string "true", not as a boolean extra.
            intent.putExtra("no_collapse", "true")

            val webAppParams = WebAppParams().setTitle(context.getString(R.string.NAVMENU_DISCOVER))
            intent.putExtra("sab.gt.activity.webapp.url.data", webAppParams)

            // The container id is wrapped in its own bundle so createFragment can hand it over
            // unchanged as the fragment arguments.
            val fragmentArgs = DiscoverFragment.createArguments(containerId)
            intent.putExtra(FRAGMENT_ARGS, fragmentArgs)

            return intent
        }
    }

    override fun createFragment(): DiscoverFragment {
        val fragment = DiscoverFragment()
        // Only the nested bundle from buildIntent reaches the fragment, not the other intent
        // extras; an intent built elsewhere without it leaves the arguments null.
        val fragmentArgs = intent.getBundleExtra(FRAGMENT_ARGS)
        fragment.arguments = fragmentArgs
        return fragment
    }
}
