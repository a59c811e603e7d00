package sab.gt.impact.welcome.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import sab.gt.activity.signup.TwsSignUpActivity

/**
 * Sign-up entry of the Impact welcome flow. The sign-up screen itself is the web sign-up activity
 * ([TwsSignUpActivity]); this opens it with the default sign-up type.
 */
object SignUpActivity {

    @JvmStatic
    fun createIntent(context: Context?): Intent = TwsSignUpActivity.createIntent(context, null)

    @JvmStatic
    fun start(activity: Activity) {
        activity.startActivity(createIntent(activity))
    }
}
