/*
 * Opens the sign-up flow in a Gen2 web view screen. createIntent stores a WebAppParams in the
 * intent, with its base URL built from the sign-up type and SSO authentication skipped.
 * createFragment then copies the activity's extras into TwsSignUpFragment's arguments, so the
 * fragment receives those parameters.
 */
package sab.gt.activity.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import app.shared.util.LinksUtils
import app.shared.web.WebAppParams

class TwsSignUpActivity : Gen2WebViewActivity()
{
    override fun createFragment(): Gen2WebViewFragment =
        TwsSignUpFragment().also {
            // The arguments are null when the intent has no extras.
            it.arguments = intent.extras
        }

    companion object
    {
        @JvmStatic
        fun startSignUp(activity: Activity, type: LinksUtils.TwsSignupType?) {
            activity.startActivity(createIntent(activity, type))
        }

        @JvmStatic
        fun startSignUpForResult(fragment: Fragment, type: LinksUtils.TwsSignupType?, requestCode: Int)
        {
            // requireContext throws if the fragment is not attached.
            fragment.startActivityForResult(createIntent(fragment.requireContext(), type), requestCode)
        }

        fun createIntent(context: Context?, type: LinksUtils.TwsSignupType?): Intent
        {
            return Intent(context, TwsSignUpActivity::class.java).also {
                it.putExtra("sab.gt.activity.webapp.url.data", WebAppParams().also { params ->
                    params.setBaseUrl(LinksUtils.buildSignupUrl(type))
                    params.setSkipSsoAuthentication(true)
                })
            }
        }
    }
}
