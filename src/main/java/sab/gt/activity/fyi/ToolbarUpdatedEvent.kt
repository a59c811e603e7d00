package sab.gt.activity.fyi

/**
 * One-shot event in [ManageDevicesViewState]: the toolbar actions must be rebuilt.
 */
class ToolbarUpdatedEvent
