/*
 * A tab strip used as a passive indicator: it centres its tabs, is disabled, and consumes every
 * touch and click so the user cannot change tabs through it.
 */
package sab.gt.activity.contractdetails4

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.google.android.material.tabs.TabLayout

class CarouselIndicatorView(context: Context, set: AttributeSet?) : TabLayout(context, set) {

    init {
        tabMode = MODE_AUTO
        tabGravity = GRAVITY_CENTER
        isEnabled = false
    }

    override fun onTouchEvent(event: MotionEvent?) = true

    override fun onInterceptTouchEvent(ev: MotionEvent?) = true

    override fun performClick() = true

}
