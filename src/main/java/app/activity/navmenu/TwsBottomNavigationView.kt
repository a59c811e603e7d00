/*
 * Bottom navigation bar that reports a maximum item count of six instead of the base class limit.
 */
package app.activity.navmenu

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

class TwsBottomNavigationView(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs) {
    public override fun getMaxItemCount(): Int {
        return  6
    }

    companion object
}
