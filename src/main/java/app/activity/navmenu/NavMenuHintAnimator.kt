/*
 * Plays a hint on a bottom navigation bar: every item's small and large label slides up by the
 * hint height and later slides back, while the logo moves the opposite way. Each ObjectAnimator is
 * started on its own, and its start delay sets when it runs. The AnimatorSets are only filled
 * after those starts.
 */
package app.activity.navmenu

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.util.BaseUIUtil

abstract class NavMenuHintAnimator {
    companion object {
        /**
         * Read once, when the companion is first initialized; animateHint passes it through dpToPx
         * before using it as a distance.
         */
        private val bottomNavHintHeight: Float = AndroidResources.getDimensionWithSystemFallback(R.dimen.bottom_nav_hint_height)

        fun hintHeight(): Float {
            return bottomNavHintHeight
        }

        fun animateHint(menuView: ViewGroup, logo: View?) {
            // Gathers both label views of every child; a child lacking either label contributes a
            // null entry.
            val childViews = mutableListOf<View?>()
            (0..menuView.childCount)
                .forEach {
                    arrayOf(
                            menuView
                                    .getChildAt(it)
                                    ?.findViewById<View>(R.id.navigation_bar_item_small_label_view),
                            menuView
                                    .getChildAt(it)
                                    ?.findViewById<View>(R.id.navigation_bar_item_large_label_view)
                    )
                            .also { childViews.addAll(it) }
                }
            val barViews = childViews.toList()
            // toInt truncates before conversion, so a height of 24.5 is converted as 24.
            val height = BaseUIUtil.dpToPx(hintHeight().toInt()).toFloat()
            barViews.forEach {
                val animatorSet = AnimatorSet()

                // animate moving up
                val current = ObjectAnimator
                        .ofFloat(it, "translationY", -height)
                        .apply {
                            // Counted from the call: the labels rise from 500 ms to 800 ms, and
                            // the return below runs from 5800 ms to 6100 ms, so they stay raised
                            // for about 5 seconds.
                            startDelay = 500
                            duration = 300
                        }
                current.start()

                // move back to the original position
                val new = ObjectAnimator
                        .ofFloat(it, "translationY", 0f)
                        .apply {
                            startDelay = 5800
                            duration = 300
                        }
                new.start()

                animatorSet.playSequentially(current, new)
            }

            val animatorSet = AnimatorSet()

            // animate logo into its original position
            val current = ObjectAnimator
                    .ofFloat(logo, "translationY", 0f)
                    .apply {
                        // Runs alongside the labels' rise and settles the logo at its resting
                        // position.
                        startDelay = 500
                        duration = 300
                    }
            current.start()

            // move logo down
            val new = ObjectAnimator
                    .ofFloat(logo, "translationY", height)
                    .apply {
                        // Moves the logo down by the same distance while the labels return.
                        startDelay = 5800
                        duration = 300
                    }
            new.start()

            animatorSet.playSequentially(current, new)
        }
    }
}
