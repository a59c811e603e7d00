/*
 * A notification pager adapter that, when constructed, adds an FYI tab to the tabs list kept by
 * the base adapter.
 */
package app.fyi2

import androidx.fragment.app.Fragment
import app.shared.fyi.FyiFragmentProvider
import app.shared.fyi.NotificationMode
import app.shared.fyi.NotificationPagerAdapter

class ImpactNotificationPagerAdapter(provider: FyiFragmentProvider, fragment: Fragment)
    : NotificationPagerAdapter(provider, fragment) {

    init
    {
        tabs.add(PagerTab(NotificationMode.FYI))
    }
}
