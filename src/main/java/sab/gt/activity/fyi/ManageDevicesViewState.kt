/*
 * Holds the screen state. visibleDevices returns editedDevices while isEditing is true and devices
 * otherwise. The event fields are nullable flags that get cleared after use.
 */
package sab.gt.activity.fyi

data class ManageDevicesViewState(
    var devices: List<PushNotificationDevice>,
    var editedDevices: MutableList<PushNotificationDevice>,
    var isEditing: Boolean,
    var devicesUpdatedEvent: DevicesUpdatedEvent?,
    var toolbarUpdatedEvent: ToolbarUpdatedEvent?
) {
    val visibleDevices: List<PushNotificationDevice>
        get() = if (isEditing) editedDevices else devices

    val editing: Boolean
        get() = isEditing
}
