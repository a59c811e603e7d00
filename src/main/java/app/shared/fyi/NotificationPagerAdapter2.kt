package app.shared.fyi

import androidx.fragment.app.Fragment
import control.Control
import app.strings.UiStrings
import app.shared.fyi.NotificationMode.BULLETIN
import app.shared.fyi.NotificationMode.FYI
import app.shared.fyi.NotificationMode.TWS_PUSH

class NotificationPagerAdapter2(fyiFragmentsProvider: FyiFragmentsProvider, parentFragment: Fragment) : NotificationPagerAdapter(fyiFragmentsProvider, parentFragment) {

        init {
            // Tab order is FYI, then BULLETIN, and TWS_PUSH comes last only when the cache manager
            // allows it.
            tabs.add(NotificationTabItem(FYI))
            tabs.add(NotificationTabItem(BULLETIN))

            if (Control.instance().cacheManager.isTwsPushAllowed()) {
                tabs.add(NotificationTabItem(TWS_PUSH))
            }
        }

        inner class NotificationTabItem(mode: NotificationMode) : NotificationPagerAdapter.PagerTab(mode) {
            override fun getTitle(): String {
                return  when (mode) {
                    BULLETIN -> BULLETIN_TITLE!!
                    // The TWS_PUSH tab title is the resolved companyName placeholder, and a null
                    // result throws.
                    NotificationMode.TWS_PUSH -> UiStrings.getTemplate("\${companyName}")!!
                    NotificationMode.FYI -> FYI_TITLE!!
                    else -> ""
                }
            }

            override fun createFragment(): Fragment {
                // Assumes the host is an FyiFragmentsProvider, otherwise the cast throws.
                // FYI and any other mode fall back to the base fragment.
                val provider = host as FyiFragmentsProvider
                return  when (mode)  {
                    BULLETIN -> provider.bulletinFragment().fragment
                    NotificationMode.TWS_PUSH -> provider.twsPushFragment().fragment
                    else -> super.createFragment()
                }
            }
        }
}
