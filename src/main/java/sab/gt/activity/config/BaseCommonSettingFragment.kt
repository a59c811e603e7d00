/*
 * Base for settings screens that place the preference list inside a layout supplied by the
 * subclass. onCreateView inflates that layout and adds the superclass list view to its
 * preference_holder. On first creation the list is hidden and a posted runnable shows it again;
 * onDestroyView cancels that runnable. The host interfaces get null or false defaults, and
 * removePreference searches nested groups recursively by key.
 */
package sab.gt.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.ActivityHost2
import app.activity.base.FragmentDelegate
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.config.PreferenceFragmentHost
import text.CoreUtils

abstract class BaseCommonSettingFragment : SharedPreferenceFragmentCompat(), ActivityHost2, PreferenceFragmentHost {

  /**
   * Created with no looper argument, so it binds to the looper of the thread that creates the
   * fragment and posts run there.
   */
  private val m_handler = Handler()
  /**
   * Reads listView when it runs, so it must not run after the view is destroyed.
   */
  private val m_makePreferenceVisible = Runnable { listView.visibility = View.VISIBLE }

  override fun getFragment(): Fragment = this

  override fun getActivityIfSafe(): Activity? {
    return FragmentDelegate.getSafeActivity(this)
  }

  abstract fun layoutResId(): Int

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // layoutResId must contain a ViewGroup with id preference_holder; otherwise holder is null and
    // addView fails.
    val listWrap = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
    val rootWrap = inflater.inflate(layoutResId(), container, false) as ViewGroup

    val holder = rootWrap.findViewById<ViewGroup>(R.id.preference_holder)
    holder.addView(listWrap)

    return rootWrap
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // On restore the list stays visible and nothing is posted.
    if (savedInstanceState == null) {
      // Hide preferences since we want to display on the next cycle
      listView.visibility = View.GONE
      m_handler.post(m_makePreferenceVisible)
    }
  }

  override fun onDestroyView() {
    // Cancelled before the superclass tears down the view, so a pending runnable never touches a
    // destroyed list.
    m_handler.removeCallbacks(m_makePreferenceVisible)
    super.onDestroyView()
  }

  open fun hasBulletins(): Boolean = false

  override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean = false

  open fun onAcctMgmt() {
  }

  open fun locateSubscription(): BaseSubscription? = null

  override fun getSubscription(): BaseSubscription? = null

  override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
    val recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)

    // Disable the overscroll effect when preferences don't fill the screen
    recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER

    return recyclerView
  }

  /**
   * Always returns null, whatever the id.
   */
  override fun findViewById(id: Int): View? = null

  override fun removePreference(key: String): Boolean {
    val pref = preferenceScreen
    return removePreference(key, pref)
  }

  private fun removePreference(key: String, group: PreferenceGroup): Boolean {
    val count = group.preferenceCount
    for (i in 0 until count) {
      val pref = group.getPreference(i)
      // Only the preference keys are sanitized, not the argument; the first match in depth-first
      // order is removed.
      if (CoreUtils.sanitize(pref.key) == key) {
        return group.removePreference(pref)
      } else if (pref is PreferenceGroup && removePreference(key, pref)) {
        return true
      }
    }
    // False when nothing matches, including when the group is empty.
    return false
  }
}
