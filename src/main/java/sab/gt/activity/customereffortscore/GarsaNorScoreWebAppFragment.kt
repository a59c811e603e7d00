/*
 * Runs the survey as a REST SSO web app inside the bottom-sheet container and builds its
 * subscription from the trigger id in its arguments. onCreateGuarded stores that id, and
 * newSubscriptionInstance reads it, so the subscription must not be created before onCreateGuarded
 * runs. The two closing paths both ask for fresh configs when a context is attached and then call
 * dismiss. dismiss tells the parent sheet to close through WebAppFinishListener.
 */
package sab.gt.activity.customereffortscore

import android.os.Bundle

import org.json.JSONException

import app.activity.base.BaseActivity
import app.activity.base.FragmentDelegate
import app.activity.webdriver.WebDrivenFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import app.compat.AndroidResources
import app.root.UiHelper
import app.garsanor.GarsaNorScoreConfig
import app.garsanor.GarsaNorScoreSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

import sab.gt.app.R

import webdriver.WebAppType

class GarsaNorScoreWebAppFragment : RestWebAppFragment<GarsaNorScoreSubscription>(), WebDrivenFragment.WebDrivenHost
{
   override fun webappType(): WebAppType
   {
      return WebAppType.RestApi_SSO
   }

   override fun getWebDrivenLayout(): Int
   {
      return R.layout.scrolling_web_driven_layout
   }

   override fun createFragmentLogic(): FragmentDelegate = object : FragmentDelegate(this)
   {
      // The delegate created for this fragment reports that it cannot save state.
      override fun canSaveState(): Boolean = false
   }

   override fun webAppContainerType(): WebDrivenFragment.WebAppContainerType
   {
      return WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
   }

   override fun loggerName(): String = "GarsaNorScoreWebAppFragment"

   @Throws(JSONException::class)
   override fun onCreateGuarded(savedInstanceState: Bundle?)
   {
      super.onCreateGuarded(savedInstanceState)
      // The fragment instance is kept across configuration changes, so the stored trigger stays
      // with it.
      retainInstance = true
      // The !! throws if the parent did not pass a trigger id.
      m_cesTrigger = requireArguments().getString(BaseGarsaNorScoreBottomSheet.BUNDLE_KEY_TRIGGER_ID)!!
   }

   override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): GarsaNorScoreSubscription = GarsaNorScoreSubscription(key, m_cesTrigger)

   fun onDismissClicked()
   {
      // The web app gets the back press first; the sheet closes only when the web app does not
      // handle it.
      if (!sendBackPressToWebApp())
      {
         context?.let { GarsaNorScoreConfig.fetchConfigs(it) }
         dismiss()
      }
   }

   /**
    * Refreshes the CES configs and dismisses the bottom sheet without notifying the user.
    */
   override fun dismissWebAppBottomSheet()
   {
      context?.let { GarsaNorScoreConfig.fetchConfigs(it) }
      dismiss()
   }

   /**
    *
    * @param shouldNotifyUser to indicate if a snackbar should be shown
    * to the user
    */
   fun dismiss(shouldNotifyUser: Boolean = false)
   {
      // A parent that does not implement WebAppFinishListener makes this cast throw. A missing
      // parent gives null, which is only logged.
      val frag = parentFragment as WebAppFinishListener?

      if (frag != null)
      {
         frag.onFinishWebApp()
         // The snackbar appears only after the parent has been told to finish, and only when the
         // host activity is a BaseActivity.
         if (shouldNotifyUser)
         {
            val activity = activity
            if (activity is BaseActivity<*>)
            {
               UiHelper.showMessage(activity.snackBarView(), AndroidResources.getString(R.string.RESPONSE_SUBMITTED))
            }
         }
      }
      else
      {
         logger().err("CES webapp fragment's parent fragment is not available.")
      }
   }

   interface WebAppFinishListener
   {
      fun onFinishWebApp()
   }

   private lateinit var m_cesTrigger: String
}
