/*
 * Compares only isThisDevice, reversed so true sorts first; devices with equal flags compare
 * equal.
 */
package sab.gt.activity.fyi

// Puts the current device first.
class DeviceSortComparator : Comparator<PushNotificationDevice> {
    override fun compare(
        left: PushNotificationDevice,
        right: PushNotificationDevice
    ): Int {
        return compareValues(right.isThisDevice, left.isThisDevice)
    }

}
