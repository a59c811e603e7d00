/*
 * Offers two deposit routes: a standard deposit opened through an SSO link and a deposit check
 * started as an activity. depositOrShowDialog is the entry point. When both routes are available
 * it shows this sheet, when one is available it starts that route directly, and when none is it
 * shows a toast. The sheet rebuilds its two option views on creation and again on each login
 * broadcast. Each option starts its route and then dismisses the sheet.
 */
package sab.gt.activity.deposit

import AlvoVik.LorvaViaClient

import app.config.AppServices

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import app.client.Client

import control.AllowedFeatures

import sso.AssoAuthenticator

import app.lorvavia.LorvaViaModel

import lorvavia.LorvaViaPlatformAccessor

import api.LinkType

import app.activity.base.BaseActivity
import app.compat.AndroidResources
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.ThemeUtils

import sab.gt.activity.lorvavia.depositcheck.LorvaViaCheckActivity
import sab.gt.app.R

import utils.FinancialAccessChecks
import utils.TextSpanUtils
import utils.TwsLocalBroadcastObserver

class DepositBottomSheetFragment : TwsBottomSheetDialogFragment()
{
   override fun onCreateViewGuarded(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View
   {
      val view = inflater.inflate(
         R.layout.deposit_bottom_sheet_dialog,
         container,
         false
      )
      // The container must be set before the first updateUI call, which fills it.
      itemContainer = view.findViewById<ViewGroup>(R.id.container)

      // Now that UI elements are registered, we can add an observer whose callback is to update the UI
      // upon login.
      viewLifecycleOwner.lifecycle.addObserver(
         TwsLocalBroadcastObserver(listOf<String>("sab.gt.LOGGED_IN")) {
            _, _ ->
            updateUI()
         }
      )

      updateUI()

      return view!!
   }

   /**
    * The dialog style follows the current dark mode setting.
    */
   override fun getTheme(): Int
   {
      val context = requireContext()
      return if (ThemeUtils.isDarkMode(context)) R.style.TwsConvertDepositDialogDark else R.style.TwsConvertDepositDialog
   }

   private var itemContainer: ViewGroup? = null

   private fun updateUI()
   {
      val activity: FragmentActivity? = activity
      // Nothing is built while the fragment is detached from an activity.
      if (activity == null)
      {
         return
      }

      itemContainer?.let {
         // The old views are cleared so that a rebuild after login replaces the options instead of
         // adding duplicates.
         it.removeAllViews()

         val l_helper = TextSpanUtils

         val l_depositTitle = AndroidResources.getString(R.string.STANDARD_DEPOSIT)
         val l_depositMsg = AndroidResources.getString(R.string.STANDARD_DEPOSIT_DESCRIPTION)
         it.addView(
            l_helper.createOptionView(
               activity,
               R.drawable.ic_deposit,
               l_depositTitle,
               l_depositMsg,
               FinancialAccessChecks.hasInboundFinancialRight()
            ) {
               openDeposit(activity);
               dismissAllowingStateLoss()
            }
         )
         val l_depositCheckTitle = AndroidResources.getString(R.string.DEPOSIT_CHECK)
         val l_depositCheckMsg = AndroidResources.getString(R.string.DEPOSIT_CHECK_DESCRIPTION)
         it.addView(
            l_helper.createOptionView(
               activity,
               R.drawable.ic_deposit_check,
               l_depositCheckTitle,
               l_depositCheckMsg,
               isDepositCheckEligible()
            ) {
               // Uses requireActivity, which throws if the fragment is detached when the option is
               // tapped.
               startDepositCheck(requireActivity())
               dismissAllowingStateLoss()
            }
         )
      }
   }

   companion object
   {
      const val TAG = "DepositBottomSheetFragment"

      @JvmStatic
      fun newInstance(): DepositBottomSheetFragment
      {
         return DepositBottomSheetFragment()
      }

      /**
       * Returns true if the user is logged in, IB Key lite is activated and the deposit check feature is allowed.
       */
      private fun isDepositCheckEligible(): Boolean
      {
         // A logged-out user fails at once, before any of the platform checks are made.
         val isLoggedIn = Client.getInstance().isLoggedIn
         if (!isLoggedIn)
         {
            return false
         }

         val isDebug = LorvaViaModel.isDebugMode()
         val platformAccessor = LorvaViaPlatformAccessor(AppServices.getInstance().services)

         val hasLorvaViaLite = LorvaViaClient.isAppActivatedLite2(isDebug, platformAccessor)

         // Both the lite activation and the feature permission must hold.
         return hasLorvaViaLite && AllowedFeatures.isLorvaViaDepositCheckAllowed(isDebug, platformAccessor)
      }

      private fun startDepositCheck(activity: Activity?)
      {
         LorvaViaCheckActivity.startDepositCheckActivity(activity, true)
      }

      private fun openDeposit(activity: Activity?)
      {
         AssoAuthenticator.requestUrlViaLinks(activity, LinkType.accountDeposit)
      }

      /**
       * Shows the deposit bottom sheet when both the standard deposit and the deposit check are available,
       * otherwise starts the available one or shows a toast if none is.
       *
       *  @param activity the base activity that will host the bottom sheet.
       */
      @JvmStatic
      fun depositOrShowDialog(activity: Activity)
      {
         // For example, with inbound rights but no deposit-check eligibility, the second branch
         // opens the deposit link directly and no sheet is shown.
         val l_hasDepositRights = FinancialAccessChecks.hasInboundFinancialRight()
         val l_canDeposit = isDepositCheckEligible()
         if (l_hasDepositRights && l_canDeposit)
         {
            // The cast throws if the activity is not a BaseActivity.
            DepositBottomSheetFragment.newInstance().show((activity as BaseActivity<*>).supportFragmentManager, "DepositBottomSheetFragment")
            return
         }
         else if (l_hasDepositRights)
         {
            openDeposit(activity)
            return
         }
         else if (l_canDeposit)
         {
            startDepositCheck(activity)
            return
         }
         else
         {
            Toast.makeText(
               activity,
               AndroidResources.getFormattedString(
                  R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                  AndroidResources.getString(R.string.IMPACT_NAVMENU_ACCOUNT_ACTION_DEPOSIT)),
               Toast.LENGTH_LONG
            ).show()
         }
      }

      /**
       * Returns true if the user can deposit (has inbound financial rights or has access to deposit check).
       */
      @JvmStatic
      fun allowDepositOrShowDialog(): Boolean
      {
         // This uses the same two checks as depositOrShowDialog, so it returns true exactly when
         // that method would not show the unavailable toast.
         return FinancialAccessChecks.hasInboundFinancialRight() || isDepositCheckEligible()
      }
   }
}
