/*
 * Logs a carousel-interaction analytics event whenever a drag of the pager begins; idle and
 * settling states log nothing.
 */
package sab.gt.impact.welcome

import androidx.viewpager2.widget.ViewPager2
import shared.app.Analytics

class CarouselPageListener : ViewPager2.OnPageChangeCallback() {

    override fun onPageScrollStateChanged(state: Int) {

        if (ViewPager2.SCROLL_STATE_DRAGGING == state) {
            Analytics.logEvent(Analytics.Event.CAROUSER_INTERACTION)
        }
    }
}
