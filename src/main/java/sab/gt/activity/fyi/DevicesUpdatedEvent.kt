package sab.gt.activity.fyi

/**
 * One-shot event in [ManageDevicesViewState]: the device list changed and must be redrawn.
 */
class DevicesUpdatedEvent
