/*
 * Shows a customer-effort survey web app inside a non-cancelable bottom sheet, under a header
 * layout that each subclass supplies. The companion's showIfTriggerMatches creates the sheet with
 * a trigger id in its arguments. On first view creation the sheet hands that id to a child
 * GarsaNorScoreWebAppFragment. The sheet's dismiss button is forwarded to that child, and the
 * child closes the sheet by calling onFinishWebApp. While the sheet is resumed, a layout listener
 * watches keyboard visibility and expands the sheet to keep the bottom of its content in view.
 */
package sab.gt.activity.customereffortscore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import control.AllowedFeatures

import java.util.concurrent.atomic.AtomicBoolean

import app.garsanor.GarsaNorScoreConfig

import sab.gt.app.R
import sab.gt.impact.customereffortscore.ImpactGarsaNorScoreBottomSheet
import app.shared.ui.TwsBottomSheetDialogFragment

import utils.FeaturesHelper

//--------------------------------------------------------------------------------------------
/**
 * Bottom sheet for CES
 */
//--------------------------------------------------------------------------------------------
abstract class BaseGarsaNorScoreBottomSheet : TwsBottomSheetDialogFragment(), GarsaNorScoreWebAppFragment.WebAppFinishListener
{
   // Subclasses return the layout that onViewCreated inflates into the header stub, once for each
   // view creation.
   abstract fun headerLayoutResource(): Int

   override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
   {
      return inflater.inflate(R.layout.ces_configuration_bottom_sheet_dialog_fragment, container, false)
   }

   // dismissAllowingStateLoss lets the sheet close even when the child calls this after the host's
   // state has been saved.
   override fun onFinishWebApp()
   {
      dismissAllowingStateLoss()
   }

   override fun onPause()
   {
      super.onPause()
      // The listener is added in onResume and removed here, so it runs only while the sheet is
      // resumed and is never registered twice.
      rootView().viewTreeObserver.removeOnGlobalLayoutListener(m_listener)
   }

   override fun onResume()
   {
      super.onResume()
      rootView().viewTreeObserver.addOnGlobalLayoutListener(m_listener)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?)
   {
      super.onViewCreated(view, savedInstanceState)

      m_nestedScroll = view.findViewById(R.id.nested_scroll)
      // Back presses and outside taps do not close the sheet; it closes only through
      // onFinishWebApp.
      isCancelable = false

      val headerStub = view.findViewById<ViewStub>(R.id.header_stub)
      headerStub.layoutResource = headerLayoutResource()
      headerStub.inflate()

      // On recreation the child fragment manager restores the existing web app fragment, so adding
      // another one here would give two.
      if (null == savedInstanceState)
      {
         val fragment = GarsaNorScoreWebAppFragment()
         // requireArguments throws if the sheet was shown without arguments; showIfTriggerMatches
         // always sets them.
         fragment.arguments = Bundle().apply { putString(BUNDLE_KEY_TRIGGER_ID, requireArguments().getString(BUNDLE_KEY_TRIGGER_ID)) }
         childFragmentManager.beginTransaction().add(R.id.fragment_holder, fragment, "CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG").commit()
      }

      view.findViewById<View>(R.id.dismiss).setOnClickListener {
         // If no child is found under this tag, the click does nothing.
         val frag: GarsaNorScoreWebAppFragment? = childFragmentManager.findFragmentByTag("CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG") as GarsaNorScoreWebAppFragment?
         frag?.onDismissClicked()
      }
   }

   // This is set in onViewCreated, and the layout listener does nothing while it is still null.
   private var m_nestedScroll: NestedScrollView? = null

   // This holds the last keyboard state seen and starts as false, so the listener acts only when
   // the state changes.
   private val m_keboardVisible = AtomicBoolean()
   private val m_listener = ViewTreeObserver.OnGlobalLayoutListener {
      val nestedScroll = m_nestedScroll ?: return@OnGlobalLayoutListener
      val isKeyboardVisible = isKeyboardVisible()
      // For example, when the keyboard opens, the stored value is false and the current one is
      // true, so the flag is set, the sheet expands and the view scrolls. Later layouts with the
      // keyboard still open change nothing, and closing the keyboard only resets the flag.
      if (m_keboardVisible.get() != isKeyboardVisible)
      {
         m_keboardVisible.set(isKeyboardVisible)
         if (isKeyboardVisible)
         {
            // This assumes the dialog is a BottomSheetDialog; the !! throws if the sheet view is
            // missing.
            val sheet = (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)!!
            val behaviour = BottomSheetBehavior.from<View>(sheet)
            behaviour.skipCollapsed = true
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
            // After a 100 ms delay the view scrolls to the height of the first child, which is the
            // bottom of the scroll content.
            nestedScroll.postDelayed({ nestedScroll.smoothScrollTo(0, nestedScroll.getChildAt(0).height) }, 100)
         }
      }
   }

   companion object
   {
      @JvmStatic
      fun showIfTriggerMatches(trigger: String, fragmentManager: FragmentManager): Boolean
      {
         // The sheet is shown only if the trigger is pending, no sheet with TAG is already
         // attached, and the feature is enabled.
         if (GarsaNorScoreConfig.isPending(trigger)
             && fragmentManager.findFragmentByTag(TAG) == null
             && FeaturesHelper.getInstance().isGarsaNorScoreEnabled
         )
         {
            // Internal builds get the Impact variant; all other builds get the standard sheet.
            val fragment = if (AllowedFeatures.isInternalBuild()) ImpactGarsaNorScoreBottomSheet() else GarsaNorScoreBottomSheet()
            fragment.arguments = Bundle().apply { putString(BUNDLE_KEY_TRIGGER_ID, trigger) }
            // The trigger is marked answered before the sheet appears, whatever the user then
            // does.
            GarsaNorScoreConfig.markAnswered(trigger)
            fragment.show(fragmentManager, TAG)
            return true
         }

         return false
      }

      /**
       * Tag to be used for the dialog fragment
       *
       * @return Tag identifying the dialog fragment
       */
      val TAG: String = BaseGarsaNorScoreBottomSheet::class.java.name
      // Both this sheet and the web app fragment use this key to pass the trigger id.
      const val BUNDLE_KEY_TRIGGER_ID = "BUNDLE_KEY_TRIGGER_ID"
   }
}
