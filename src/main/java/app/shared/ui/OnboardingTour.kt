/*
 * Defines a three-step onboarding tour on top of the base tooltip window. It points in turn at the
 * bottom navigation, the trade launchpad button and the account icon. Each step's primary action
 * calls nextIntro and its secondary action dismisses the tour. The base window reads the steps
 * through getSteps and the current id through getId. The companion checks a saved Bundle so that
 * callers can tell whether a tour was being shown before a restore.
 */
package app.shared.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import app.compat.AndroidResources
import res.StringIds2
import res.ViewIds

class OnboardingTour(activity: Activity, contentView: View) : BaseTooltipWindow(activity, contentView) {
    companion object {
        /**
         * Delegates to the base check with a fixed argument of 0.
         */
        fun hasSavedState(savedInstanceState: Bundle) = BaseTooltipWindow.hasSavedState(savedInstanceState, 0)

        @JvmStatic
        fun wasRestored(bundle: Bundle): Boolean = hasSavedState(bundle)
    }

    /**
     * Starts at 0 and is returned unchanged by getId.
     */
    private var currentIntro: Int = 0
    override fun getId(): Int = currentIntro

    /**
     * Built once during construction. The strings resolve then, and later calls to getSteps return
     * this same list.
     */
    private val intros: List<TabItem> = run {
        // Bound references capture this instance, so every step's callbacks act on this tour. The
        // list is ordered, and only the account-icon step is pinned and selected by default.
        val dismissRef: () -> Unit = this::dismiss
        val nextIntroRef: () -> Unit = this::nextIntro

        listOf(
            TabItem(
                iconRes = ViewIds.bottomNavigation,
                title = AndroidResources.getString(StringIds2.introBottomNavigationTitle),
                description = AndroidResources.getString(StringIds2.introDescription),
                subtitle = AndroidResources.getString(StringIds2.introSubtitle),
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                selectedByDefault = false,
                onPrimary = nextIntroRef,
                onSecondary = dismissRef,
                debugName = "Bottom Navigation"
            ),
            TabItem(
                iconRes = ViewIds.tradeLaunchpadFab,
                title = AndroidResources.getString(StringIds2.introTradeLaunchpadTitle),
                description = AndroidResources.getString(StringIds2.introDescription),
                subtitle = AndroidResources.getString(StringIds2.introSubtitle),
                gravity = Gravity.BOTTOM or Gravity.RIGHT,
                selectedByDefault = false,
                onPrimary = nextIntroRef,
                onSecondary = dismissRef,
                debugName = "Trade Launchpad Fab"
            ),
            TabItem(
                iconRes = ViewIds.accountIcon,
                title = AndroidResources.getString(StringIds2.introAccountIconTitle),
                description = AndroidResources.getString(StringIds2.introDescription),
                subtitle = AndroidResources.getString(StringIds2.introAccountIconSubtitle),
                gravity = Gravity.TOP,
                selectedByDefault = true,
                onPrimary = nextIntroRef,
                onSecondary = dismissRef,
                debugName = "Account icon",
                pinned = true
            )
        )
    }

    override fun getSteps(): List<TabItem> = intros
}
