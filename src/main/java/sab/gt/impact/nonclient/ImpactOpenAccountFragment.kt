/*
 * Root screen for users without an account: it shows an open-account button, a list that
 * ArgumentsLogic fills, and a logo that matches dark or light mode. The button starts the
 * complete-application flow through AssoAuthenticator. The host activity's toolbars are hidden in
 * onStart and shown again in onStop, so they come back whenever this screen leaves the foreground.
 * The screen subscribes to no data, because createSubscription always returns the null
 * subscription.
 */
package sab.gt.impact.nonclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.activity.base.BaseFragment
import app.activity.base.BaseFragmentActivity
import sab.gt.activity.main.RootContainerActivity
import sab.gt.app.R
import sab.gt.impact.dialogs.openaccount.ArgumentsLogic
import app.shared.activity.base.BaseSubscription
import app.shared.util.ThemeUtils
import sso.AssoAuthenticator

class ImpactOpenAccountFragment :
    BaseFragment<BaseSubscription>(), RootContainerActivity.RootFragment {

    /**
     * Empty body with no call to super, so the base class's onCreateGuarded work does not run for
     * this fragment.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        //nothing
    }

    override fun getTitle() = ""

    /**
     * Switches between VISIBLE and GONE, so hidden toolbars take no layout space; it does nothing
     * while the fragment has no base activity.
     */
    private fun modifyToolbarVisibility(visible: Boolean) {
        baseActivity?.twsToolbars?.forEach {
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.impact_open_account_fragment, container, false)
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The button label is set here in code, replacing any text given in the layout.
        view.findViewById<TextView>(R.id.get_started).apply {
            setText(R.string.OPEN_ACCOUNT)
            setOnClickListener {
                AssoAuthenticator.openCompleteApplication(it.context)
            }
        }

        ArgumentsLogic.setupList(view)

        val context = requireContext()
        // The theme is checked only when the view is created; for example, in dark mode the dark
        // donut graphic is used.
        val logoResId = if (ThemeUtils.isDarkMode(context)) {
            R.drawable.impact_donut_graphic_dark
        } else {
            R.drawable.impact_donut_graphic_light
        }
        view.findViewById<ImageView>(R.id.impact_donut_logo)
            .setImageResource(logoResId)
    }

    override fun onStart() {
        super.onStart()
        modifyToolbarVisibility(false)
    }

    override fun onStop() {
        // The toolbars are restored before super.onStop, mirroring onStart, where they are hidden
        // after super.onStart.
        modifyToolbarVisibility(true)
        super.onStop()
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }
}
