/*
 * Describes one device row. equals and hashCode use only deviceName, so same-named instances with
 * different flags count as equal; list remove and indexOf rely on this.
 */
package sab.gt.activity.fyi

class PushNotificationDevice(
    val deviceName: String,
    var isEnabled: Boolean,
    val isThisDevice: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PushNotificationDevice

        if (deviceName != other.deviceName) return false

        return true
    }

    override fun hashCode(): Int {
        return deviceName.hashCode()
    }
}
