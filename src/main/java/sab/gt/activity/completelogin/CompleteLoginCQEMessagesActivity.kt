/*
 * Launches a web screen that shows CQE login messages. startActivity packs the URL and the CQE SSO
 * type into WebAppParams, starts the activity and records the launch time in user storage. The
 * activity hands its intent extras to its fragment, hides the navigation menu and asks CqeManager
 * for pending tasks when it finishes.
 */
package sab.gt.activity.completelogin

import android.content.Context
import android.content.Intent
import app.net.CqeManager
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import sab.gt.app.TwsApp
import app.shared.persistent.UserPersistentStorage
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr

/**
 * The starter for the CompleteLoginCQEMessages web app.
 */
class CompleteLoginCQEMessagesActivity : Gen2WebViewActivity() {
  override fun createFragment(): Gen2WebViewFragment {
    // The whole extras bundle, including the WebAppParams, becomes the fragment's arguments.
    return CompleteLoginCQEMessagesFragment().also {
      it.arguments = intent.extras
    }
  }

  override fun allowShowNavMenu(): Boolean {
    // Hide the main navigation menu button on this screen.
    return false
  }

  override fun onFinish() {
    CqeManager.requestPendingTasks(TwsApp.getInstance().getApplicationContext())
  }

  companion object {
    /**
     * @param context the context from which the activity is launched
     */
    @JvmStatic
    fun startActivity(context: Context, loginMsgUrl: String) {
      val webAppParams = WebAppParams()
          .setBaseUrl(loginMsgUrl)
          .setSsoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE)
      val intent = Intent(context, CompleteLoginCQEMessagesActivity::class.java)
      intent.putExtra("sab.gt.activity.webapp.url.data", webAppParams)
      intent.putExtra("sab.gt.activity.transparent", true)
      context.startActivity(intent)
      // The timestamp is written right after the start request; if there is no user storage, the
      // safe call skips it.
      UserPersistentStorage.getInstance()?.setLastShownCqeLoginMessages(System.currentTimeMillis())
    }
  }
}
