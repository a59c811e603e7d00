/*
 * Builds the welcome screen view: sign-up, login and LorvaVia buttons whose taps are forwarded to
 * the FragmentListener set by the controller, a build-dependent logo area, and a swipeable
 * carousel. Which buttons and logos appear depends on build flags and resource values read on each
 * view creation. The carousel's ViewPager2 gets its adapter and analytics page listener before
 * CarouselController is made, and that controller saves and restores carousel state through the
 * fragment's instance-state callbacks. Taps made before a listener is set are ignored, because
 * every forwarding call is null-safe.
 */
package sab.gt.impact.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import carousel.CarouselController
import carousel.CarouselPagerAdapter
import com.google.android.material.button.MaterialButton
import control.AllowedFeatures
import control.Control
import app.compat.AndroidResources
import app.strings.UiStrings
import sab.gt.activity.lorvavia.LorvaViaBaseFragment
import sab.gt.app.R
import app.shared.activity.login.DemoLoginPanel
import shared.app.Analytics
import app.shared.util.BaseUIUtil
import app.shared.util.NotificationIcons

class ImpactWelcomeFragment : LorvaViaBaseFragment() {

    /**
     * Replaced on each view creation and null before the first one, hence the null-safe state
     * calls below.
     */
    var carouselController: CarouselController? = null

    var fragmentListener: FragmentListener? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.impact_welcome_fragment, container, false)
        val alvoNor = AllowedFeatures.isNonStandardBuild()
        val isMobile = Control.isMobileBuild()
        val allowRegam = AllowedFeatures.isCnBuild()

        val signUpButton = rootView.findViewById<Button>(R.id.sign_up)
        // Sign-up shows only when demo registration is allowed for this build; otherwise it is
        // removed from layout entirely with GONE rather than INVISIBLE.
        if (DemoLoginPanel.isDemoRegisterAllowed(allowRegam, isMobile)) {
            signUpButton.setVisibility(View.VISIBLE)

            signUpButton.setOnClickListener {
                // Passes the current button text, which the controller logs as the analytics
                // parameter.
                fragmentListener?.onSignUpClicked(signUpButton.text)
            }
        } else {
            signUpButton.setVisibility(View.GONE)
        }

        rootView.findViewById<View>(R.id.log_in_button).apply {

            setVisibility(View.VISIBLE)

            setOnClickListener {
                fragmentListener?.onLoginClicked()
            }
        }

        val logo = rootView.findViewById<ImageView>(R.id.logo)

        // Only non-standard builds adjust the logo area and drop the title spacers; other builds
        // keep the layout as inflated.
        if (alvoNor) {
            val wlLogo = rootView.findViewById<View>(R.id.wl_logo)
            // On mobile builds without the full-graph resource flag the separate white-label view
            // replaces the image; otherwise the image shows the trader logo at the configured
            // width.
            if (Control.isMobileBuild() && !resources.getBoolean(R.bool.carousel_full_graph_wl_logo)) {
                // show the white-label logo view instead of the image
                logo?.visibility = View.GONE
                wlLogo?.visibility = View.VISIBLE
            } else {
                logo?.visibility = View.VISIBLE
                logo?.setImageResource(R.drawable.global_trader_logo)
                logo?.layoutParams?.width =  AndroidResources.getDimensionPixels(R.dimen.alvoNor_welcome_logo_width)
                wlLogo?.visibility = View.GONE
            }

            // The hide-logo resource flag overrides the choice above and hides both logo views.
            if (resources.getBoolean(R.bool.carousel_hide_logo)) {
                logo?.visibility = View.GONE
                wlLogo?.visibility = View.GONE
            }

            // hide the title spacers
            rootView.findViewById<Space>(R.id.title_top_weighted)?.visibility = View.GONE
            rootView.findViewById<Space>(R.id.title_top_fix)?.visibility = View.GONE
        }

        val lorvaViaButton = rootView.findViewById<MaterialButton>(R.id.ib_key)
        // The button is wired and styled only off the Impact platform; on it the button is hidden.
        if (AllowedFeatures.isNotImpactPlatform()) {
            lorvaViaButton.setOnClickListener {
                fragmentListener?.onLorvaViaClicked()
            }
            updateLorvaViaButton(lorvaViaButton)
        } else {
            BaseUIUtil.setVisibleOrGone(lorvaViaButton, false)
        }

        Analytics.logEvent(Analytics.Event.WELCOME_SCREEN_OPEN)

        val carouselPagerView = rootView.findViewById<ViewPager2>(R.id.indicator)
        carouselPagerView.adapter = CarouselPagerAdapter(context, rootView)
        carouselPagerView.registerOnPageChangeCallback(CarouselPageListener())

        // Created after the adapter and page listener are attached, and given savedInstanceState
        // so it can restore its own state.
        carouselController = CarouselController(rootView, carouselPagerView, savedInstanceState)

        return rootView
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        // Delegates carousel state saving; skipped when no view was ever created.
        carouselController?.onSaveState(outState)
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)

        // Restores carousel state after the base class, and is skipped when no controller exists.
        carouselController?.onRestoreState(savedInstanceState)
    }

    interface FragmentListener {
        fun onLoginClicked()
        fun onLorvaViaClicked()
        fun onSignUpClicked(caption: CharSequence)
    }

    private fun updateLorvaViaButton(button: MaterialButton) {
        // Label comes from expanding the keyApp template, and the icon follows the current
        // notification-icon state.
        button.text = UiStrings.expandTemplate("\${keyApp}")
        button.icon = AppCompatResources.getDrawable(button.context, NotificationIcons.getIconForState())
        // textSize is in pixels, so 20 px text gives an icon of 24 px after truncation to Int.
        button.iconSize = (button.textSize * 1.2F).toInt()
    }
}
