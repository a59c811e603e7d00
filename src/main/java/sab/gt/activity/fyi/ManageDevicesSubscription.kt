/*
 * Loads push delivery preferences, groups them by device name into rows and exposes the screen
 * state through a MutableStateFlow. onSubscribe shows progress and requests the preferences; the
 * callback rebuilds the rows and marks the one that matches this install's registration id. Edit
 * mode works on a copy of the rows: removeDevice trims the copy, and removeDeviceEntries sends the
 * preferences of the dropped names, then applies the copy once the server confirms. A toggle
 * changes every raw preference that shares the row's name and sends them together.
 */
package sab.gt.activity.fyi

import app.activity.base.ActivityHost
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import callback.DeliveryPrefsCallback
import com.raltara.service.PushService2
import feature.fyi.lib.model.DeliveryPrefsMessage.DeliveryMobilePreference
import feature.fyi.lib.model.DeliveryPrefsMessage.DeliveryPreference
import feature.fyi.lib.model.DeliveryPrefsMessage.DeliveryPrefsResponse
import lorvavia.LorvaViaPlatformAccessor
import response.ResponseCallback
import kotlinx.coroutines.flow.MutableStateFlow
import sab.gt.app.TwsApp
import shared.app.BaseClient

class ManageDevicesSubscription(
    key: BaseSubscription.SubscriptionKey
) : ActivityStateHost(key) {
    override fun loggerName(): String = "ManageDevicesSubscription"

    /**
     * If fyiManager is null nothing is sent, and no callback will hide this progress.
     */
    override fun onSubscribe() {
        progressGate.show()
        BaseClient.instance().fyiManager?.sendFeedback(deliveryPrefsCallback)
    }

    override fun onUnsubscribe() = Unit

    private val loader = BackState()
    private val progressGate = ProgressDialogState(true, loader::trigger)

    /**
     * Raw preferences from the last response; several can share one name and form one row.
     */
    private var devices = mutableListOf<DeliveryPreference>()

    private val deliveryPrefsCallback = object: DeliveryPrefsCallback {
        override fun onOK(errorCode: Int) {
            logger().log("deliveryPrefsCallback onOK(): $errorCode")
        }

        override fun onDeliveryPrefs(response: DeliveryPrefsResponse?) {
            // Progress is hidden first; a null response leaves the list empty and emits no update
            // events.
            finishLoading()
            devices.clear()

            // The response keeps its items in a raw list of DeliveryPreference.
            val items = response?.items?.filterIsInstance<DeliveryPreference>() ?: listOf()
            devices.addAll(items)

            // The stored registration id goes through constructRegistrationId before
            // buildDeviceGroups matches it against preference ids.
            val gcmId = LorvaViaPlatformAccessor(TwsApp.instance()).readPreference("GcmRegistrationId")
            stateFlow.value = stateFlow.value.copy(
                devices = buildDeviceGroups(PushService2.constructRegistrationId(gcmId)),
                devicesUpdatedEvent = if (response != null) DevicesUpdatedEvent() else null,
                toolbarUpdatedEvent = if (response != null) ToolbarUpdatedEvent() else null
            )
        }

        override fun error(errorMessage: String?) {
            logger().err("deliveryPrefsCallback error(): $errorMessage")
            finishLoading()
        }
    }

    // One entry per device name; the entry matching this install's registration id is marked as this device.
    private fun buildDeviceGroups(uniqueId: String?): List<PushNotificationDevice> {
        return devices
            .groupBy { it.name }
            .toList()
            .map {
                pushDevice ->
                val isEnabled = pushDevice.second.any {
                    device ->
                    device.isEnabled
                }

                val isThisDevice = pushDevice.second.any {
                    device ->
                    val mobilePreference = device as DeliveryMobilePreference
                    mobilePreference.id == uniqueId
                }

                PushNotificationDevice(pushDevice.first,  isEnabled, isThisDevice)
            }
            .toList()
            .sortedWith(DeviceSortComparator())
    }

    private val stateFlow = MutableStateFlow(
        ManageDevicesViewState(
            listOf(),
            mutableListOf(),
            false,
            null,
            null
        )
    )

    /**
     * Only logs; the isEnabled values set in updatePreference stay as they are on either outcome.
     */
    private val deliveryPrefUpdateCallback = object: ResponseCallback {
        override fun onSuccess(errorCode: Int) {
            logger().log("deliveryPrefUpdateCallback onOK(): $errorCode")
        }

        override fun onError(errorMessage: String?) {
            logger().err("deliveryPrefUpdateCallback error(): $errorMessage")
        }
    }

    private val deliveryPrefRemoveCallback = object: ResponseCallback {
        override fun onSuccess(errorCode: Int) {
            logger().log("deliveryPrefRemoveCallback onOK(): $errorCode")
            finishLoading()

            // The edited copy becomes the new row list, and raw preferences whose names are not in
            // it are dropped from devices.
            val backupDevices = stateFlow.value.editedDevices.toList()
            val backupNames = backupDevices.map { it.deviceName }.toSet()

            devices.removeIf(UnselectedPrefFilter(backupNames))
            stateFlow.value = stateFlow.value.copy(
            devices = backupDevices,
                editedDevices = mutableListOf(),
                isEditing = false,
                devicesUpdatedEvent = DevicesUpdatedEvent(),
                toolbarUpdatedEvent = ToolbarUpdatedEvent()
            )
        }

        override fun onError(errorMessage: String?) {
            logger().err("deliveryPrefRemoveCallback error(): $errorMessage")
            finishLoading()
        }
    }

    /**
     * Fresh events make a newly bound fragment redraw the list and the toolbar.
     */
    override fun onFragmentBinding(fragment: ActivityHost) {
        super.onFragmentBinding(fragment)
        stateFlow.value = stateFlow.value.copy(
            devicesUpdatedEvent = DevicesUpdatedEvent(),
            toolbarUpdatedEvent = ToolbarUpdatedEvent()
        )
    }

    fun clearDevicesUpdatedEvent() {
        // The field is changed on the current value without assigning stateFlow.value, so no new
        // emission happens.
        stateFlow.value.devicesUpdatedEvent = null
    }

    fun getStateFlow(): MutableStateFlow<ManageDevicesViewState> = stateFlow

    fun clearToolbarUpdatedEvent() {
        stateFlow.value.toolbarUpdatedEvent = null
    }

    fun removeDevice(device: PushNotificationDevice) {
        // Removes by name through PushNotificationDevice.equals, from the edit copy only; nothing
        // is sent until removeDeviceEntries.
        stateFlow.value.editedDevices.remove(device)
    }

    fun setEditing(editing: Boolean) {
        // Entering edit mode copies the current rows; leaving it discards the copy without sending
        // anything.
        stateFlow.value = stateFlow.value.copy(
            editedDevices = if (editing) stateFlow.value.devices.toMutableList() else mutableListOf(),
            isEditing = editing,
            devicesUpdatedEvent = DevicesUpdatedEvent(),
            toolbarUpdatedEvent = ToolbarUpdatedEvent()
        )
    }

    fun removeDeviceEntries() {
        // With rows A, B and C and B removed in edit mode, this set is {A, C} and updatedPrefs
        // holds B's preferences, which are sent; if nothing was removed, edit mode just ends.
        val editedDevices = stateFlow.value.editedDevices.map { it.deviceName }.toSet()
        val updatedPrefs = devices.filterNot { it.name in editedDevices }.toList()
        if (updatedPrefs.isNotEmpty()) {
            BaseClient.instance().fyiManager?.sendSettings(updatedPrefs, deliveryPrefRemoveCallback)
            progressGate.show()
        } else {
            stateFlow.value = stateFlow.value.copy(
                editedDevices = mutableListOf(),
                isEditing = false,
                devicesUpdatedEvent = DevicesUpdatedEvent(),
                toolbarUpdatedEvent = ToolbarUpdatedEvent()
            )
        }
    }

    fun updatePreference(device: PushNotificationDevice) {
        // Every raw preference with the row's name gets the row's isEnabled value in place, and
        // all of them are sent together.
        val updatedPrefs = devices
            .filter { it.name == device.deviceName }
            .onEach { it.isEnabled = device.isEnabled }
        BaseClient.instance().fyiManager?.sendConfigUpdate(updatedPrefs, deliveryPrefUpdateCallback)
    }

    fun finishLoading() {
        // Hides progress and calls notifyStateChanged; the load and remove callbacks use it when
        // they finish.
        progressGate.hide()
        notifyStateChanged()
    }
}
