/*
 * Builds the impact notification center. It inflates its own layout, gives the base fragment an
 * FYI page and a pager adapter, and adds a configuration icon to the toolbar. A click on configure
 * opens the FYI settings screen, going through the read-write switch first when the account is
 * read-only.
 */
package sab.gt.impact.fyi

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import app.activity.base.ActivityHost
import app.activity.base.ToolbarHost
import shared.app.BaseClient
import app.shared.fyi.NotificationPagerAdapter
import app.fyi2.ImpactNotificationPagerAdapter
import sab.gt.activity.fyi.BaseNotificationFragment
import sab.gt.app.R

class ImpactNotificationFragment : BaseNotificationFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_notification_center_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        val viewPager2 = view.findViewById<ViewPager2>(R.id.viewpager)
        // Swiping is turned off, so the pager changes page only from code.
        viewPager2.isUserInputEnabled = false
    }

    override fun fyiFragment(): ActivityHost {
        val fragment = ImpactFyiFragment()
        // The FYI page shares this fragment's arguments and is also kept in m_fyiProvider.
        fragment.arguments = arguments
        m_fyiProvider = fragment
        return fragment
    }

    override fun onConfigureClicked() {
        val intent = Intent(requireContext(), ImpactFyiSettingsActivity::class.java)
        if(BaseClient.isReadOnlyAccount()) {
            // A read-only account cannot open settings directly, so the intent is handed to the
            // read-write switch logic to start.
            roRwSwitchLogic().startRwAsync(intent)
        }
        else {
            requireContext().startActivity(intent)
        }
    }

    override fun createPagerAdapter(): NotificationPagerAdapter {
        // This fragment fills both constructor arguments.
        return ImpactNotificationPagerAdapter(
            this,
            this
        )
    }

    override fun addConfigurationIcon(accessor: ToolbarHost): List<View> {
        // The added tool view uses the config drawable and the configure id, with "config" as its
        // third argument, and the result is cast to a list of views.
        return accessor.addToolbarToolView(R.drawable.ic_impact_fyi_config, R.id.configure, "config") as List<View>
    }
}
