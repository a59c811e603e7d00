/*
 * Notification center fragment that hosts a pager with tabs for bulletin, FYI and push pages. The
 * page fragments come from bulletinFragment, fyiFragment and twsPushFragment, and each one gets
 * this fragment's arguments. The fragment also keeps the page fragments passed through
 * initFragments. It holds on to the bulletin viewer so that it can tell the viewer, on every page
 * change, whether the bulletin page is the one on screen. Updates to bulletins or FYIs refresh the
 * tab titles and the bulletin counter badge.
 */
package sab.gt.activity.fyi

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.bulletin.BulletinListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.config.AppServices
import app.activity.base.ActivityHost2
import app.activity.base.BaseActivity
import app.activity.base.ToolbarHost
import sab.gt.activity.bulletin.BulletinDetailsFragment
import sab.gt.activity.config.SettingsActivity
import sab.gt.activity.raltara.TwsPushFragment
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import shared.app.BaseTwsPlatform
import sab.gt.shared.bulletin.BulletinsMessageHandler
import app.shared.fyi.FyiFragmentsProvider
import app.shared.fyi.NotificationMode
import app.shared.fyi.NotificationPagerAdapter
import app.shared.fyi.NotificationPagerAdapter2
import app.shared.ui.CounterBadgeTextView
import app.shared.util.BaseUIUtil

class NotificationFragment : BaseNotificationFragment(), FyiFragmentsProvider {

  override fun loggerName() = "NotificationFragment"

  override fun allowGlobalSearch() = false

  @SuppressLint("MissingSuperCall")
  override fun allowFeedback() = false

  override fun addConfigurationIcon(accessor: ToolbarHost) : List<View> {
    // The toolbar host returns a raw list (null when it has no tool views); the base iterates it.
    return accessor.addToolbarToolView(R.drawable.ic_settings, R.id.configure, "config")
      ?.filterIsInstance<View>() ?: emptyList()
  }

  override fun onConfigureClicked() {
    SettingsActivity.launchSettingsIntent(requireActivity(), SettingScreen.NOTIFICATION)
  }

  /**
   * Null until onViewCreatedGuarded assigns the TabLayout. Every use goes through ?. so calls made
   * before then do nothing.
   */
  private var m_tabs : TabLayout?= null
  override fun createPagerAdapter(): NotificationPagerAdapter {
    return NotificationPagerAdapter2(this, this)
  }

  override fun setupTabLayoutMediator(pager: ViewPager2) {
    m_tabs?.apply {
      // Each tab inflates a custom layout so it can hold a counter badge. Its title comes from the
      // adapter's page title for that position, and the badge color comes from the theme attribute
      // bg_red.
      TabLayoutMediator(this, pager) { tab, position ->
        tab.setCustomView(R.layout.tws_tab_item)
        tab.text = getAdapter()?.getPageTitle(position)
        val counter = tab.customView?.findViewById<CounterBadgeTextView>(R.id.counter)
        counter?.let { it.badgeColorResId = BaseUIUtil.getThemeColor(it.context, R.attr.bg_red) }
      }.attach()
    }
  }

  override fun onPageSelectedInt(position: Int) {
    super.onPageSelectedInt(position)
    // The result is false when there is no adapter, or when indexOfMode gives an index that does
    // not match position.
    m_bulletinViewer?.onScreen(position == getAdapter()?.indexOfMode(NotificationMode.BULLETIN))
  }

  private var m_twsPushFragment : TwsPushFragment ?= null
  override fun initFragments(fragment: Fragment?) {
    // Checks run in order, so a fragment that is both a BulletinListener and a TwsPushFragment is
    // stored only as the bulletin viewer. All other fragments go to the base class.
    when (fragment) {
      is BulletinListener -> m_bulletinViewer = fragment
      is TwsPushFragment -> m_twsPushFragment = fragment
      else -> super.initFragments(fragment)
    }
  }

  private var m_bulletinViewer : BulletinListener?=null

  override fun onBulletinsUpdated(bulletinsHandler: BulletinsMessageHandler): Boolean {
    // Both update callbacks only refresh the tab titles and the badge.
    updateTabs()
    return true
  }

  override fun onFyisUpdated(): Boolean {
    updateTabs()
    return true
  }

  override fun fyiUpdateArrived(event: Bundle?) {
    super.fyiUpdateArrived(event)
    updateTabs()
  }

  fun updateTabs() {
    // The toolbar navigation view is refreshed right away, outside the runOnUiThread block below.
    BaseActivity.updateToolbarNavigationView(activity)
    m_tabs?.apply {
      // update the tab the same way as the pager is created/updated - updating the text...
      BaseTwsPlatform.runOnUiThread {
        for (index in 0 until tabCount) {
          getTabAt(index)?.text = getAdapter()?.getPageTitle(index)
        }
        updateBulletinsBadge()
      }
    }
  }

  private fun updateBulletinsBadge() {
    m_tabs?.apply {
      // An index of -1 means there is no bulletin tab, and then the badge is left untouched.
      getAdapter()?.indexOfMode(NotificationMode.BULLETIN)?.takeIf { it != -1 }?.let { index ->
        getTabAt(index)?.customView?.findViewById<CounterBadgeTextView>(R.id.counter)?.let { counter ->
          val dataModel = AppServices.instance().client()?.handlers()?.bulletinsHandler()
          // Shows the popup bulletin count. The text is empty when the client, its handlers or the
          // bulletins handler is missing.
          counter.text = dataModel?.countPopupBulletins()?.toString() ?: ""
        }
      }
    }
  }

  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.notification_center, container, false)
  }

  override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
    // m_tabs is assigned before the base method runs, so any tab hooks called during that call
    // already see it.
    m_tabs = view.findViewById(R.id.tabs)
    super.onViewCreatedGuarded(view, savedInstanceState)
  }

  override fun bulletinFragment(): ActivityHost2 {
    val bulletinFragment = BulletinDetailsFragment()
    bulletinFragment.arguments = arguments
    // True only when the selected tab is the bulletin tab. If m_tabs is null the left side is
    // null, so the result is false.
    val bulletinIndex = m_tabs?.selectedTabPosition == getAdapter()?.indexOfMode(NotificationMode.BULLETIN)
    bulletinFragment.onScreen(bulletinIndex)
    // Replaces the stored viewer so onPageSelectedInt notifies the newest bulletin fragment.
    m_bulletinViewer = bulletinFragment
    return bulletinFragment
  }

  override fun fyiFragment(): ActivityHost2 {
    return FyiFragment().also {
      it.arguments = arguments
      // Stores the new FYI fragment in the base class's provider field.
      m_fyiProvider = it
    }
  }

  override fun twsPushFragment(): ActivityHost2 {
    // Reuses a push fragment that was created earlier or recorded in initFragments, so a new one
    // is made only while the field is null.
    if (null == m_twsPushFragment) {
      m_twsPushFragment = TwsPushFragment().also {
        it.arguments = arguments
      }
    }
    return m_twsPushFragment!!
  }
}
