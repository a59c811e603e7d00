/*
 * Tracks screen-reader focus on the host from the focus-gained and focus-cleared events seen in
 * onPopulateAccessibilityEvent. While focus is held, content-changed events from children are
 * swallowed in onRequestSendAccessibilityEvent, so the view's data keeps updating but is not
 * re-announced. Instead, a single "paused" announcement is made once per focus period.
 */
package sab.gt.shared.util.accessibility

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import app.compat.AndroidResources
import res.StringIds2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Accessibility delegate that doesn't change view content while user focus on it.
 * Actually not-pause content change, but suppress events about that.
 */
open class PausedMarketDataAccessibilityDelegate : LoggedAccessibilityDelegate() {

    /**
     * Atomic flags: one records that focus is held, the other that the paused announcement has
     * already been made for the current focus period.
     */
    private val isFocused = AtomicBoolean(false)
    private val isContentChangedAnnouncementSent = AtomicBoolean(false)

    override fun loggerName(): String = "PausedMarketDataAccessibilityDelegate"

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (logger().logAll()) {
                logger().log(".onPopulateAccessibilityEvent $event", true)
            }
            isFocused.set(true)
            // Gaining focus and clearing it both reset the announcement flag, so each new focus
            // period gets one fresh announcement.
            isContentChangedAnnouncementSent.set(false)
        }
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (logger().logAll()) {
                logger().log(".onPopulateAccessibilityEvent $event", true)
            }
            isFocused.set(false)
            isContentChangedAnnouncementSent.set(false)
        }
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {

        // Returning false stops the event from reaching the parent. Any other event type, or any
        // event while unfocused, goes through the normal path.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && isFocused.get()) {
            if (logger().logAll()) {
                logger().log("Get event about changed content while holding focus. Suppress event processing.", true)
            }
            if (!isContentChangedAnnouncementSent.get()) {
                if (logger().logAll()) {
                    logger().log("Announcement about paused data hasn't sent yet. Sending it", true)
                }
                isContentChangedAnnouncementSent.set(true)
                // Sent at most once until the next focus change resets the flag.
                host.announceForAccessibility(AndroidResources.getString(StringIds2.pausedDataAnnouncement))
            }
            return false
        } else {
            return super.onRequestSendAccessibilityEvent(host, child, event)
        }
    }

}
