/*
 * Shows a device list in a RecyclerView and drives it from a subscription's state flow. When the
 * view is created it builds the adapter and collects state while the view is at least STARTED.
 * render applies two one-shot events, device list updated and toolbar updated, and clears each one
 * on the subscription after handling it. The toolbar switches between an edit button and a done
 * button depending on the editing flag. A back press leaves edit mode first, and only closes the
 * activity when not editing.
 */
package sab.gt.activity.fyi

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.ui.TwsToolbar

class ManageDevicesFragment : BaseFragment<ManageDevicesSubscription>() {

  /**
   * Set only between onViewCreated and onDestroyView, so the fragment, which can outlive its view,
   * does not keep the old list adapter.
   */
  private var adapter: ManageDevicesAdapter? = null

  override fun loggerName() = "ManageDevicesFragment"

  override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) =
      ManageDevicesSubscription(key)

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    // Creates the subscription in onCreate, so it exists before any view code or state collection
    // asks for it.
    getOrCreateSubscription()
  }

  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.manage_devices_fragment, container, false)
  }

  override fun onDestroyViewGuarded() {
    adapter = null
    super.onDestroyViewGuarded()
  }

  override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
    super.onViewCreatedGuarded(view, savedInstanceState)
    // A new adapter is built for each view and is given the subscription whose state render reads.
    adapter = ManageDevicesAdapter(getOrCreateSubscription())
    view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    viewLifecycleOwner.lifecycleScope.launch {
      // repeatOnLifecycle stops collecting when the view drops below STARTED and starts again on
      // return. collectLatest cancels a render still running when a newer state arrives. A
      // StateFlow hands its current value to each new collector, so events that are still
      // uncleared get rendered after a restart.
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        getOrCreateSubscription().getStateFlow().collectLatest { render(it) }
      }
    }
    // Tied to viewLifecycleOwner, so the callback is removed together with the view and never
    // outlives the adapter.
    activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onBackPressedCallBack)
  }

  /**
   * Enabled from the start, so while the view exists back always goes through processBackPress
   * instead of the default handling.
   */
  private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = processBackPress()
  }

  // Back leaves edit mode first; otherwise it closes the screen.
  private fun processBackPress() {
    val subscription = getOrCreateSubscription()
    // Reads the flow's current value directly instead of waiting for the next emission.
    if (subscription.getStateFlow().value.editing) {
      subscription.setEditing(false)
    } else {
      requireActivity().finish()
    }
  }

  private fun render(state: ManageDevicesViewState) {
    // A non-null event marks pending work, and clearing it keeps a re-collected state from
    // applying it twice. For example, with devicesUpdatedEvent set and toolbarUpdatedEvent null,
    // only the list is refreshed.
    if (state.devicesUpdatedEvent != null) {
      adapter?.updateDevices(state.visibleDevices, state.editing)
      getOrCreateSubscription().clearDevicesUpdatedEvent()
    }
    if (state.toolbarUpdatedEvent != null) {
      // Uses the full devices list, not visibleDevices, to decide whether edit actions are
      // offered.
      updateToolbar(state.devices.isNotEmpty(), state.editing)
      getOrCreateSubscription().clearToolbarUpdatedEvent()
    }
  }

  private fun updateToolbar(enableActions: Boolean, editing: Boolean) {
    val activity = requireActivity() as ManageDevicesActivity
    if (editing) {
      activity.setNavigationType(TwsToolbar.NavDefaultDrawable.CLOSE)
      activity.title = AndroidResources.getString(R.string.EDIT_DEVICES)
      activity.removeToolbarToolView(EDIT_VIEW_TAG)
      // The tag lookup keeps repeated renders from adding a second done button.
      if (activity.findViewInToolbar(DONE_VIEW_TAG).isEmpty()) {
        activity.addToolbarCustomToolView(
            R.layout.manage_devices_done_toolbar_button,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            0,
            Gravity.CENTER,
            DONE_VIEW_TAG)
      }
      // The click listener is set again on every render, replacing the earlier one on the same
      // view.
      activity.findViewInToolbar(DONE_VIEW_TAG).forEach {
        it.setOnClickListener { getOrCreateSubscription().removeDeviceEntries() }
      }
    } else {
      activity.setNavigationType(TwsToolbar.NavDefaultDrawable.BACK)
      activity.title = AndroidResources.getString(R.string.MANAGE_DEVICES)
      activity.removeToolbarToolView(DONE_VIEW_TAG)
      // With no devices, no edit button is added, so edit mode cannot be entered from the toolbar.
      if (enableActions && activity.findViewInToolbar(EDIT_VIEW_TAG).isEmpty()) {
        activity.addToolbarCustomToolView(
            R.layout.manage_devices_edit_toolbar_button,
            AndroidResources.getDimensionPixels(R.dimen.abc_action_button_min_width_material),
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            0,
            Gravity.CENTER,
            EDIT_VIEW_TAG)
      }
      activity.findViewInToolbar(EDIT_VIEW_TAG).forEach {
        it.setOnClickListener { getOrCreateSubscription().setEditing(true) }
      }
    }
  }

  companion object {
    private const val DONE_VIEW_TAG = "ManageDevicesFragment.DONE"
    private const val EDIT_VIEW_TAG = "ManageDevicesFragment.EDIT"
  }
}
